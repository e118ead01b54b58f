/*
 * Login request parameters: username, hash, client version, device id, source and device model.
 * The constructor sets the type to "login".
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class LoginParamEntity extends BaseApiParamEntity {

	public String username;
	public String hash;
	public String version;
	public String deviceid;
	public int from;
	/**
	 * 机型
	 */
	public String deviceinfo;

	public LoginParamEntity() {
		setType("login");
	}
}
