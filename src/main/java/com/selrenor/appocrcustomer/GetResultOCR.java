/*
 * Single-method callback through which a caller hands over a result string.
 */
package com.selrenor.appocrcustomer;

public interface GetResultOCR {
    public void resultOCR(String result);
}
