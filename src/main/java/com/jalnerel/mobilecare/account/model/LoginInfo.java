/*
 * Login response: the token, a nested Profile with plan and backup fields, and arrays of contacts
 * and call logs.
 */
package com.jalnerel.mobilecare.account.model;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class LoginInfo extends BaseEntity {

	public String token;
	public Profile profile;
	/**
	 * 联系人
	 */
	public String[] contacts;
	/**
	 * 通话记录
	 */
	public String[] calllogs;

	@Override
	@NonNull
	public String toString() {
		// Reads profile directly, so it throws NullPointerException when the response had no
		// profile.
		return "token=" + token + ",servertime=" + profile.servertime + ",expiretime=" + profile.expiretime + "subscriptionid=" + profile.subscriptionid;
	}

	public class Profile {
		public long servertime;
		public long expiretime;
		public int trialstatus;
		public long lastbackuptime;
		public int licencetype;
		public String subscriptionid;
		public int codetype;
	}

}
