/*
 * Stores configs as JSON in the file config/app under the application path. Both methods ignore
 * target and isApp, so the app and every site share one list.
 */
package com.eldatra.kit.driver;

import com.blade.kit.GsonKit;
import com.blade.kit.IOKit;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenApp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * 配置存于应用目录的 config/app 文件
 */
public class FileConfigDriver implements IConfigDriver {

	private static String content() {
		try {
			return IOKit.readToString(file());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String file() {
		return ZenEnvironment.getPath() + "/config/app";
	}

	@Override
	public List<ConfigVO> read(String target, boolean isApp) {
		// The whole file is parsed as a ZenApp and only its configs are returned, empty if the
		// file has none.
		return GsonKit.parse(content(), ZenApp.class).getConfigs();
	}

	@Override
	public void write(String target, List<ConfigVO> configs, boolean isApp) {
		// Parsing the file as a map and replacing only configs keeps its other top-level fields on
		// rewrite.
		Map<String, Object> app = GsonKit.parseMap(content());
		app.put("configs", configs);
		try {
			// Files.write replaces the whole file content.
			Files.write(Paths.get(file()), GsonKit.stringify(app).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
