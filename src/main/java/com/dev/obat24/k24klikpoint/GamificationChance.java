/*
 * Gson model of one game chance from the history response; annotated fields map snake_case keys,
 * and each chance row reads id, forOrderCode, duration and endDate.
 */
package com.dev.obat24.k24klikpoint;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class GamificationChance {
    public Integer id;
    public String user_id;
    @SerializedName("pointtransaction_id")
    public Integer pointtransactionId;
    public String status;
    @SerializedName("used_date")
    public Date usedDate;

	public Double multiplier;
	public Double duration;
	@SerializedName("limit_max")
	public Double limitMax;
	@SerializedName("end_date")
	public Date endDate;
	@SerializedName("for_order_code")
	public String forOrderCode;

}
