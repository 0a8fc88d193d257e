package com.eldatra;

import org.junit.Test;

import static com.eldatra.ZenTestSupport.*;
import static org.junit.Assert.*;

/**
 * Mode 9, not installed: no database, and the service answers.
 */
public class NoSetupTest {

	@Test
	public void notInstalledStartsAndAnswers() throws Exception {
		prepare("mode=9");
		start();
		assertEquals("ok", json("/zeto/status.do").get("message"));
	}
}
