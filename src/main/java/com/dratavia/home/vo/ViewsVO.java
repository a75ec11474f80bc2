package com.dratavia.home.vo;

import java.io.Serializable;
import java.util.List;

/**
 * One view of the view tree: its id and title, the cameras placed in it and the number of slots
 * (allchannel) it has. Serializable so it can be deep-copied.
 */
public class ViewsVO implements Serializable{

	/**
	 * Deep copies go through serialization, so every field type, VideopanelVO included, must stay
	 * Serializable.
	 */
	private static final long serialVersionUID = -2793518830675432110L;
	private String id;
	private String title;
	private List<VideopanelVO> result;
	/**
	 * Counts slots, not placed cameras, so it need not equal the size of result.
	 */
	private int allchannel;

	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<VideopanelVO> getResult() {
		return result;
	}
	public void setResult(List<VideopanelVO> result) {
		this.result = result;
	}
	public int getAllchannel() {
		return allchannel;
	}
	public void setAllchannel(int allchannel) {
		this.allchannel = allchannel;
	}
}
