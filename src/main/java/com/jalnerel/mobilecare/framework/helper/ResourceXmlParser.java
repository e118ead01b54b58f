/*
 * Pulls entries out of Android resource-style XML with an XmlPullParser reading UTF-8. Each method
 * loops event by event until END_DOCUMENT, remembering the current name on a start tag and storing
 * the value on the matching end tag. The strings and arrays methods add into a map the caller
 * passes, creating one only when given null, while parseColors always builds a fresh map.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 资源解析类。 解析string.xml中的资源字符串，以及string-array资源数组
 *
 */
public class ResourceXmlParser {

	/**
	 * 解析Strign Array资源 一般是存储再 values/arrays.xml文件中
	 */
	public androidx.collection.ArrayMap<String, List<String>> parseStringArrays(androidx.collection.ArrayMap<String, List<String>> map,
			InputStream is) throws Exception {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(is, "UTF-8");

		int eventType = xmlPullParser.getEventType();
		String name = "";
		List<String> stringArray = null;
		String currString = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				if (map == null) map = new androidx.collection.ArrayMap<String, List<String>>();
				break;
			case XmlPullParser.START_TAG:
				if (xmlPullParser.getName().equals("string-array")) {
					// The name and new list stay in place until the closing string-array tag
					// stores them; a repeated name replaces the earlier list.
					name = xmlPullParser.getAttributeValue("", "name");
					stringArray = new ArrayList<String>();
				} else if (xmlPullParser.getName().equals("item") && stringArray != null) {
					// Steps onto the item's text event by hand, and the loop's own next() then
					// moves past it. An empty item lands on END_TAG, where getText gives null, so
					// null is added.
					eventType = xmlPullParser.next();
					currString = xmlPullParser.getText();
					stringArray.add(currString);
				}
				break;
			case XmlPullParser.END_TAG:
				if (xmlPullParser.getName().equals("string-array")) {
					map.put(name, stringArray);
					stringArray = null;
				}
				break;
			}
			eventType = xmlPullParser.next();
		}
		return map;
	}

	/**
	 * 解析color资源 一般存储再 values/colors.xml文件中
	 *
	 * @return 返回一个map，key为color的name， value为颜色值
	 */
	public androidx.collection.ArrayMap<String, String> parseColors(InputStream is) throws Exception {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(is, "UTF-8");

		int eventType = xmlPullParser.getEventType();
		String name = "";
		androidx.collection.ArrayMap<String, String> map = null;
		String value = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				map = new androidx.collection.ArrayMap<String, String>();
				break;
			case XmlPullParser.START_TAG:
				if (xmlPullParser.getName().equals("color")) {
					// Uses a null namespace, while the other two methods pass an empty string.
					name = xmlPullParser.getAttributeValue(null, "name");
					eventType = xmlPullParser.next();
					value = xmlPullParser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				if (xmlPullParser.getName().equals("color")) {
					map.put(name, value);
				}
				break;
			}
			eventType = xmlPullParser.next();
		}
		return map;
	}

	/**
	 * 解析string资源 一般存储在 values/strings.xml文件中，去掉值两端的引号
	 */
	public androidx.collection.ArrayMap<String, String> parseStrings(androidx.collection.ArrayMap<String, String> map, InputStream is) throws Exception {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(is, "UTF-8");

		int eventType = xmlPullParser.getEventType();
		String name = "";
		String value = "";

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				if (map == null) map = new androidx.collection.ArrayMap<String, String>();
				break;
			case XmlPullParser.START_TAG:
				if ("string".equals(xmlPullParser.getName())) {
					name = xmlPullParser.getAttributeValue("", "name");
				}
				break;
			case XmlPullParser.TEXT:
				// value holds the most recent text event anywhere and is not reset per tag, so
				// whitespace between tags also passes through here.
				value = xmlPullParser.getText();
				break;
			case XmlPullParser.END_TAG:
				if ("string".equals(xmlPullParser.getName())) {
					if (value != null) {
						// Surrounding double quotes are cut off: the text "Hello" with its quotes
						// is stored as Hello.
						if (value.startsWith("\"") && value.endsWith("\""))
							map.put(name, value.substring(1, value.length() - 1));
						else
							map.put(name, value);
					}
				}
				break;
			}
			eventType = xmlPullParser.next();
		}
		return map;
	}
}
