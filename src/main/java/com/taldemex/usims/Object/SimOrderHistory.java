package com.taldemex.usims.Object;

import com.taldemex.usims.helpers.DateHelper;

import java.util.Date;

/**
 * Gson model of a SIM order; the field names are the JSON keys.
 */
public class SimOrderHistory {

    /**
     * The field names must stay equal to the JSON keys, because renaming one stops Gson from
     * filling it.
     */
    String id_sim_order;
    String price;
    String description;
    String status;
    /**
     * Kept as raw text for Gson; getCreated_at parses it on each call.
     */
    String created_at;

    public String getId_sim_order() {
        return id_sim_order;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    // Parsed from the server's text on each call; null when it does not parse.
    public Date getCreated_at() {
        return DateHelper.fromStringToDate(created_at);
    }
}
