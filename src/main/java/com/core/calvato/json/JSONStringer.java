/*
 * Collects JSONWriter output in memory and returns it only in mode 'd'.
 */
package com.core.calvato.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {

	public JSONStringer() {
		super(new StringWriter());
	}

	public String toString() {
		return mode == 'd' ? writer.toString() : null;
	}
}
