/*
 * Holds one meter profile as a mutable bean that the data layer fills and the profile screens
 * read. Nothing here checks values, so every field except images may be null or empty; the push
 * tests store profiles with an empty cups string. Readings live in a list created with the object
 * and reached only through getImages, so callers add readings by changing that list. The calendars
 * and the picture array are kept by reference, so a caller that changes one afterwards changes the
 * profile too.
 */
package com.selrenor.appocrcustomer.model;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One customer meter: its identifiers (CUPS or serial), the OCR model the server assigned, its
 * state and the readings taken for it.
 */
public class Profile {

    /**
     * Stored as the ordinal, so the order must never change once rows are saved.
     */
    public enum State {NO_PHOTO, PENDING_TO_VALIDATE, PROCESSED, DISCARDED, PENDING_TO_TAKE_IMAGE}

    private String id;
    private String name;
    private String cups;
    private String serial;
    private String model;
    private State state;
    private Calendar date;
    private String path;
    private Calendar notificationHour;
    private boolean notificationHourEnabled;
    /**
     * Starts as an empty list rather than null, so callers can iterate or add without a check.
     * PushTest appends the Image it has just stored so that later lookups of the first image find
     * it.
     */
    private ArrayList<Image> images = new ArrayList<Image>();
    private String newProfileImagePath;
    private byte[] picture;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCups() {
        return cups;
    }

    public void setCups(String cups) {
        this.cups = cups;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Profile.State getState() {
        return state;
    }

    public void setState(Profile.State state) {
        this.state = state;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Calendar getNotificationHour() {
        return notificationHour;
    }

    public void setNotificationHour(Calendar notificationHour) {
        this.notificationHour = notificationHour;
    }

    public boolean isNotificationHourEnabled() {
        return notificationHourEnabled;
    }

    public void setNotificationHourEnabled(boolean notificationHourEnabled) {
        this.notificationHourEnabled = notificationHourEnabled;
    }

    /**
     * Returns the live list, not a copy, and there is no setter, so any change a caller makes here
     * is the profile's own change.
     */
    public ArrayList<Image> getImages() {
        return images;
    }

    public String getNewProfileImagePath() {
        return newProfileImagePath;
    }

    public void setNewProfileImagePath(String newProfileImagePath) {
        this.newProfileImagePath = newProfileImagePath;
    }

    /**
     * Returns the same array that setPicture was given, so writing into it changes the stored
     * picture.
     */
    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }
}
