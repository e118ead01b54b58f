/*
 * Response to a password change; ModifyPwdActivity saves its token along with the new hash.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class ModifyPwdInfo extends BaseEntity {

	public String token;
}
