/*
 * Plain holder for one short message's fields, such as id, date, body, sender address and read and
 * seen flags.
 */
package com.jalnerel.mobilecare.framework.model;

public class ShortMessageInfo {
	public long smsId;
	public long date;
	public String body;
	public int read;
	public String person;
	public String address;
	public String subject;
	public String service_center;
	public String reply_path_present;
	public int seen;
	// type:所有短信=0 收件箱= 1 发件箱=2
	public int type;
	public int status;
	public int thread_id;

	public int protocol;
	public int errorCode;
	public int locked;
}
