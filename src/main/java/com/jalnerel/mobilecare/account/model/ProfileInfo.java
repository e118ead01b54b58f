/*
 * Profile response entity: message type, server and expiry times, trial status, backup time,
 * licence type, last payment method, subscription id and code type.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseEntity;

public class ProfileInfo extends BaseEntity {

	public String msgtype;
	public long servertime;
	public long expiretime;
	public int trialstatus;
	public long lastbackuptime;
	public int licencetype;
	public long lastpaymethod;
	public String subscriptionid;
	public int codetype;
}
