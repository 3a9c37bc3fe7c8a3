package com.taldemex.usims.Object;

/**
 * Text of a popup: a title and a description, with an optional header and footer (null unless set).
 */
public class Message {

    String title;
    String description;
    String header;
    String footer;

    /**
     * Only title and description are required. Callers must check getHeader and getFooter for null
     * before using them.
     */
    public Message(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
