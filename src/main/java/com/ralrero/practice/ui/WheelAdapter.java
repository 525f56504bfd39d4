/*
 * Supplies a wheel's item count, each item's text by index, and a maximum length.
 */
package com.ralrero.practice.ui;


public interface WheelAdapter {

    public int getItemsCount();

    public String getItem(int index);

    public int getMaximumLength();
}
