/*
 * Serializable preference holder; province and volume-brightness control have default values.
 */
package com.pili.pldroid.playerdemo.bean;

import java.io.Serializable;

public class Settings implements Serializable{
	public boolean netSpeed;
	public int decodeType;
	public String provice="广东";
	public boolean controlVolBriness=true;
}
