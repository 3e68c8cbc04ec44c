/*
 * Serializable holder of a login type, an openid and a token, with a readable toString.
 */
package com.briveno.mobile.appstore.entity;

import java.io.Serializable;

public class Other implements Serializable{

	public String other_type;
	public String openid;
	public String token;
	
	
	@Override
	public String toString() {
		return "Other [other_type=" + other_type + ", openid=" + openid
				+ ", token=" + token + "]";
	}
	

}
