/*
 * Declares one callback that receives an edit-mode flag and returns a boolean.
 */
package com.orange.diaadia.listeners;

public interface DynamicGridListener {

    boolean onEditGrid(boolean mIsEditModeEnabled);
}
