/*
 * Immutable menu entry that pairs one of the id constants below with string and drawable resource
 * ids, which MenuAdapter passes to setText and setImageResource.
 */
package com.mivitra.taxidriver.client.core.menu;

public class MenuItem {

    public static final int PROFILE = 0, C_JOB = 1, M_TRIP = 2, RECEIPT = 3, REPORT = 4, INBOX = 5, HARDWARE = 6, ABOUT = 7, EXIT = 8;

    private int id;

    private int icon;

    private int title;

    public MenuItem(int id, int title, int icon) {
        this.title = title;
        this.id = id;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

}
