package com.orange.diaadia.model;

/**
 * Contains data for the audio of an entry. An empty path means no audio.
 */
public class DDEntryAudio {

	private int id;

	private String path = "";

	public DDEntryAudio() {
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
