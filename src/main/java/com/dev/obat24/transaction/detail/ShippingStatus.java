package com.dev.obat24.transaction.detail;

/**
 * One step of a shipment's tracking, read by Gson from the shippingStatus answer's "data":
 * {"day": "...", "time": "...", "status": "..."}.
 */
public class ShippingStatus {
    private String day;
    private String time;
    private String status;

    public String getDay() {
        return day;
    }

    public String getTime() {
        return time;
    }

    public String getStatus() {
        return status;
    }
}
