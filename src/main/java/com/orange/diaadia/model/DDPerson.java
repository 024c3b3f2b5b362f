package com.orange.diaadia.model;

/**
 * Contains data for a person.
 */
public class DDPerson extends DDPicObject {

    /**
     * Adds nothing of its own; name and file come from DDPicObject.
     */
    public DDPerson() {
        super();
    }
}
