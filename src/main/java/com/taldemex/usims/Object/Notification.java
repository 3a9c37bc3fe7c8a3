/*
 * Carries one notification's text, icon, type, related id, opened flag and date, and passes the id
 * to the inherited setId. The fields are set only by the constructor and exposed through getters.
 * getDateString formats the stored date with DateHelper.dateToString on each call.
 */
package com.taldemex.usims.Object;

import com.taldemex.usims.helpers.DateHelper;

import java.util.Date;

public class Notification extends BObject {

    String text;
    String icon;
    String type;
    String related_id;
    boolean opened;
    Date date;

    public Notification(String id, String text, String icon, String type, String related_id, boolean opened, Date date) {
        this.setId(id);
        this.text = text;
        this.icon = icon;
        this.type = type;
        this.related_id = related_id;
        this.opened = opened;
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getRelated_id() {
        return related_id;
    }

    public Date getDate() {
        return date;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isOpened() {
        return opened;
    }

    public String getDateString(){
        return DateHelper.dateToString(getDate());
    }

}
