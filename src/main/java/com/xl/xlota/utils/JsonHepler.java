/*
 * Converts between Java objects and JSON text using fastjson. changeObject and changeObjectList
 * turn any value into a target type by serializing it with toJson and then parsing that JSON back
 * into the requested class.
 */
package com.xl.xlota.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

/**
 * 类说明：
 * Json数据处理
 */
public class JsonHepler {

	public static String toJson(Object param) {
		if (param == null) {
			return null;
		} else if (param instanceof String) {
			return param.toString();
		}
		// Assigns a static fastjson field, so the pattern holds for every later serialization that
		// uses WriteDateUseDateFormat, not only this call.
		JSONObject.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		return JSONObject.toJSONString(param, SerializerFeature.WriteDateUseDateFormat);
	}

	public static <T> T toObject(String param, Class<T> clazz) {
		return JSONObject.parseObject(param, clazz);
	}

	public static <T> T changeObject(Object param, Class<T> clazz) {
		if (param == null) {
			return null;
		} else if (clazz.isInstance(param)) {
			return (T)param;
		} else if (clazz.equals(String.class)) {
			return (T)toJson(param);
		}
		// String input is parsed as is; any other value takes a round trip, e.g. a Map holding
		// name=a becomes {"name":"a"} and is then parsed into a clazz instance.
		return toObject(param instanceof String ? String.valueOf(param) : toJson(param), clazz);
	}

	public static <T> List<T> toObjectList(String param, Class<T> clazz) {
		return JSONArray.parseArray(param, clazz);
	}

	public static <T> List<T> changeObjectList(Object param, Class<T> clazz) {
		if (param == null) {
			return null;
		}
		return toObjectList(param instanceof String ? String.valueOf(param) : toJson(param), clazz);
	}
}
