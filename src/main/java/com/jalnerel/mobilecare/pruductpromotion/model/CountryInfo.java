/*
 * Response model for the server country lookup, whose request type is TYPE.
 */
package com.jalnerel.mobilecare.pruductpromotion.model;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class CountryInfo extends BaseEntity {
    public static final String TYPE = "getcountry";

    public String country;
    public String ip;
}
