/*
 * Starts and stops each server type through serviceAll the way a host app would, one server per
 * test. Each test fills in a DataSaveServers, sends start, proves the server works with an HTTP,
 * FastCGI or raw socket request and with the expected log broadcasts, then calls stopAndCheckGone,
 * which requires the stopped broadcast, a closed port and no remaining process for the binary.
 */
package com.seldetra.serversultimate.packc;

import static org.junit.Assert.assertTrue;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/** J1-J5: each server type started and stopped through serviceAll as the host app does it. */
@RunWith(RobolectricTestRunner.class)
public class SingleServersTest {
	final HostSupport host = new HostSupport();

	@After
	public void stopAll() {
		if (host.service != null)
			host.controller.destroy();
	}

	/**
	 * Uses general_uniqueid as the broadcast id, so it works for any server built by
	 * HostSupport.server.
	 */
	void stopAndCheckGone(DataSaveServers s, String binary, int port) throws Exception {
		host.send("stop", s, HostSupport.settings());
		host.await(20, () -> host.has(s.general_uniqueid, "stopped", "Server stopped") && !HostSupport.listening(port));
		// An exception from ps counts as not yet done, so the await tries again instead of failing
		// at once.
		host.await(10, () -> {
			try {
				return HostSupport.ps(binary).isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void caddyServesDocumentRootWithListingAndSendsAccessLog() throws Exception {
		DataSaveServers s = HostSupport.server("caddy1", "c1");
		int port = s.general_port1 = HostSupport.freePort();
		File root = host.docroot("index.html", "hello caddy");
		// A subdirectory holding one file gives the directory listing a name to show.
		new File(root, "files").mkdir();
		new File(root, "files/listed.txt").createNewFile();
		s._caddy_documentroot = root.getPath();
		s._caddy_dirlisting_enable = true;
		s._caddy_enableextensivelog_access = true;
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> "200 hello caddy".equals(HostSupport.get("http://127.0.0.1:" + port + "/")));
		assertTrue(HostSupport.get("http://127.0.0.1:" + port + "/files/").contains("listed.txt"));
		host.await(15, () -> host.has("c1", "log", "/files/"));
		stopAndCheckGone(s, "caddy-arm", port);
	}

	@Test
	public void lighttpdServesDocumentRootAndSendsErrorLog() throws Exception {
		DataSaveServers s = HostSupport.server("lighttpd1", "l1");
		int port = s.general_port1 = HostSupport.freePort();
		s._lighttpd_documentroot = host.docroot("index.html", "hello lighttpd").getPath();
		s._lighttpd_servertag = "packc";
		s._lighttpd_enableextensivelog_error = true;
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> "200 hello lighttpd".equals(HostSupport.get("http://127.0.0.1:" + port + "/")));
		host.await(15, () -> host.has("l1", "log", "server started"));
		stopAndCheckGone(s, "lighttpd-arm", port);
	}

	@Test
	public void nginxServesDocumentRootAndSendsErrorAndAccessLog() throws Exception {
		DataSaveServers s = HostSupport.server("nginx1", "n1");
		int port = s.general_port1 = HostSupport.freePort();
		s._nginx_documentroot = host.docroot("index.html", "hello nginx").getPath();
		s._nginx_enableextensivelog_error = true;
		s._nginx_enableextensivelog_access = true;
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> "200 hello nginx".equals(HostSupport.get("http://127.0.0.1:" + port + "/")));
		// The missing page is requested again on every try until both the error-log and access-log
		// lines for it have arrived.
		host.await(15, () -> {
			HostSupport.get("http://127.0.0.1:" + port + "/missing.html");
			return host.has("n1", "error", "missing.html") && host.has("n1", "log", "GET /missing.html");
		});
		stopAndCheckGone(s, "nginx-arm", port);
	}

	@Test
	public void phpAnswersFastCgiWithItsPhpIni() throws Exception {
		DataSaveServers s = HostSupport.server("php1", "p1");
		int port = s.general_port1 = HostSupport.freePort();
		// The page prints 6 * 7 and session.save_path, so "php:42:" followed by the server's
		// sessions directory shows PHP ran with the php.ini written for p1.
		File root = host.docroot("index.php", "<?php echo 'php:' . (6 * 7) . ':' . ini_get('session.save_path');");
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> HostSupport.listening(port));
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("SCRIPT_FILENAME", root.getPath() + "/index.php");
		params.put("REQUEST_METHOD", "GET");
		String out = HostSupport.fastcgi(port, params);
		assertTrue(out, out.contains("php:42:" + host.context.getFilesDir().getParent() + "/php/servers/p1/sessions/"));
		stopAndCheckGone(s, "php-arm", port);
	}

	@Test
	public void mysqlSendsItsHandshakeOnPort1() throws Exception {
		DataSaveServers s = HostSupport.server("mysql1", "m1");
		int port = s.general_port1 = HostSupport.freePort();
		s._mysql_networking_enable = true;
		host.send("start", s, HostSupport.settings());
		// Sixty seconds are allowed because the first start has to set up the database.
		host.await(60, () -> HostSupport.listening(port));
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		InputStream in = socket.getInputStream();
		byte[] handshake = new byte[64];
		int n = in.read(handshake);
		socket.close();
		// A MySQL handshake begins with a 3-byte length and a 1-byte sequence number, so byte 4 is
		// the protocol version, 10, and the server version string follows from byte 5.
		assertTrue(n > 5 && handshake[4] == 10 && new String(handshake, 5, n - 5, "ISO-8859-1").contains("MariaDB"));
		stopAndCheckGone(s, "mysqld-arm", port);
	}

	@Test
	public void mysqlWithoutNetworkingUsesOnlyItsSocketAndSeedsCustomDatabaseLocation() throws Exception {
		DataSaveServers s = HostSupport.server("mysql1", "m2");
		int port = s.general_port1 = HostSupport.freePort();
		File custom = new File(host.context.getFilesDir(), "customdb");
		s._mysql_customlocationdatabase_enable = true;
		s._mysql_customlocationdatabase_data = custom.getPath() + "/";
		host.send("start", s, HostSupport.settings());
		File socket = new File(host.context.getFilesDir().getParent() + "/mysql/servers/m2/tmp/mysql.sock");
		host.await(60, () -> socket.exists());
		// Networking is left off, so the socket file must appear while port1 stays closed.
		assertTrue(!HostSupport.listening(port));
		// The custom database location must be filled with a non-empty mysql directory.
		assertTrue(new File(custom, "mysql").isDirectory() && new File(custom, "mysql").list().length > 0);
		stopAndCheckGone(s, "mysqld-arm", port);
	}
}
