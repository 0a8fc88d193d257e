/*
 * One entry of a merged request, holding a name, the url to call and its parameters.
 */
package com.eldatra.executor.domain;

import com.eldatra.ZenData;

/**
 * 合并请求中的一项
 */
public class MergeParamDO {

	private String name;

	private String url;

	private ZenData params;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public ZenData getParams() {
		return params;
	}
}
