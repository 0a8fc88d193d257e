/*
 * Holds a zen_user row; tag lists role names separated by commas, and siteId ties the user to one
 * site.
 */
package com.eldatra.domain;

import java.util.Arrays;

/**
 * 用户
 */
public class ZenUser {

	private String uid;

	private String name;

	private String nick;

	private String pwd;

	private String ukey;

	/** 角色名，逗号分隔，如 ADMIN,DEVELOPER */
	private String tag;

	private String siteId;

	public String getUid() {
		return uid;
	}

	public String getNick() {
		return nick;
	}

	public String getPwd() {
		return pwd;
	}

	public String getUkey() {
		return ukey;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * 用户在该站点的角色，不是该站点的用户为null
	 */
	public String getTag(String siteId) {
		// A null siteId argument throws, since equals is called on it.
		return siteId.equals(this.siteId) ? tag : null;
	}

	public String siteId() {
		return siteId;
	}

	public boolean hasTag(ZenRole role) {
		// The split is exact, so in ADMIN, DEVELOPER the second name keeps its leading space and
		// DEVELOPER does not match.
		return tag != null && Arrays.asList(tag.split(",")).contains(role.name());
	}

	public boolean isAdmin() {
		return hasTag(ZenRole.ADMIN);
	}
}
