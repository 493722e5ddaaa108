package com.core.calvato.freeze;

/**
 * A camera offered by the Freeze screen; the SelectBox shows it by its name.
 */
public class FreezeStoreCamera {
	private String name;
	private String id;

	public FreezeStoreCamera(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * The SelectBox shows items through toString, so it returns the name. getId carries the value
	 * that is sent.
	 */
	@Override
	public String toString() {
		return name;
	}
}
