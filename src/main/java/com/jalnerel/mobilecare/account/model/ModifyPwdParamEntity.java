/*
 * Password-change request carrying the username and the salted old and new hashes, with the type
 * fixed to "modifypassword".
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class ModifyPwdParamEntity extends BaseApiParamEntity {

	public String username;
	public String oldhash;
	public String newhash;

	public ModifyPwdParamEntity() {
		setType("modifypassword");
	}
}
