/*
 * Holds the local account state: credentials, token, plan type and times, old contacts and call
 * logs, and subscription fields. It also has helpers that turn a string array into comma-joined
 * text and back.
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.util.StringUtils;

public class AccountInfo {
	
	public String email;
	public String password;
	public String key;
	/**
	 * 套餐类型
	 */
	public int type;
	/**
	 * 用户名密钥
	 */
	public String token;
	/**
	 * 服务器时间
	 */
	public long servertime;
	/**
	 * 套餐时间
	 */
	public long expiretime;
	
	public String[] oldContacts;
	/**
	 * 老版本通话记录
	 */
	public String[] oldCallLogs;
	
	public String subscriptionid;
	public int trialstatus;
	public int signin_type;
	public int codetype;
	
	/**
	 * Returns null for a null or empty array; otherwise it places commas only between elements, so
	 * {"a","b"} gives "a,b".
	 */
	public String array2String(String[] strings) {
		if(strings == null || strings.length == 0) {
			return null;
		}
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for(String string : strings) {
			if(i > 0) {
				sb.append(",");
			}
			sb.append(string);
			i++;
		}
		return sb.toString();
	}
	
	/**
	 * Returns null for empty input. Because String.split drops trailing empty pieces, "a,," gives
	 * ["a"].
	 */
	public String[] string2Array(String string) {
		if(StringUtils.isEmpty(string)) {
			return null;
		}
		return string.split(",");
	}
}
