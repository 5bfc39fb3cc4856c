/*
 * Routes every request to handle, which records a GET to the check path as URL-decoded query
 * parameters (no '=' gives an empty value, a repeated key keeps the last) before replying; any
 * other method or path gets a 404 with no body.
 */
package com.brivovan.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the app-key server, which cannot be had here. It always refuses: it answers
 * GET {base}/android/apps/check with {"status":"refused"} and the app_id, pkg_name and
 * sdk_version it was sent; it makes no key. It listens on 127.0.0.1 (a free port) and records the
 * parameters of every check it is sent.
 */
public final class KeyServerStandIn implements HttpHandler {

	private final HttpServer server;
	private final String basePath;
	private final List<Map<String, String>> checks =
			Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts serving at http://127.0.0.1:PORT{basePath}, e.g. basePath "/api". */
	public KeyServerStandIn(String basePath) throws IOException {
		this.basePath = basePath;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The value for the system property brivovan.api.base. */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
	}

	/** The parameters of each check received, in order. */
	public List<Map<String, String>> checks() {
		return new ArrayList<Map<String, String>>(checks);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())
				|| !(basePath + "/android/apps/check").equals(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> sent = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			sent.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		checks.add(sent);

		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("status", "refused");
		answer.put("app_id", sent.get("app_id"));
		answer.put("pkg_name", sent.get("pkg_name"));
		answer.put("sdk_version", sent.get("sdk_version"));
		byte[] body = new Gson().toJson(answer).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
