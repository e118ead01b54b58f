/*
 * Loads translated strings from the localize_language.xml asset into a static map. The map is
 * keyed by the value attribute of each lan element, and each entry maps a string's name attribute
 * to its text. loadLocalizeLanguage must run before getLocalizedString can return anything, and
 * clearCache empties the map so a later load starts fresh. Lookups that miss fall back to the
 * language named values-en.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.content.res.AssetManager;
import android.util.Xml;

import androidx.collection.ArrayMap;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.IoUtils;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class LocalizeHelper {
    /**
     * Outer key is the language name from a lan element; the inner map goes from string name to
     * text.
     */
    private static final ArrayMap<String, ArrayMap<String, String>> localizedStrings = new ArrayMap<>();

    public static String getLocalizedString(String language, String key) {
        ArrayMap<String, String> stringMap = localizedStrings.get(language);

        // Falls back to the whole values-en map when the language is absent or lacks the key.
        // Example: asking values-fr for a key that only values-en defines returns the English
        // text. If values-en is not loaded either, the result is an empty string; if it is loaded
        // without the key, the result is null.
        if ((stringMap == null) || (!stringMap.containsKey(key))) {
            stringMap = localizedStrings.get("values-en");
        }
        return stringMap == null ? "" : stringMap.get(key);
    }

    public static void loadLocalizeLanguage() {
        InputStream in = null;

        AssetManager am = AppEnvironment.getContext().getAssets();
        try {
            // State carried between parser events: the current language and the latest string name
            // and text.
            String langName = "";
            String value = "";
            String name = "";

            in = am.open("localize_language.xml");

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");

            ArrayMap<String, String> stringMap = null;

            int eventType = parser.getEventType();
            while (true) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tag = parser.getName();
                        if ("lan".equals(tag)) {
                            // A fresh map for each lan element; it is stored only when the
                            // matching end tag arrives.
                            stringMap = new ArrayMap<>();
                            langName = parser.getAttributeValue("", "value");
                        } else if ("string".equals(tag)) {
                            name = parser.getAttributeValue("", "name");

                            // Steps onto the element's text. The loop's own next() then normally
                            // lands on this string's end tag, where the pair is stored.
                            parser.next();
                            value = parser.getText();
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String tag = parser.getName();
                        if ("lan".equals(tag)) {
                            // A later lan element with the same value replaces the earlier map.
                            localizedStrings.put(langName, stringMap);
                        } else if ("string".equals(tag)) {
                            // Surrounding double quotes are stripped, so a text of "OK" in quotes
                            // is stored as OK.
                            if (value.startsWith("\"") && value.endsWith("\"")) {
                                stringMap.put(name, value.substring(1, value.length() - 1));
                            } else {
                                stringMap.put(name, value);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any parse or IO failure ends the load, and languages already completed stay in the
            // map.
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static void clearCache() {
        localizedStrings.clear();
    }
}
