package org.slf4j.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the logger's zenSet addition. slf4j-simple writes to System.err, so System.err is pointed at the log
 * file.
 */
public class SimpleLogger {

	/** From now on the log goes to {@code <logDir>/<appName>.log}. */
	public static void zenSet(String appName, String logDir) {
		try {
			System.setErr(new PrintStream(new FileOutputStream(new File(logDir, appName + ".log"), true), true, "UTF-8"));
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
