/*
 * Supplies a URL, then receives either the fetched text or an error.
 */
package com.pili.pldroid.playerdemo.iphelper;

public interface IPParsetor {

	void onErr(String errMsg);

	void parse(String content);

	String url();


}
