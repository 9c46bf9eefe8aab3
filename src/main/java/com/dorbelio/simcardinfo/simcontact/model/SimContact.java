/*
 * Immutable value for one SIM phonebook entry: every field is set in the constructor and has only
 * a getter.
 */
package com.dorbelio.simcardinfo.simcontact.model;

/**
 * One contact read from the SIM card, with the colour of its round letter icon.
 */
public class SimContact {
    /**
     * Kept as the string it was read as, with no parsing or validation.
     */
    private String id;
    private String name;
    private String number;
    private int color;

    public SimContact(String id, String name, String number, int color) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getColor() {
        return color;
    }
}
