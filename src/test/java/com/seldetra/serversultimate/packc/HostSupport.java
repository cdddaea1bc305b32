/*
 * Drives the servers from a test in the host's place: it builds server entries, sends commands,
 * reads the broadcast lines that come back, and probes a running server over HTTP, FastCGI, plain
 * sockets and ps. await pairs with has: it keeps delivering broadcasts until a line of the wanted
 * id and type has arrived.
 */
package com.seldetra.serversultimate.packc;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: the host app's stand-in, with what the tests check the servers through. */
class HostSupport extends HostExample {

	HostSupport() {
		createService();
	}

	/**
	 * A minimal entry bound to "all" with backlog 128, whose caddy, nginx and PHP-to-MySQL links
	 * are disabled so it looks up no other server; id serves as both the long and the short id.
	 */
	static DataSaveServers server(String type, String id) {
		DataSaveServers s = new DataSaveServers();
		s.general_servertype = type;
		s.general_uniqueid = id;
		s.general_uniqueid_short = id;
		s.general_bindtointerface = "all";
		s.general_backlog = 128;
		s._caddy_php_type = s._nginx_php_type = s._php_mysql_type = "disabled";
		return s;
	}

	/**
	 * With no list given, the server alone makes up the host's server list; the settings are
	 * stored before the command goes out.
	 */
	void send(String what, DataSaveServers s, DataSaveSettings settings, DataSaveServers... list) {
		this.settings = settings;
		send(what, "service", s, list.length == 0 ? Arrays.asList(s) : Arrays.asList(list));
	}

	String joined() {
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	/**
	 * Lines must begin with "id|type|", so the id "php" does not match a line of "php2", while the
	 * message part may sit anywhere in the line.
	 */
	boolean has(String id, String type, String messagePart) {
		synchronized (lines) {
			for (String l : lines)
				if (l.startsWith(id + "|" + type + "|") && l.contains(messagePart))
					return true;
		}
		return false;
	}

	/** delivers broadcasts until the condition holds; fails after the timeout */
	void await(long seconds, BooleanSupplier condition) throws InterruptedException {
		// seconds = 5 sets a deadline 5000 ms ahead; the condition is checked after each delivery,
		// every 100 ms.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			deliver();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		// One last delivery after the deadline, so broadcasts that arrived during the final sleep
		// still count before the failure.
		deliver();
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out; broadcasts:\n" + joined());
	}

	/**
	 * Each test JVM starts in its own 50-port block taken from its pid: pid 1234 gives 20000 + 34
	 * * 50 = 21700.
	 */
	static int nextPort = 20000 + (int) (ProcessHandle.current().pid() % 100) * 50;

	/** a free port below the ephemeral range, where a probe can't connect to itself */
	static synchronized int freePort() throws Exception {
		while (true) {
			int port = nextPort++;
			try {
				// A port that binds and closes again is free at that moment; a taken one throws,
				// and the loop tries the next.
				new ServerSocket(port).close();
				return port;
			} catch (Exception e) {
			}
		}
	}

	/** a document root holding the given files (name, content, ...) */
	File docroot(String... files) throws Exception {
		File dir = new File(context.getFilesDir(), "www");
		dir.mkdirs();
		// Names and contents alternate and land flat in files/www; an odd count throws on files[i
		// + 1].
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** body of a GET, or null while nothing answers */
	static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(1000);
			c.setReadTimeout(5000);
			// Codes of 400 and up carry their body on the error stream; the result is the code, a
			// space and the body, such as "404 not found".
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Refused or timed-out connections give null, so a caller can poll until a server
			// answers.
			return null;
		}
	}

	static boolean listening(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** runs a script through a FastCGI server and returns its stdout record's text */
	static String fastcgi(int port, Map<String, String> params) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		OutputStream out = socket.getOutputStream();
		// Record type 1 opens request 1 on the FastCGI connection.
		record(out, 1, new byte[]{0, 1, 0, 0, 0, 0, 0, 0});
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : params.entrySet()) {
			byte[] k = e.getKey().getBytes(StandardCharsets.UTF_8), v = e.getValue().getBytes(StandardCharsets.UTF_8);
			// Name lengths go out as one byte, so each key must stay under 128 bytes; value
			// lengths always take the four-byte form with the top bit set, so 300 becomes 0x80
			// 0x00 0x01 0x2C.
			p.write(k.length);
			p.write(new byte[]{(byte) (0x80 | v.length >> 24), (byte) (v.length >> 16), (byte) (v.length >> 8), (byte) v.length});
			p.write(k);
			p.write(v);
		}
		// The params record, then an empty one that ends the params stream and an empty stdin
		// record, so the script gets no request body.
		record(out, 4, p.toByteArray());
		record(out, 4, new byte[0]);
		record(out, 5, new byte[0]);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while (true) {
			byte[] header = new byte[8];
			in.readFully(header);
			// The content length is the big-endian pair in bytes 4 and 5; the padding count in
			// byte 6 is skipped after the content.
			byte[] content = new byte[((header[4] & 0xff) << 8) | (header[5] & 0xff)];
			in.readFully(content);
			in.skipBytes(header[6] & 0xff);
			// Type 6 records are stdout and are collected; type 3 ends the request; any other
			// type, such as stderr, is read and dropped.
			if (header[1] == 6)
				body.write(content);
			if (header[1] == 3)
				break;
		}
		socket.close();
		return body.toString("UTF-8");
	}

	static void record(OutputStream out, int type, byte[] content) throws Exception {
		// Header: version 1, the record type, request id 1, a two-byte content length and no
		// padding, so content must stay under 65536 bytes.
		out.write(new byte[]{1, (byte) type, 0, 1, (byte) (content.length >> 8), (byte) content.length, 0, 0});
		out.write(content);
	}

	/** processes of that name, as the server classes look for them */
	static String ps(String name) throws Exception {
		// The bracketed first letter keeps grep from matching its own command line: "nginx"
		// becomes the pattern "[n]ginx".
		Process p = new ProcessBuilder("sh", "-c", "ps -e | grep \"[" + name.charAt(0) + "]" + name.substring(1) + "\"").start();
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}
}
