/*
 * Immutable value of three strings. BannerDB.getBanners builds it from stored rows, and addBanners
 * reads it through the getters when saving.
 */
package com.mivitra.taxidriver.client.core.model;

/**
 * One ad on the home screen. url is the image path under the image server; action is "Link to
 * website", "Make a call" or "Send an email", and txtAction the address, phone or email it uses.
 */
public class Banner {
    private String url;
    private String action;
    private String txtAction;

    /**
     * Arguments come in column order: url, action, txtAction.
     */
    public Banner(String url, String action, String txtAction) {
        this.url = url;
        this.action = action;
        this.txtAction = txtAction;
    }

    public String getUrl() {
        return url;
    }

    public String getAction() {
        return action;
    }

    public String getTxtAction() {
        return txtAction;
    }
}
