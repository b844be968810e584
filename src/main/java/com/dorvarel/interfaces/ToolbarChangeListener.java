/*
 * Callback contract that receives a new toolbar title string.
 */
package com.dorvarel.interfaces;

public interface ToolbarChangeListener {

    public void changeTitle(String title);
}
