/*
 * Contract for storing and reading a single integer review state value.
 */
package com.selrenor.appocrcustomer.executor;

public interface ManagerReviewState {

    void save(int reviewState);

    int get();
}
