/*
 * Declares one method that returns an object's own JSON text.
 */
package com.core.calvato.json;

public interface JSONString {
	public String toJSONString();
}
