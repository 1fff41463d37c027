/*
 * Gson model of one point transaction in the history response, with fields read through getters.
 * type holds a DB or CR code, tags holds tag codes joined by pipes, and both dates stay unparsed
 * strings.
 */
package com.dev.obat24.k24klikpoint;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

public class K24KlikPointTransaction {

	public static final String TYPE_DEBIT = "DB";
	public static final String TYPE_CREDIT = "CR";

	public static final String TAG_GAMIFICATION_CHANCE = "GAMEC";
	public static final String TAG_DAILY_POINT = "DAILY";
	public static final String TAG_K24KLIK = "KKLIK";
	public static final String TAG_K24KLIK_CHECKOUT = "CKOUT";
	public static final String TAG_MANUAL = "MNUAL";



	private String id;

	private String type; // DB/CR
	private String tags; // GAMEC, DAILY, KKLIK


	private Double amount;
	private String header;
	private String description;
	@SerializedName("created_date")
	private String createdDate;
	@SerializedName("expired_date")
	private String expiredDate;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public Double getAmount() {
		return amount;
	}

	public String[] getTags() {
		// Pattern.quote is needed because a bare "|" regex matches the empty string; "GAMEC|DAILY"
		// gives GAMEC and DAILY, and null tags give null.
		return this.tags != null ? tags.split(Pattern.quote("|")) : null;
	}

	public String getHeader() {
		return header;
	}

	public String getDescription() {
		return description;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}
}
