/*
 * Dispatches each request by the extension of its URI. .json goes to the storage engine, .do goes
 * to the DoExecutor (with "/_" URIs handled as a merged batch), and anything else goes to
 * StaticExecutor. Before dispatch, in multi-site mode, the site is resolved from the Host header
 * and stored on the WebContext for handlers and templates. ZenResult action codes turn into
 * redirects, GOTO scripts or early answers. Any exception is logged with the URI and answered with
 * status 500.
 */
package com.eldatra.executor;

import com.blade.kit.GsonKit;
import com.blade.kit.StringKit;
import com.blade.mvc.WebContext;
import com.blade.mvc.http.Cookie;
import com.blade.mvc.http.Request;
import com.blade.mvc.http.Response;
import com.google.common.base.Strings;
import com.eldatra.Zen;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.dal.SiteMapper;
import com.eldatra.domain.ZenAction;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.ZenStorageEngine;
import com.eldatra.executor.domain.MergeParamDO;
import com.eldatra.util.RequestUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求分发与业务调用
 */
public class Invoke {

	private static final Logger log = LoggerFactory.getLogger(Invoke.class);

	/**
	 * Both executors are taken from Zen when Invoke is built; the static renderer is shared by all
	 * instances.
	 */
	private ZenStorageEngine zenStorageEngine = Zen.getStorageEngine();
	private DoExecutor doAction = Zen.getDoAction();
	private static final StaticExecutor htmlRender = new StaticExecutor();

	private static final String rootPath = "/";

	private static final String hostVar = "Host";

	/**
	 * API执行入口
	 */
	public Response handle(WebContext webContext) {

		Request request = webContext.getRequest();
		Response response = webContext.getResponse();

		String uri = request.uri();
		try {

			// "/" is swapped for the configured home URI before the extension check, so the root
			// serves the home page.
			if (uri.equals(rootPath)) {
				uri = ZenEnvironment.getHomeURI();
			}

			String ext = StringKit.fileExt(uri);

			// A URI without an extension gets 404 without any site resolution.
			if (ext == null) {
				response.status(404);
				return response;
			}

			// Must run before dispatch so that WebContext.get().getZenSite() is set for handlers
			// and EnjoyExecutor.
			prepareContext(webContext);

			if ("json".equals(ext)) {
				// api
				uri = uri.substring(1, uri.length() - 5);
				ZenUser zenUser = RequestUtil.getUser(request);
				ZenData ctx = request.parameters();
				ZenResult result = zenStorageEngine.execute(uri, ctx, zenUser);
				response.text(result.toJSON());
				return response;
			} else if ("do".equals(ext)) {
				// do
				if (uri.startsWith("/_")) {
					// A .do URI starting with "/_" carries a batch of calls in its "_" parameter.
					return mergeResponse(request, response);
				}
				return executeDo(uri, request, response);
			} else {
				return htmlRender.output(uri, ext, response);
			}
		} catch (Exception e) {
			log.error(uri, e);
			// Any failure is logged under the URI and answered with 500.
			return response.status(500);
		}
	}

	/**
	 * 合并请求
	 */
	private Response mergeResponse(Request request, Response response) {
		String content = request.parameters().get("_");
		// Each entry supplies a url, its params and a name under which its data is collected.
		List<MergeParamDO> paramDOList = GsonKit.parseList(content, MergeParamDO.class);
		ZenUser zenUser = RequestUtil.getUser(request);
		ZenResult result = ZenResult.success();
		for (MergeParamDO paramDO : paramDOList) {
			String uri = paramDO.getUrl();
			ZenResult current = null;
			// URLs ending in "do" lose the slash and ".do"; all others lose the slash and five
			// trailing characters, as for ".json". For example, "/a/b.do" becomes "a/b".
			if (paramDO.getUrl().endsWith("do")) {
				uri = uri.substring(1, uri.length() - 3);
				current = doAction.execute(request, response, uri, paramDO.getParams(), zenUser);
			} else {
				uri = uri.substring(1, uri.length() - 5);
				current = zenStorageEngine.execute(uri, paramDO.getParams(), zenUser);
			}
			// Null sub-results are left out of the combined data.
			if (current == null) {
				continue;
			}
			// A GOLOGIN, REDIRECT, FATAL or GOTO result ends the batch and answers with that call
			// alone, dropping the data already collected.
			if (current.getAction().equals(ZenAction.GOLOGIN.getValue())) {
				response.text(current.toJSON());
				return response;
			} else if (current.getAction().equals(ZenAction.REDIRECT.getValue())) {
				response.redirect(current.getMessage());
				return response;
			} else if (current.getAction().equals(ZenAction.FATAL.getValue())) {
				response.text(current.toJSON());
				return response;
			} else if (current.getAction().equals(ZenAction.GOTO.getValue())) {
				response.html(RequestUtil.jsGOTO(current));
				return response;
			}
			// Data is stored under the entry's name, so a repeated name overwrites the earlier
			// entry.
			result.put(paramDO.getName(), current.getData());
		}
		response.text(result.toJSON());
		return response;
	}

	/**
	 * 执行业务动作
	 */
	private Response executeDo(String uri, Request request, Response response) {
		// Strips the leading slash and ".do"; "/a/b.do" becomes "a/b".
		uri = uri.substring(1, uri.length() - 3);
		ZenUser zenUser = RequestUtil.getUser(request);
		ZenData ctx = request.parameters();
		ZenResult result = doAction.execute(request, response, uri, ctx, zenUser);
		if (result == null) {
			return response;
		}
		// Cookies are applied before the action checks, so they also go out with redirects and
		// GOTO pages.
		if (result.getCookies() != null) {
			for (Cookie cookie : result.getCookies()) {
				response.cookie(cookie);
			}
		}

		if (result.getAction().equals(ZenAction.REDIRECT.getValue())) {
			response.redirect(result.getMessage());
			return response;
		} else if (result.getAction().equals(ZenAction.GOTO.getValue())) {
			response.html(RequestUtil.jsGOTO(result));
			return response;
		}

		String callback = request.parameters().get("callback");
		// only plain identifiers are accepted as JSONP callback names
		if (callback != null && callback.matches("[\\w.$]+") && request.method().equals(ZenMethod.GET.getValue())) {
			// JSONP wrapping is used only for GET; callback=cb gives "cb({...})".
			response.text(String.format("%s(%s)", callback, result.toJSON()));
		} else {
			response.text(result.toJSON());
		}
		return response;
	}

	private void prepareContext(WebContext webContext) {

		// Single-site mode leaves the context's site unset.
		if (!ZenEnvironment.isMulti()) {
			return;
		}

		ZenSite zenSite = null;

		String host = Strings.nullToEmpty(webContext.getRequest().header(hostVar));
		String privateDomain = ZenEnvironment.get("privateDomain");
		// A host outside the private domain is looked up first as a custom domain.
		if (!host.contains(privateDomain)) {
			zenSite = SiteMapper.i().getByDomain(host);
		}

		// The first dot-separated label of the host is the fallback site name; for example, host
		// "shop.x.y" gives "shop".
		String siteName = host.split("\\.")[0];

		if (zenSite == null) {
			zenSite = SiteMapper.i().getByName(siteName);
		}

		// The site may be null. Setting the context again makes it visible through
		// WebContext.get() to Zeto.current and EnjoyExecutor.
		webContext.setZenSite(zenSite);
		WebContext.set(webContext);
	}

}
