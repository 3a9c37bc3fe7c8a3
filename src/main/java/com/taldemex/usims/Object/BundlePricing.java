/*
 * Holds a bundle's price, discount and original price as public doubles, set once by the
 * constructor and read through getters; nothing checks or relates the three values.
 */
package com.taldemex.usims.Object;

public class BundlePricing {

    public double price;
    public double discount;
    public double original_price;

    public BundlePricing(double price, double discount, double original_price) {
        this.price = price;
        this.discount = discount;
        this.original_price = original_price;
    }

    public double getPrice() {
        return price;
    }

    public double getDiscount() {
        return discount;
    }

    public double getOriginal_price() {
        return original_price;
    }
}
