/*
 * Supplies template text to the template engine by loading it by name. In the dev environment
 * every source reports itself modified, so templates are read again on each use there.
 */
package com.eldatra.executor.enjoy.source;

import com.blade.kit.TemplateKit;
import com.eldatra.ZenEnvironment;
import com.jfinal.template.source.ISource;
import com.jfinal.template.source.ISourceFactory;

import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * 应用的模板，按文件名从模板库读取；开发环境每次都重新读取
 */
public class TemplateSource implements ISourceFactory {

	@Override
	public ISource getSource(String baseTemplatePath, String fileName, String encoding) {
		// A leading slash is dropped, so /home.html and home.html load the same template.
		String content = load(fileName.startsWith("/") ? fileName.substring(1) : fileName, baseTemplatePath);
		if (content == null) {
			// A null load becomes an UncheckedIOException around FileNotFoundException, which
			// StaticExecutor turns into 404.
			throw new UncheckedIOException(new FileNotFoundException(fileName));
		}
		return new ISource() {
			@Override
			public boolean isModified() {
				return ZenEnvironment.isDev();
			}

			@Override
			public String getCacheKey() {
				// The key is the file name as given, so /home.html and home.html are cached under
				// separate keys.
				return fileName;
			}

			@Override
			public StringBuilder getContent() {
				return new StringBuilder(content);
			}

			@Override
			public String getEncoding() {
				return encoding;
			}
		};
	}

	/**
	 * Subclasses override this to read from another store; the base path is unused here.
	 */
	protected String load(String name, String baseTemplatePath) {
		return TemplateKit.load(name);
	}
}
