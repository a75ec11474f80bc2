/*
 * Serializable holder for one quality string, stored and returned unchanged by its only getter and
 * setter.
 */
package com.dratavia.home.vo;

import java.io.Serializable;

public class CCTVQuilityVO implements Serializable{
	
	private static final long serialVersionUID = 8651393733785925145L;
	private String quility;

	public String getQuility() {
		return quility;
	}

	public void setQuility(String quility) {
		this.quility = quility;
	}
	

}
