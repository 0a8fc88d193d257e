/*
 * Starts the service in mode 4, on a new SQLite file in the temporary directory, after inserting
 * the app row and its _dbConfig_ schema row. It then checks the reported mode, the created note
 * table and the daily config value read under env dev.
 */
package com.eldatra;

import com.eldatra.dal.DBHelper;
import com.eldatra.kit.ConfigKit;

import org.junit.Test;

import static com.eldatra.ZenTestSupport.*;
import static org.junit.Assert.*;

/**
 * Mode 4: the same start on SQLite.
 */
public class SqliteTest {

	@Test
	public void sqliteModeMakesTablesAndReadsTheApp() throws Exception {
		// System.nanoTime in the file name gives each run a new database.
		prepare("env=dev", "mode=4", "db.url=jdbc:sqlite:" + System.getProperty("java.io.tmpdir") + "/zen-" + System.nanoTime() + ".db");
		DBHelper.update("INSERT INTO zen_app (name, configs) VALUES ('demo', ?)", "[{\"name\":\"color\",\"value\":{\"daily\":\"red\"}}]");
		DBHelper.update("INSERT INTO zen_template (app, name, content) VALUES ('demo', '_dbConfig_', ?)",
				"[{\"name\":\"note\",\"fields\":{\"title\":\"VARCHAR(255)\"}}]");
		start();
		// The mode comes back as the Integer 4 because GsonKit parses whole numbers as Integer.
		assertEquals(4, ((java.util.Map<?, ?>) json("/zeto/current.do").get("data")).get("mode"));
		assertTrue(DBHelper.query("SELECT id, title FROM note").isEmpty());
		assertEquals("red", ConfigKit.get("color"));
	}
}
