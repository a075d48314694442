/*
 * Contract for storing and reading a single yes/no review flag.
 */
package com.selrenor.appocrcustomer.executor;

public interface ManagerReview {

    void save(boolean shouldReview);

    boolean get();
}
