package com.welnotro.meter.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the vendor's servers, which can't be had here. It listens on 127.0.0.1 port 80; the
 * JVM's hosts file (surefire's -Djdk.net.hosts.file) points the names the app uses, upgrade.example and
 * server.vendor.example, at it.
 * - Firmware version query (BleThread.getServerVer, any path but the file's): a JSON array with one
 *   object: version, checksum (the sum of the file's bytes, unsigned, as FirmwareUpdateActivity sums
 *   them) and download_url (the file on this server).
 * - The file itself at /firmware.bin (FirmwareUpdateActivity posts to it).
 * - App version query (/services/ajax.html?cmd=602&json={"package":...}): {"code":400}, it holds
 *   nothing newer; the decoded query is kept in lastAppQuery.
 * Defaults: firmware version "1.0" and an empty file.
 */
public class VendorServer {

	public static volatile String firmwareVersion = "1.0";
	public static volatile byte[] firmware = new byte[0];
	// 校验和与文件不符时由测试设置
	public static volatile Integer checksumOverride = null;
	public static volatile String lastAppQuery = null;

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", VendorServer::answer);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static int checksum() {
		if (checksumOverride != null) {
			return checksumOverride;
		}
		int sum = 0;
		for (byte b : firmware) {
			sum += b & 0xff;
		}
		return sum;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/firmware.bin")) {
			body = firmware;
		} else if (path.equals("/services/ajax.html")) {
			lastAppQuery = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
			body = "{\"code\":400}".getBytes("UTF-8");
		} else {
			String host = exchange.getRequestHeaders().getFirst("Host");
			body = String.format("[{\"version\":\"%s\",\"checksum\":%d,\"download_url\":\"http://%s/firmware.bin\"}]",
					firmwareVersion, checksum(), host).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
