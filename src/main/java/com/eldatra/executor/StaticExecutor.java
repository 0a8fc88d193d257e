/*
 * Renders the template for a uri and writes it to the response as HTML or plain text.
 */
package com.eldatra.executor;

import com.blade.mvc.http.Response;

import java.io.UncheckedIOException;

/**
 * 输出页面
 */
public class StaticExecutor {

	/**
	 * html 按页面输出，其他扩展名按文本输出；模板不存在为404
	 */
	public Response output(String uri, String ext, Response response) {
		String content;
		try {
			content = EnjoyExecutor.render(uri);
		} catch (UncheckedIOException e) {
			return response.status(404);
		}
		if ("html".equals(ext)) {
			response.html(content);
		} else {
			response.text(content);
		}
		return response;
	}
}
