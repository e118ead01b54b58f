/*
 * Request parameters holding a username and an order id; the constructor fixes the request type to
 * "bundlepro".
 */
package com.jalnerel.mobilecare.account.model;

import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;

public class BoundAccountParamEntity extends BaseApiParamEntity {

	public String username;
	public String orderid;

	public BoundAccountParamEntity() {
		setType("bundlepro");
	}
}
