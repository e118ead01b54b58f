/*
 * One toggle entry from the update configuration: a type, a value, and an optional list of version
 * codes that WebThreatChecker compares as strings.
 */
package com.jalnerel.mobilecare.update;

import java.util.List;

public class UpdateConfigItem {
    public static final String TOGGLE_KEY = "toggle";
    public static final String ELEMENT_KEY = "element";
    public static final String LABEL_KEY = "lab";
    public static final String MODE_KEY = "mode";
    public static final String VERSION_KEY = "ver";

    public static final String THREAT_URL_KEY = "threaturl";

    public String type;
    public String value;
    public List<String> versions;
}
