package com.orange.diaadia.model;

/**
 * Contains data for an object with a picture: an entry image, a person or a place.
 */
public class DDPicObject {

	private int id;

	private String name;

	/**
	 * Absolute path of the picture file, without scheme.
	 */
	private String file;

	public DDPicObject() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Two objects are the same when their ids are equal, so a rebuilt object finds the one it
	 * replaces in a list.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof DDPicObject && ((DDPicObject) o).getId() == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
