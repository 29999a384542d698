/*
 * A plain mutable holder for one row of the transfer list: an id, whether the row is an upload or
 * a download, a message, the send time as an int and the percent done. Each value is kept in its
 * own field and read or written through accessors.
 */
package com.gardafen.chat2co;

/**
 * One row of the upload/download progress list.
 */
public class ChatUpload {
	private String id;
	private String action;
	private String message;
	private int dateSent;
	private float progress;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** "upload" or "download". */
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDateSent(int dateSent) {
		this.dateSent = dateSent;
	}

	/** Percent done, 0-100. */
	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}
}
