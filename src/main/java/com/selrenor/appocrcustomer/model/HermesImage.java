/*
 * Adds six String fields to Image for the supply code, the meter id, the operator id and name, and
 * the meter brand and model. It is a plain bean with no checks, so each field is null until its
 * setter runs. HermesTest checks that a saved reading carries back the cups and meter id it was
 * launched with.
 */
package com.selrenor.appocrcustomer.model;

/**
 * A reading taken in Hermes mode: an Image plus the meter and operator data handed over by the
 * launching app.
 */
public class HermesImage extends Image {

    private String cups;
    private String meterId;
    private String operId;
    private String operName;
    private String brand;
    private String model;

    public String getCups() {
        return cups;
    }

    public void setCups(String cups) {
        this.cups = cups;
    }

    public String getMeterId() {
        return meterId;
    }

    public void setMeterId(String meterId) {
        this.meterId = meterId;
    }

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
