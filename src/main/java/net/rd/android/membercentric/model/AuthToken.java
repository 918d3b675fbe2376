/*
 * Holds a token string together with its iamKey, tenantCode and creation time as a mutable value.
 * Nothing here checks the token's age or validity.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

public class AuthToken
{
	//Private fields
	private String token = null;
	private String iamKey = null;
	private String tenantCode = null;
	/**
	 * createdOn starts null and is never filled in automatically; it holds exactly what the
	 * constructor or setter is given.
	 */
	private DateTime createdOn = null;
	
	//Constructor
	public AuthToken(String token, String iamKey, String tenantCode, DateTime createdOn)
	{
		this.token = token;
		this.iamKey = iamKey;
		this.tenantCode = tenantCode;
		this.createdOn = createdOn;
	}
	
	//Getters - Setters
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getIamKey() {
		return iamKey;
	}
	public void setIamKey(String iamKey) {
		this.iamKey = iamKey;
	}
	public String getTenantCode() {
		return tenantCode;
	}
	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}
	public DateTime getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}
}
