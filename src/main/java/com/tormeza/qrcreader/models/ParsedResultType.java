/*
 * Holds only a type's name, so the type can travel inside a Serializable and be stored as text in
 * the database. The String constructor rebuilds it from that text.
 */
package com.tormeza.qrcreader.models;

import java.io.Serializable;

/**
 * A serializable copy of zxing's ParsedResultType, kept by its name.
 */
public class ParsedResultType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ParsedResultType(com.google.zxing.client.result.ParsedResultType type) {
		this(type.toString());
	}

	public ParsedResultType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
