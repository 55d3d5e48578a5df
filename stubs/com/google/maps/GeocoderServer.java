/*
 * Stand-in for the geocoding web service: a small HTTP server on 127.0.0.1 that answers
 * /maps/api/geocode/json?address=... in the service's shape from the short list of places below, and with
 * no results for any other address. Run it with `java com.google.maps.GeocoderServer [port]` (default 80);
 * stubs/hosts points the service's host name here.
 */
package com.google.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeocoderServer implements HttpHandler {

	private static final Map<String, double[]> PLACES = new HashMap<String, double[]>();
	static {
		PLACES.put("eiffel tower, paris", new double[] { 48.8584, 2.2945 });
		PLACES.put("brandenburg gate, berlin", new double[] { 52.5163, 13.3777 });
		PLACES.put("sydney opera house", new double[] { -33.8568, 151.2153 });
	}

	private HttpServer server;

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/maps/api/geocode/json", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String address = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("address=")) {
				address = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8.name()).trim().toLowerCase(Locale.ROOT);
			}
		}
		double[] place = PLACES.get(address);
		String body = place == null ? "{\"results\":[]}"
				: "{\"results\":[{\"geometry\":{\"location\":{\"lat\":" + place[0] + ",\"lng\":" + place[1] + "}}}]}";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new GeocoderServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
