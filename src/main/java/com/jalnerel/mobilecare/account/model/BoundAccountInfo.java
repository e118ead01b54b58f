/*
 * Server response entity. Its nested Profile carries the account's last backup, server and expiry
 * times plus its subscription, code and licence fields.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class BoundAccountInfo extends BaseEntity {

	public Profile profile;

	public class Profile {

		/**
		 * 最后备份时间
		 */
		public long lastbackuptime;
		/**
		 * 服务器时间
		 */
		public long servertime;
		/**
		 * 套餐时间
		 */
		public long expiretime;
		public String subscriptionid;
		public int codetype;
		public int licencetype ;
	}
}
