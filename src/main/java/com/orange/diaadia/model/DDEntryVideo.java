package com.orange.diaadia.model;

/**
 * Contains data for the video of an entry. An empty path means no video.
 */
public class DDEntryVideo {

	private int id;

	private String path = "";

	public DDEntryVideo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
