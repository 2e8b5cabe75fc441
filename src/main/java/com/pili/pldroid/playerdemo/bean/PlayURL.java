package com.pili.pldroid.playerdemo.bean;

import java.io.Serializable;

/**
 * One play source of a channel: the stream address and the label shown for it.
 */
public class PlayURL implements Serializable{
	public String source;
	public String name;

	public String getSource() {
		return source;
	}

	public String getName() {
		return name;
	}
}
