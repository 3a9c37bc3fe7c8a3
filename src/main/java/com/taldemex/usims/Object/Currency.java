/*
 * Holds an id, ISO code and symbol; callers can read the code and symbol but never the id.
 */
package com.taldemex.usims.Object;

public class Currency {

    String id;
    String iso;
    String symbol;

    public Currency(String id, String iso, String symbol) {
        this.id = id;
        this.iso = iso;
        this.symbol = symbol;
    }

    public String getIso() {
        return iso;
    }

    public String getSymbol() {
        return symbol;
    }
}
