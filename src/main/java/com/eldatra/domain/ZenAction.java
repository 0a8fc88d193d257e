/*
 * Lists result actions, each with a fixed integer code from 0 to 8 that getValue returns.
 */
package com.eldatra.domain;

/**
 * 返回动作
 */
public enum ZenAction {
	SUCCESS(0), FAIL(1), FATAL(2), GOLOGIN(3), NOPERMISSION(4), REDIRECT(5), JUMP(6), GOTO(7), REFRESH(8);

	private final int value;

	ZenAction(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
