/*
 * Serializable bean for one channel with its play URLs, daily listings and share fields. The
 * source index is not only a field: the setter writes it to AppContext.config under a key built
 * from the channel id, and the getter reads it back from there.
 */
package com.pili.pldroid.playerdemo.bean;

import com.pili.pldroid.playerdemo.AppContext;

import java.io.Serializable;
import java.util.ArrayList;

public class ProgramChild implements Serializable{
	public int id;

	public String name;
	private int shareId;
	private String shareCode;
	public int scoure;
	/**
	 * Set the id first, since the stored key is built from it; a later id change points at another
	 * key.
	 */
	public void setScoure(int scoure){
		this.scoure=scoure;
		AppContext.config.save("key_source_pre_"+id,scoure);
	}
	/**
	 * Reads config, not the field, so it is 0 for a channel never set.
	 */
	public int getScoure(){
		return AppContext.config.getInt("key_source_pre_"+id,0);
	}

	public int getShareId() {
		return shareId;
	}

	public void setShareId(int shareId) {
		this.shareId = shareId;
	}

	public String getShareCode() {
		return shareCode;
	}

	public void setShareCode(String shareCode) {
		this.shareCode = shareCode;
	}

	public ArrayList<PlayURL> urls;
	public String nettypeName;
	public ArrayList<ProgramChildDay> childList;

	public int getId(){
		return id;
	}

	public void setId(int id){
		this.id=id;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name=name;
	}

	public ArrayList<PlayURL> getUrls(){
		return urls;
	}

	public void setUrls(ArrayList<PlayURL> urls){
		this.urls=urls;
	}
	public String getNettypeName() {
		return nettypeName;
	}

	public void setNettypeName(String nettypeName) {
		this.nettypeName = nettypeName;
	}
	public ArrayList<ProgramChildDay> getChildList() {
		return childList;
	}

	public void setChildList(ArrayList<ProgramChildDay> childList) {
		this.childList = childList;
	}

}
