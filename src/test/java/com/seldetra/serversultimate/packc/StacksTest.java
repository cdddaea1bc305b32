/*
 * Starts web-plus-PHP stacks, with or without MySQL, through serviceAll and checks their requests
 * from end to end: PHP pages served through the web server, the sysinfo and noVNC extras on ports
 * derived from port1, the phpMyAdmin and file manager aliases, and PHP mail handed to msmtp. The
 * last test runs a small SMTP server on a thread and checks both the mail it receives and the
 * msmtp config that PhpServer builds.
 */
package com.seldetra.serversultimate.packc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J6-J8, J10: web + PHP (+ MySQL) stacks, the web extras and PHP mail, through serviceAll. */
@RunWith(RobolectricTestRunner.class)
public class StacksTest {
	final HostSupport host = new HostSupport();
	/**
	 * Prints "php 42"; with a mysql query parameter it also appends " mysql 42" from a query made
	 * as root with an empty password to localhost.
	 */
	static final String PAGE = "<?php echo 'php ' . (6 * 7);"
			+ " if (isset($_GET['mysql'])) echo ' mysql ' . mysqli_query(mysqli_connect('localhost', 'root', ''), 'SELECT 6 * 7')->fetch_row()[0];";

	@After
	public void stopAll() {
		if (host.service != null)
			host.controller.destroy();
	}

	/**
	 * Three free ports with MySQL networking on; port1 is the web port that page() requests, and
	 * port3 is expected in the phpMyAdmin config.
	 */
	DataSaveServers stack(String type, String id) throws Exception {
		DataSaveServers s = HostSupport.server(type, id);
		s.general_port1 = HostSupport.freePort();
		s.general_port2 = HostSupport.freePort();
		s.general_port3 = HostSupport.freePort();
		s._mysql_networking_enable = true;
		return s;
	}

	String page(DataSaveServers s, String path) {
		return HostSupport.get("http://127.0.0.1:" + s.general_port1 + path);
	}

