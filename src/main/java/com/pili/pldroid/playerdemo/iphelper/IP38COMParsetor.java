/*
 * Extracts the device's IP, area and operator from the HTML of a fixed page and stores them as
 * JSON in AppContext.config under deviceinfo. Only elements of one CSS class whose text starts
 * with a fixed label are read, and errors passed to onErr are ignored.
 */
package com.pili.pldroid.playerdemo.iphelper;

import com.selmenia.library.toolkit.TextUtil;
import com.selmenia.library.toolkit.UIKit;
import com.pili.pldroid.playerdemo.AppContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IP38COMParsetor implements IPParsetor {

	@Override
	public void parse(final String response)
	{
		if(response==null||response.trim().length()<=0) return;
		final Document doc = Jsoup.parse(response);
		Elements elements=doc.getElementsByClass("contnull z-ml5");

		Pattern ipPattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)");
		for(int i=0;i< elements.size();i++){
			Element node=elements.get(i);
			String src=node.text();
			if (src.startsWith("您的IP：")){
				AreaInfo areaInfo=new AreaInfo();
				Matcher m = ipPattern.matcher(src);
				// Every dotted quad found overwrites the previous one, so the last match in the
				// text is kept.
				while(m.find()) {
					areaInfo.setIp(m.group(1));
				}
				int markerIndex=src.indexOf("您的IP地址：");
				// The text after the marker is trimmed and split on whitespace: the first token is
				// the area and the second, if present, the operator.
				if (markerIndex>0){
					String area=src.substring(src.indexOf("您的IP地址："));
					area=area.replace("您的IP地址：","").trim();
					if (area!=null&&area.trim().length()>0){
						String[] arr=area.split("\\s+");
						if (arr!=null&&arr.length>0){
							areaInfo.setArea(arr[0]);
							if (arr.length>1)areaInfo.setOperator(arr[1]);
						}
					}
				}
				// Saved only when an IP was found, so a record with an area but no IP is logged
				// but not stored.
				if (!TextUtil.checkIsEmpty(areaInfo.getIp()))
					AppContext.config.save("deviceinfo",AppContext.getGson().toJson(areaInfo));
				UIKit.dLog("Area info = :"+areaInfo.toString());
			}
		}
	}

	@Override
	public void onErr(String errMsg) {
	}

	@Override
	public String url() {
		return "http://mip.chinaz.com/";
	}
}
