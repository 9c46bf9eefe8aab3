/*
 * Holds the five values of one two-column info row; they are set once in the constructor and only
 * read afterwards.
 */
package com.dorbelio.simcardinfo.simcontact.model;

/**
 * One row of the info lists: an icon, a title with its value, and an optional second title with
 * its value. An empty secondary subtitle hides the second pair.
 */
public class BatteryItem {
    private int icon;
    private String title;
    private String subtitle;
    private String secondaryTitle;
    private String secondarySubtitle;

    /**
     * Values are stored as given; null or empty strings are not checked here, so the row layout
     * must cope with them.
     */
    public BatteryItem(int icon, String title, String subtitle, String secondaryTitle, String secondarySubtitle) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.secondaryTitle = secondaryTitle;
        this.secondarySubtitle = secondarySubtitle;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSecondaryTitle() {
        return secondaryTitle;
    }

    public String getSecondarySubtitle() {
        return secondarySubtitle;
    }
}
