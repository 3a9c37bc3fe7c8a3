package com.taldemex.usims.Object;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists are static, so every instance shares them and constructing a new one replaces the data
 * for all earlier instances.
 */
public class EsimDetails extends BObject {
    private static List<Object> simIccid = new ArrayList<>();
    private static List<Object> simType = new ArrayList<>();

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
