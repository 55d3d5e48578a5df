/*
 * Serializable, so a result can be passed as an intent extra. Fields other than id, favorite and
 * timestamp are fixed at construction, and DBHelper sets id on insert and restores favorite and
 * timestamp on read.
 */
package com.tormeza.qrcreader.models;

import java.io.Serializable;

/**
 * One scanned or generated code: zxing's parsed result as JSON, the raw text, its type and format.
 */
public class ScannedResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String FORMAT_QR_CODE = "QR_CODE";

	/**
	 * Stays 0 until DBHelper stores the row and sets the generated id.
	 */
	private long id;
	private String json;
	private String rawContent;
	private ParsedResultType type;
	private String format;
	/**
	 * False at construction; DBHelper stores it as 1 or 0.
	 */
	private boolean favorite;
	private long timestamp;

	public ScannedResult(String json, String rawContent, ParsedResultType type, String format) {
		this.json = json;
		this.rawContent = rawContent;
		this.type = type;
		this.format = format;
		// Milliseconds since the epoch at creation. DBHelper replaces this with the stored value
		// when it reads a row.
		this.timestamp = System.currentTimeMillis();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getJson() {
		return json;
	}

	public String getRawContent() {
		return rawContent;
	}

	public ParsedResultType getType() {
		return type;
	}

	public String getFormat() {
		return format;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
