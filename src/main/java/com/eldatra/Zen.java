/*
 * Starts the web server for the application named by the first argument, which must be present,
 * after loading its configuration. Every request then goes to one Invoke handler, and the static
 * getters hand out the single storage engine and action executor.
 */
package com.eldatra;

import com.blade.mvc.WebServer;
import com.eldatra.driver.ZenStorageEngine;
import com.eldatra.executor.DoExecutor;
import com.eldatra.executor.Invoke;

import java.io.IOException;

/**
 * 启动入口
 */
public class Zen {

	private static final ZenStorageEngine storageEngine = new ZenStorageEngine();

	private static final DoExecutor doAction = new DoExecutor();

	/**
	 * @param args 应用名称
	 */
	public static void main(String[] args) throws IOException {
		ZenEnvironment.loadConfig(args[0]);
		Invoke invoke = new Invoke();
		// The port setting defaults to 8080, and a non-numeric value makes parseInt throw before
		// the server starts.
		WebServer.start(Integer.parseInt(ZenEnvironment.get("port", "8080")), invoke::handle);
	}

	public static ZenStorageEngine getStorageEngine() {
		return storageEngine;
	}

	public static DoExecutor getDoAction() {
		return doAction;
	}
}
