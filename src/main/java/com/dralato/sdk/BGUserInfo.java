/*
 * Holds the user's id and name as public fields, both null until set.
 */
package com.dralato.sdk;

/** Information about the signed-in user, as returned by BGSDK.getUserInfo(). */
public class BGUserInfo {
	public String userId;
	public String userName;
}
