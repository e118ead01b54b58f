/*
 * Profile request parameters holding a device id and an integer version, with the type set to
 * "getprofile".
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class ProfileParamEntity extends BaseApiParamEntity {

	public String deviceid;
	public int version;

	public ProfileParamEntity() {
		setType("getprofile");
	}
}
