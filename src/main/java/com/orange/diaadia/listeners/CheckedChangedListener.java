/*
 * Declares a single no-argument, void callback for implementers to receive.
 */
package com.orange.diaadia.listeners;

public interface CheckedChangedListener {

    void onCheckedChanged();
}
