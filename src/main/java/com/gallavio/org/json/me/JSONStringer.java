/*
 * Contract for objects that render themselves as JSON text.
 */
package com.gallavio.org.json.me;

public interface JSONStringer {
	public String toJSONString();
}
