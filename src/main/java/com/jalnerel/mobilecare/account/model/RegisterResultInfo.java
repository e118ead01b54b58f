/*
 * Registration response: a token plus a nested Profile with server, expiry and backup times,
 * subscription id, licence type and code type.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class RegisterResultInfo extends BaseEntity {

	public String token;
	public Profile profile;

	public class Profile {

		public long servertime;
		public long expiretime;
		/**
		 * 最后备份时间
		 */
		public long lastbackuptime;
		public String subscriptionid;
		/**
		 * 套餐类型
		 */
		public int licencetype;
		public int codetype;
	}
}
