/*
 * Pairs two lists of untyped entries, read through getIccid and getSimType. The constructor and
 * setters keep the very list objects passed in, replacing the empty lists the field initializers
 * create, so the caller and this object share them.
 */
package com.taldemex.usims.Object;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance holds its own lists.
 */
public class EsimDetails extends BObject {
    private List<Object> simIccid = new ArrayList<>();
    private List<Object> simType = new ArrayList<>();

    public EsimDetails(List<Object> simIccid, List<Object> simType) {
        this.simIccid = simIccid;
        this.simType = simType;
    }

    public List<Object> getIccid() {
        return simIccid;
    }

    public void setIccid(List<Object> iccid) {
        this.simIccid = iccid;
    }

    public List<Object> getSimType() {
        return simType;
    }

    public void setSimType(List<Object> simType) {
        this.simType = simType;
    }
}
