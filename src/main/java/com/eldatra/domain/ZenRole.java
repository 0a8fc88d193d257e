/*
 * Roles, matched by name against a user's comma-separated tag.
 */
package com.eldatra.domain;

/**
 * 角色
 */
public enum ZenRole {
	ANONYMITY, ADMIN, DEVELOPER
}
