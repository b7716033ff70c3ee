package com.meltatec.CPC.model;

/**
 * The push message's extra JSON: click2url is the page a tap on the notification opens.
 */
public class MessageModel {

    /**
     * Holds the page that a tap on the notification opens.
     */
    private String click2url;

    public String getClick2url() {
        return click2url;
    }

    public void setClick2url(String click2url) {
        this.click2url = click2url;
    }
}
