/*
 * Plain data holder for one captured meter image and its reading. It holds the owning profile, a
 * processing State, the picture bytes or file path, the OCR result with per-digit confidences,
 * error flag and distance, the user and server values, the capture date and a rejection text. It
 * has only getters and setters; DataModel filters images by State to build its send and refresh
 * lists, and ImageSelector judges them by OCRDistance and OCRError.
 */
package com.selrenor.appocrcustomer.model;

import java.util.Calendar;

public class Image {

    /**
     * DataModel treats PENDING_TO_SEND as queued for upload and PENDING_TO_VALIDATE as awaiting
     * refresh. The same enum drives HermesImage pruning, which removes PROCESSED images and
     * DISCARDED ones not dated today.
     */
    public enum State {PENDING_TO_SEND, SENDING, PENDING_TO_VALIDATE, PROCESSED, DISCARDED}

    private String id;
    private String profileId;
    /**
     * A new image starts as PENDING_TO_SEND, so it counts for DataModel.getImagesToSend until its
     * state changes.
     */
    private State state = State.PENDING_TO_SEND;
    /**
     * The array is stored and returned by reference with no copy, so changes made through either
     * side are shared.
     */
    private byte[] picture;
    private String path;
    private int repetitionsCount;
    private String OCRValue;
    private String OCRDecimals;
    /**
     * ImageSelector compares this against its failed-digit limits; a lower value passes more
     * easily.
     */
    private int OCRDistance;
    /**
     * When true, ImageSelector never reports the image as ready to send, whatever its distance.
     */
    private boolean OCRError;
    private double OCRConfidence;
    private String OCRValueOriginal;
    /**
     * Stored by reference like picture, so the caller's array and this one are the same object.
     */
    private float[] confidencesPerDigit;
    private String userValue;
    private String serverValue;

    private Calendar date;
    private String rejection;

    private String idComercializadora;
    private String idHub;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public Image.State getState() {
        return state;
    }

    public void setState(Image.State state) {
        this.state = state;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOCRValue() {
        return OCRValue;
    }

    public void setOCRValue(String OCRValue) {
        this.OCRValue = OCRValue;
    }

    public String getOCRValueOriginal() { return OCRValueOriginal; }

    public void setOCRValueOriginal(String OCRValueOriginal) { this.OCRValueOriginal = OCRValueOriginal; }

    public String getOCRDecimals() {
        return OCRDecimals;
    }

    public void setOCRDecimals(String OCRDecimals) {
        this.OCRDecimals = OCRDecimals;
    }

    public int getOCRDistance() {
        return OCRDistance;
    }

    public void setOCRDistance(int OCRDistance) {
        this.OCRDistance = OCRDistance;
    }

    public boolean isOCRError() {
        return OCRError;
    }

    public void setOCRError(boolean OCRError) {
        this.OCRError = OCRError;
    }

    public double getOCRConfidence() {
        return OCRConfidence;
    }

    public void setOCRConfidence(double OCRConfidence) {
        this.OCRConfidence = OCRConfidence;
    }

    public float[] getConfidencesPerDigit() {
        return confidencesPerDigit;
    }

    public void setConfidencesPerDigit(float[] confidencesPerDigit) {
        this.confidencesPerDigit = confidencesPerDigit;
    }

    public String getUserValue() {
        return userValue;
    }

    public void setUserValue(String userValue) {
        this.userValue = userValue;
    }

    public String getServerValue() {
        return serverValue;
    }

    public void setServerValue(String serverValue) {
        this.serverValue = serverValue;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public int getRepetitionsCount() {
        return repetitionsCount;
    }

    public void setRepetitionsCount(int repetitionsCount) {
        this.repetitionsCount = repetitionsCount;
    }

    public String getRejection() {
        return rejection;
    }

    public void setRejection(String rejection) {
        this.rejection = rejection;
    }

    public String getIdComercializadora() {
        return idComercializadora;
    }

    public void setIdComercializadora(String idComercializadora) {
        this.idComercializadora = idComercializadora;
    }

    public String getIdHub() {
        return idHub;
    }

    public void setIdHub(String idHub) {
        this.idHub = idHub;
    }
}
