package com.eldatra;

import org.junit.Test;

import static com.eldatra.ZenTestSupport.*;
import static org.junit.Assert.*;

/**
 * No mode setting at all: the service starts and answers.
 */
public class NoModeTest {

	@Test
	public void withoutModeStartsAndAnswers() throws Exception {
		prepare();
		start();
		assertEquals("ok", json("/zeto/status.do").get("message"));
	}
}
