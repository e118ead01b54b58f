/*
 * Registration request parameters: account id, hash, device id, device model and client version.
 * The constructor fixes the type to "register".
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class RegisterParamEntity extends BaseApiParamEntity {

	/**
	 * 注册账户ID
	 */
	public String username;
	public String hash;
	public String deviceid;
	public String deviceinfo;
	/**
	 * 客户端版本
	 */
	public String version;

	public RegisterParamEntity() {
		setType("register");
	}
}
