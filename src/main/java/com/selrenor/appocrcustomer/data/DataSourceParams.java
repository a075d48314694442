/*
 * Declares reading and replacing an array of float confidence values.
 */
package com.selrenor.appocrcustomer.data;

public interface DataSourceParams {
    public float[] getConfidenceArray();
    public void setConfidenceArray(float [] confidenceArray);
}
