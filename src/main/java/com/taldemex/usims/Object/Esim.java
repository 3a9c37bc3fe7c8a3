package com.taldemex.usims.Object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The SerializedName keys must match the JSON field names. Esim is also Java-serialized into
 * preferences (Constants.Esim) without a serialVersionUID, so renaming its fields or non-private
 * members makes eSIMs already stored unreadable.
 */
public class Esim implements Serializable {

    @SerializedName("id")
    String id;
    @SerializedName("iccid")
    String iccid;
    @SerializedName("activation_code")
    String activation_code;
    @SerializedName("promo")
    Boolean promo;
    /**
     * Leaves promo null, so getPromo callers must handle null rather than false.
     */
    public Esim(String id, String iccid, String activation_code) {
        this.id = id;
        this.iccid = iccid;
        this.activation_code = activation_code;
    }

    public Esim(String id, String iccid, String activation_code, Boolean promo) {
        this.id = id;
        this.iccid = iccid;
        this.activation_code = activation_code;
        this.promo = promo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getActivation_code() {
        return activation_code;
    }

    public Boolean getPromo() {
        return promo;
    }

    public void setPromo(Boolean promo) {
        this.promo = promo;
    }

    public void setActivation_code(String activation_code) {
        this.activation_code = activation_code;
    }
}
