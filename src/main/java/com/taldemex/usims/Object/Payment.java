/*
 * One payment record: id, amount and currency as text, a Date and an invoice link, all set once in
 * the constructor and only read afterwards.
 */
package com.taldemex.usims.Object;

import java.util.Date;

public class Payment {

    String id;
    String amount;
    String currency;
    /**
     * Kept as a Date rather than text, so each caller formats it as it needs.
     */
    Date date;
    String invoiceURL;

    public Payment(String id, String amount, String currency, Date date, String invoiceURL) {
        this.id = id;
        this.amount = amount;
        this.currency = currency;
        this.date = date;
        this.invoiceURL = invoiceURL;
    }

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getDate() {
        return date;
    }

    public String getInvoiceURL() {
        return invoiceURL;
    }
}
