package com.taldemex.usims.Object;

/**
 * Gson model of a product and its price: {"id": "1", "price": {...}}.
 */
public class Product {

    String id;
    /**
     * Gson leaves this null when the JSON has no "price" key.
     */
    Price price;

    public String getId() {
        return id;
    }

    public Price getPrice() {
        return price;
    }
}
