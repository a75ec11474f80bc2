package com.dratavia.home.vo;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the namespace list; only its ID is used, to ask for the namespace's servers.
 */
public class NameSpaceVO {

	/**
	 * Gson fills this from the reply's "ID" key.
	 */
	@SerializedName("ID")
	private String ID;

	public String getID() {
		return ID;
	}
}
