package com.dratavia.home.vo;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the server list of a namespace; only its ID is used, to ask for the server's streams.
 */
public class GetAllServersVO {

	/**
	 * Gson fills this from the reply's "ID" key.
	 */
	@SerializedName("ID")
	private String ID;

	public String getID() {
		return ID;
	}
}
