package com.calledor.kscpt.adapter;

/**
 * Common type for list rows; isSection tells header rows from entry rows.
 */
public interface Item {
    public boolean isSection();
}
