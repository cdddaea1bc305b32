/*
 * Starts single servers through serviceAll with extra options set on their DataSaveServers and
 * checks what each option changes in the generated config, in files under the data directory and
 * on the network. Each test sets fields and free ports, sends a start through HostSupport, then
 * waits for an HTTP answer or a log broadcast before asserting on files. The @After method
 * destroys any live service, and JUnit runs it even after a failed assertion.
 */
package com.seldetra.serversultimate.packc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** J20: the options every server class reads, through serviceAll. */
@RunWith(RobolectricTestRunner.class)
public class ServerOptionsTest {
	final HostSupport host = new HostSupport();
	/**
	 * Parent of the app's files directory plus a slash; per-server paths such as
	 * lighttpd/servers/l1/... are resolved against it.
	 */
	final String data = host.context.getFilesDir().getParent() + "/";

	@After
	public void stopAll() {
		if (host.service != null)
			host.controller.destroy();
	}

	@Test
	public void rootBindDnsCleanAllAndCustomErrorLog() throws Exception {
		DataSaveServers s = HostSupport.server("lighttpd1", "l1");
		// The chained assignment stores the free port in the server and keeps a local copy for the
		// lambdas below.
		int port = s.general_port1 = HostSupport.freePort();
		s._lighttpd_documentroot = host.docroot("index.html", "options").getPath();
		s._lighttpd_servertag = "packc";
		s._lighttpd_useroot = true;
		s.general_bindtointerface = "lo";
		s._lighttpd_dnsgeneral_custom = true;
		s._lighttpd_dnsgeneral_address1 = "192.0.2.1";
		s._lighttpd_dnsgeneral_address2 = "192.0.2.2";
		s._lighttpd_cleanallduringstart = true;
		// Planted in the server's log directory before the start; with cleanallduringstart set,
		// the file must be gone but the directory kept.
		File stale = new File(data + "lighttpd/servers/l1/log/stale.log");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		File errorLog = new File(host.context.getFilesDir(), "custom-error.log");
		s._lighttpd_customlocationlogfile_error_enable = true;
		s._lighttpd_customlocationlogfile_error_data = errorLog.getPath();
		s._lighttpd_enableextensivelog_error = true;
		host.send("start", s, HostSupport.settings());
		// The body must be the "options" text written by docroot, which shows the configured
		// document root was served.
		host.await(30, () -> "200 options".equals(HostSupport.get("http://127.0.0.1:" + port + "/")));
		host.await(15, () -> host.has("l1", "log", "server started"));
		assertTrue(host.has("l1", "log", "Starting Lighttpd server as root."));
		assertTrue(FileUtil.readFile(data + "lighttpd/servers/l1/lighttpdconf.conf").contains("server.bind = \"127.0.0.1\""));
		// The resolver file lives at data + "l": address1 then address2, each as a nameserver
		// line, joined by CRLF with no trailing break.
		assertEquals("nameserver 192.0.2.1\r\nnameserver 192.0.2.2", FileUtil.readFile(data + "l"));
		assertTrue(!stale.exists() && stale.getParentFile().isDirectory());
		assertTrue(FileUtil.readFile(errorLog.getPath()).contains("server started"));
	}

	@Test
	public void existingCustomConfigIsUsedAsIsWithCustomStartCommand() throws Exception {
		// The custom config listens on its own port, so an answer there while general_port1 stays
		// closed shows the file was used as written.
		DataSaveServers s = HostSupport.server("nginx1", "n1");
		s.general_port1 = HostSupport.freePort();
		int own = HostSupport.freePort();
		File root = host.docroot("index.html", "custom config");
		File config = new File(host.context.getFilesDir(), "my-nginx.conf");
		// tmp/, logs/ and client_body_temp are relative paths, which resolve against the -p prefix
		// that the custom start command passes.
		Files.write(config.toPath(), ("daemon off; pid tmp/nginx.pid; error_log logs/error.log; events {} http { access_log off; "
				+ "client_body_temp_path client_body_temp; server { listen " + own + "; root " + root + "; } }").getBytes());
		s._nginx_customlocationconfig_enable = true;
		s._nginx_customlocationconfig_data = config.getPath();
		s._nginx_customstartcommand_enable = true;
		s._nginx_customstartcommand_data = "-p %locationserver% -c %locationconfig%";
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> "200 custom config".equals(HostSupport.get("http://127.0.0.1:" + own + "/")));
		assertTrue(!HostSupport.listening(s.general_port1));
	}

	@Test
	public void customStartCommandGetsForwardedPortAndNewCustomConfig() throws Exception {
		DataSaveServers s = HostSupport.server("php1", "p1");
		s.general_port1 = HostSupport.freePort();
		int forwarded = s.general_port1_portforwarding = HostSupport.freePort();
		s.general_ports_portforwarding = true;
		File ini = new File(host.context.getFilesDir(), "my-php.ini");
		s._php_customlocationconfig_enable = true;
		s._php_customlocationconfig_data = ini.getPath();
		s._php_customstartcommand_enable = true;
		// %port% must become the forwarded port, since the FastCGI request below goes there; the
		// php.ini must be created at the custom path.
		s._php_customstartcommand_data = "-b 127.0.0.1:%port% -c %locationconfig%";
		File root = host.docroot("index.php", "<?php echo ini_get('session.save_path');");
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> HostSupport.listening(forwarded));
		assertTrue(host.has("p1", "log", "Using root for PHP port <1024."));
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("SCRIPT_FILENAME", root.getPath() + "/index.php");
		assertTrue(HostSupport.fastcgi(forwarded, params).contains(data + "php/servers/p1/sessions/"));
		assertTrue(ini.exists());
	}

	@Test
	public void unknownInterfaceFallsBackToLoopbackWithCustomAccessLog() throws Exception {
		DataSaveServers s = HostSupport.server("caddy1", "c1");
		int port = s.general_port1 = HostSupport.freePort();
		s._caddy_documentroot = host.docroot("index.html", "bound").getPath();
		s.general_bindtointerface = "nosuch0";
		File accessLog = new File(host.context.getFilesDir(), "custom-access.log");
		s._caddy_customlocationlogfile_access_enable = true;
		s._caddy_customlocationlogfile_access_data = accessLog.getPath();
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> "200 bound".equals(HostSupport.get("http://127.0.0.1:" + port + "/")));
		assertTrue(host.has("c1", "error", "nosuch0"));
		assertTrue(FileUtil.readFile(data + "caddy/servers/c1/caddyconf.conf").startsWith("127.0.0.1:" + port + " {"));
		host.await(10, () -> FileUtil.readFile(accessLog.getPath()).contains("GET"));
	}
}
