package com.pili.pldroid.playerdemo.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A category of channels as the server sends it. Share entries carry their code, and parentId
 * names the operator group of the networkList entries.
 */
public class Program implements Serializable{
	private int categoryId;
	private String categoryName;
	private int parentId;
	private String shareCode;
	private List<ProgramChild> channelsList;

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getParentId() {
		return parentId;
	}

	public String getShareCode() {
		return shareCode;
	}

	public void setShareCode(String shareCode) {
		this.shareCode = shareCode;
	}

	public List<ProgramChild> getChannelsList() {
		return channelsList;
	}

	public void setChannelsList(List<ProgramChild> channelsList) {
		this.channelsList = channelsList;
	}
}
