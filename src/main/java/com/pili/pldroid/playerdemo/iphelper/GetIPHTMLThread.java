/*
 * Fetches the page at the parser's URL with a GET request on whatever thread runs it and hands the
 * body to the parser. Each failure path, an empty URL, a non-200 status, a malformed URL or an I/O
 * error, goes to onErr instead, and the finally block closes the reader, stream and connection.
 */
package com.pili.pldroid.playerdemo.iphelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetIPHTMLThread implements Runnable {
	private String requestURL;
	private IPParsetor ipParsetor;
	/**
	 * The parser is dereferenced here, so it must not be null even though run checks it.
	 */
	public GetIPHTMLThread(IPParsetor ipParsetor) {
		this.requestURL= ipParsetor.url();
		this.ipParsetor=ipParsetor;
	}
	@Override
	public void run() {
		if(requestURL==null||requestURL.trim().length()==0)
		{
			if(ipParsetor!=null)ipParsetor.onErr("Param requestURL must be not null");
			return;
		}
		URL url = null;
		HttpURLConnection urlConn = null;
		InputStream inStrm = null;
		BufferedReader br = null;
		try {
			url = new URL(requestURL);
			urlConn = (HttpURLConnection) url.openConnection();

			urlConn.setRequestProperty("accept","*/*");
			urlConn.setRequestProperty("connection", "Keep-Alive");
			urlConn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			urlConn.setRequestMethod("GET");
			urlConn.setConnectTimeout(1000*15);
			urlConn.setReadTimeout(60000);
			urlConn.connect();
			// Only status 200 is read; any other code is reported and the method returns, with
			// finally still disconnecting.
			if(urlConn.getResponseCode()==200)
				inStrm = urlConn.getInputStream();
			else
			{
				if(ipParsetor!=null)ipParsetor.onErr("Request error at responseCode:"+urlConn.getResponseCode());
				return;
			}
			br = new BufferedReader(new InputStreamReader(inStrm,"UTF-8"));
			String line = null;
			StringBuffer sb = new StringBuffer();
			while((line = br.readLine()) != null) {
				// Each line is rejoined with CRLF, so the parser sees the line breaks restored.
				sb.append(line).append("\r\n");
			}
			if(ipParsetor!=null)ipParsetor.parse(sb.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if(ipParsetor!=null)ipParsetor.onErr("MalformedURLException:"+e.getMessage());
			System.out.println("MalformedURLException");
		}

		catch (IOException e) {
			e.printStackTrace();
			if(ipParsetor!=null)ipParsetor.onErr("IOException:"+e.getMessage());
			System.out.println("IOException");
		}
		finally
		{
			if(br!=null)try {br.close();} catch (IOException e) {e.printStackTrace();}
			if(inStrm!=null)try {inStrm.close();} catch (IOException e) {e.printStackTrace();}
			if(urlConn!=null)urlConn.disconnect();
		}
	}
}
