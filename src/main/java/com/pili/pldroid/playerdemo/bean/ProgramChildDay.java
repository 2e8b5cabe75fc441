package com.pili.pldroid.playerdemo.bean;

import java.io.Serializable;

/**
 * One schedule entry of a channel: its start as "HH:mm" and its title.
 */
public class ProgramChildDay implements Serializable{
	public String dates;
	public String name;

	public String getDates() {
		return dates;
	}

	public String getName() {
		return name;
	}
}
