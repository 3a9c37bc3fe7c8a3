/*
 * Serializable holder for one data plan as the adapters show it: identity, name, size, validity
 * period, price, owned flag, icons, category, countries and ISO code. The constructor fills all of
 * these. remaining and renewable start unset and are filled only through their setters.
 * getId/setId and getDataplanId/setDataplanId read and write the same field.
 */
package com.taldemex.usims.Object;

import java.io.Serializable;

public class DataPlan implements Serializable {

    private String dataplanId;
    /**
     * Not set by the constructor; ActiveBundleListAdapter shows it with an MB suffix, so an unset
     * value shows as the text null MB.
     */
    private String remaining;
    private String name;
    private double size;
    /**
     * Its text is read in two ways: DataPlanAdapter parses it as a whole number of days, and
     * ActiveBundleListAdapter parses it as a timestamp with a zone offset. Its format must
     * therefore suit the list the plan is shown in.
     */
    private String valitity_period;
    /**
     * Boxed and not set by the constructor, so it stays null until setRenewable runs;
     * ActiveBundleListAdapter unboxes it and needs it set first.
     */
    private Boolean renewable;
    private double price;
    private String category_id;
    private String countries;
    private boolean owned;
    private String iso;
    String icon;
    String icon_small;

    public DataPlan(String dataplanId, String icon, String icon_small, String name, double size, String valitity_period, double price, boolean owned, String category_id, String countries, String iso) {
        this.dataplanId = dataplanId;
        this.icon = icon;
        this.name = name;
        this.size = size;
        this.valitity_period = valitity_period;
        this.price = price;
        this.owned = owned;
        this.icon_small = icon_small;
        this.category_id = category_id;
        this.countries = countries;
        this.iso = iso;
    }

    public String getId() {
        return dataplanId;
    }

    public String getName() {
        return name;
    }

    public double getSize() {
        return size;
    }

    public String getValitity_period() {
        return valitity_period;
    }

    public double getPrice() {
        return price;
    }

    public boolean isOwned() {
        return owned;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public void setId(String id) {
        this.dataplanId = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setValitity_period(String valitity_period) {
        this.valitity_period = valitity_period;
    }

    public String getIcon_small() {
        return icon_small;
    }

    public void setIcon_small(String icon_small) {
        this.icon_small = icon_small;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public String getDataplanId() {
        return dataplanId;
    }

    public void setDataplanId(String dataplanId) {
        this.dataplanId = dataplanId;
    }

    public String getCountries() {
        return countries;
    }

    public void setCountries(String countries) {
        this.countries = countries;
    }

    public String getRemaining() {
        return remaining;
    }

    public void setRemaining(String remaining) {
        this.remaining = remaining;
    }

    public Boolean getRenewable() {
        return renewable;
    }

    public void setRenewable(Boolean renewable) {
        this.renewable = renewable;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }
}
