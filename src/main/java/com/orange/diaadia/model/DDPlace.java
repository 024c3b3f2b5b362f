package com.orange.diaadia.model;

/**
 * Contains data for a place.
 */
public class DDPlace extends DDPicObject {
    
    /**
     * Adds nothing of its own; name and file come from DDPicObject.
     */
    public DDPlace() {
        super();
    }
}