	@Test
	public void caddyHandsPhpToItsPhpServerAndServesExtrasOnTheirPorts() throws Exception {
		DataSaveServers s = stack("caddyphp1", "cp1");
		s._caddy_documentroot = host.docroot("index.php", PAGE).getPath();
		s._caddy_php_type = "php_server_selected";
		s._caddy_php_server = "server_this";
		s._caddy_phpsysinfo_enable = true;
		s._caddy_novncwebclient_enable = true;
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> "200 php 42".equals(page(s, "/index.php")));
		// The extras run on fixed offsets from port1, for example 8080 gives sysinfo on 10082 and
		// noVNC on 10084.
		String sysinfo = HostSupport.get("http://127.0.0.1:" + (s.general_port1 + 2002) + "/");
		assertTrue(sysinfo, sysinfo.startsWith("200") && sysinfo.contains("Uptime") && sysinfo.contains("MemTotal"));
		assertTrue(HostSupport.get("http://127.0.0.1:" + (s.general_port1 + 2004) + "/").contains("noVNC"));
	}

	@Test
	public void lighttpdPhpGetsPhpWithoutMysqlByDefault() throws Exception {
		DataSaveServers s = stack("lighttpdphp1", "lp1");
		s._lighttpd_documentroot = host.docroot("index.php", PAGE).getPath();
		s._lighttpd_servertag = "packc";
		s._php_mysql_type = null;
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> "200 php 42".equals(page(s, "/index.php")));
		// With no MySQL chosen, php.ini must set an empty mysqli.default_socket.
		assertTrue(FileUtil.readFile(host.context.getFilesDir().getParent() + "/php/servers/lp1/php.ini").contains("mysqli.default_socket = \"\""));
	}

	@Test
	public void lighttpdPhpMysqlQueriesItsMysqlThroughTheSocketByDefault() throws Exception {
		DataSaveServers s = stack("lighttpdphpmysql1", "lpm1");
		s._lighttpd_documentroot = host.docroot("index.php", PAGE).getPath();
		s._lighttpd_servertag = "packc";
		s._php_mysql_type = null;
		host.send("start", s, HostSupport.settings());
		host.await(60, () -> "200 php 42 mysql 42".equals(page(s, "/index.php?mysql")));
	}

	@Test
	public void nginxAliasesReachPhpMyAdminWithItsPortAndTheFileManager() throws Exception {
		DataSaveServers s = stack("nginxphpmysql1", "npm1");
		s._nginx_documentroot = host.docroot("index.php", PAGE).getPath();
		s._nginx_php_type = "php_server_selected";
		s._nginx_php_server = "server_this";
		s._php_mysql_type = "mysql_server_selected";
		s._php_mysql_server = "server_this";
		s._nginx_phpmyadmin_enable = true;
		s._nginx_phpfilemanager_enable = true;
		host.send("start", s, HostSupport.settings());
		// String.valueOf turns a null reply into "null", so contains does not throw while the
		// server is still coming up.
		host.await(60, () -> String.valueOf(page(s, "/phpmyadmin/")).contains("<li>mysql</li>"));
		String config = FileUtil.readFile(host.context.getFilesDir().getParent() + "/nginx/servers/npm1/packages/phpmyadmin/config.inc.php");
		assertTrue(config, config.contains("$cfg['Servers'][$i]['port'] = '" + s.general_port3 + "';"));
		assertTrue(page(s, "/phpfilemanager/").contains("index.php"));
	}

	@Test
	public void phpMailIsHandedToMsmtpAndItsLogLineReachesTheHost() throws Exception {
		// The SMTP server takes one connection and records each line it receives.
		ServerSocket smtp = new ServerSocket(HostSupport.freePort());
		List<String> received = new ArrayList<String>();
		Thread smtpThread = new Thread(() -> {
			try (Socket c = smtp.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				PrintWriter out = new PrintWriter(c.getOutputStream(), true);
				out.print("220 localhost\r\n");
				out.flush();
				for (String line; (line = in.readLine()) != null; ) {
					received.add(line);
					// DATA gets 354, a lone "." gets 250, QUIT gets 221; lines between DATA and
					// "." are message text and get no reply, and every other command gets 250.
					String reply = line.startsWith("DATA") ? "354 go on" : line.equals(".") ? "250 queued" : line.startsWith("QUIT") ? "221 bye" : received.contains("DATA") && !received.contains(".") ? null : "250 ok";
					if (reply != null) {
						out.print(reply + "\r\n");
						out.flush();
					}
				}
			} catch (Exception e) {
			}
		});
		smtpThread.start();
		File dir = host.context.getFilesDir();
		File log = new File(dir, "msmtp.log");
		log.createNewFile();
		File conf = new File(dir, "msmtp.conf");
		Files.write(conf.toPath(), ("account mailprovider\nhost 127.0.0.1\nport " + smtp.getLocalPort() + "\nfrom pack@example.com\nlogfile " + log + "\n").getBytes());
		// Clears read access for everyone, then gives it back to the owner only.
		conf.setReadable(false, false);
		conf.setReadable(true, true);
		DataSaveServers s = HostSupport.server("php1", "pm1");
		s.general_port1 = HostSupport.freePort();
		s._msmtp_enable = true;
		s._msmtp_enableextensivelog = true;
		s._msmtp_customlocationconfig_enable = true;
		s._msmtp_customlocationconfig_data = conf.getPath();
		s._msmtp_customlocationlogfile_enable = true;
		s._msmtp_customlocationlogfile_data = log.getPath();
		File root = host.docroot("mail.php", "<?php var_dump(mail('someone@example.com', 'Hello', 'Sent through msmtp'));");
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> host.has("pm1", "log", "Listening for connections"));
		host.waitFor(3);
		java.util.Map<String, String> params = new java.util.LinkedHashMap<String, String>();
		params.put("SCRIPT_FILENAME", root + "/mail.php");
		// mail() must return true, which var_dump prints as bool(true).
		assertTrue(HostSupport.fastcgi(s.general_port1, params).contains("bool(true)"));
		host.await(10, () -> host.has("pm1", "log", "MSMTP - ") && host.has("pm1", "log", "exitcode=EX_OK"));
		// The join lets the SMTP thread finish, and makes its writes to received visible before
		// the assertion.
		smtpThread.join(5000);
		assertTrue(received.toString(), received.contains("Subject: Hello") && received.contains("Sent through msmtp"));

		// Second part: a gmail type with the custom log off must produce the conforig template,
		// with the log placeholder set to the server's own msmtp log and the provider block given
		// as CRLF lines.
		s._msmtp_type = "gmail";
		s._msmtp_type_from = "pack@example.com";
		s._msmtp_type_username = "pack";
		s._msmtp_type_password = "secret";
		s._msmtp_customlocationlogfile_enable = false;
		String written = new PhpServer(host.context, HostSupport.settings(), s, new ArrayList<>(Arrays.asList(s))).buildMsmtpConfig();
		assertEquals(FileUtil.readFile(host.context.getFilesDir().getParent() + "/msmtp/base/conforig/msmtp.conf")
				.replace("%msmtplocationlog%", host.context.getFilesDir().getParent() + "/msmtp/servers/pm1/log/msmtp.log")
				.replace("%mailproviderdata%", "host smtp.gmail.com\r\nport 587\r\ntls on\r\ntls_starttls on\r\nauth on\r\nfrom pack@example.com\r\nuser pack\r\npassword secret\r\n"), written);
	}
}
