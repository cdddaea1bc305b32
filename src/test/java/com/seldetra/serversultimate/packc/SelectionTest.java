/*
 * Checks that the Caddy, lighttpd and nginx server classes agree on the PHP server they link to,
 * and which MySQL socket a PHP server picks, for each selection rule over one fixed list of six
 * entries. Among the candidates, the created, edited and started times are all distinct, so each
 * first or last rule has exactly one answer.
 */
package com.seldetra.serversultimate.packc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** J9: which PHP server a web server uses, and which MySQL server a PHP server uses. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
	final Context context = RuntimeEnvironment.getApplication();
	final String mysqlDir = context.getFilesDir().getParent() + "/mysql/servers/";

	/**
	 * Ports run port, port + 1, port + 2, so an answer such as 3501 shows both which entry was
	 * chosen and which of its ports.
	 */
	static DataSaveServers entry(String type, String id, int port, long created, long edited, long started) {
		DataSaveServers s = HostSupport.server(type, id);
		s.general_port1 = port;
		s.general_port2 = port + 1;
		s.general_port3 = port + 2;
		s.statistics_created = created;
		s.statistics_edited = edited;
		s.statistics_startedlast = started;
		return s;
	}

	final DataSaveServers phpA = entry("php1", "phpA", 9100, 100, 300, 200);
	final DataSaveServers phpB = entry("php1", "phpB", 9200, 200, 100, 300);
	final DataSaveServers stackC = entry("nginxphp1", "stackC", 9300, 300, 200, 100);
	final DataSaveServers myA = entry("mysql1", "myA", 3400, 10, 500, 20);
	final DataSaveServers myB = entry("lighttpdphpmysql1", "myB", 3500, 20, 400, 150);
	/**
	 * The fields are the very objects in list; JUnit builds a new instance for each test, so the
	 * change to phpB in the third test reaches no other test.
	 */
	final ArrayList<DataSaveServersMini> list = new ArrayList<DataSaveServersMini>(Arrays.asList(
			entry("caddy1", "web0", 8000, 1, 1, 1), phpA, phpB, stackC, myA, myB));

	/** the PHP server that each web server class picks, as host:port or "none" */
	String php(String type, String server) {
		// The web server's own port1 is 9500, so "server_this" resolves to its port2, 9501.
		DataSaveServers web = entry("caddyphp1", "web", 9500, 5, 5, 5);
		web._caddy_php_type = web._lighttpd_php_type = web._nginx_php_type = type;
		web._caddy_php_server = web._lighttpd_php_server = web._nginx_php_server = server;
		web._caddy_php_custom_host = web._lighttpd_php_custom_host = web._nginx_php_custom_host = "127.0.0.2";
		web._caddy_php_custom_port = web._lighttpd_php_custom_port = web._nginx_php_custom_port = 9999;
		// All three classes get the same entry; lighttpd and nginx must match Caddy's answer, with
		// the rule name as the failure message.
		CaddyServer.PhpConfig c = new CaddyServer(context, HostSupport.settings(), web, list).getPhpConfig();
		LighttpdServer.PhpInfo l = new LighttpdServer(context, HostSupport.settings(), web, list).getPhpInfo();
		NginxServer.PhpEndpoint n = new NginxServer(context, HostSupport.settings(), web, list).selectPhpServer();
		String caddy = c.connected ? c.host + ":" + c.port : "none";
		assertEquals(type, caddy, l.enabled ? l.host + ":" + l.port : "none");
		assertEquals(type, caddy, n.available ? n.host + ":" + n.port : "none");
		return caddy;
	}

	@Test
	public void webServersPickTheirPhpServer() {
		assertEquals("none", php("disabled", null));
		assertEquals("127.0.0.2:9999", php("custom", null));
		assertEquals("127.0.0.1:9501", php("php_server_selected", "server_this"));
		assertEquals("127.0.0.1:9200", php("php_server_selected", "phpB"));
		// An id missing from the list gives no PHP server at all, not a fallback.
		assertEquals("none", php("php_server_selected", "gone"));
		// Created times are phpA 100, phpB 200, stackC 300 and myB 20, so myB wins; a combined
		// server answers on its port2 (3500 + 1), a plain php1 such as phpB on its port1 (9200).
		assertEquals("127.0.0.1:3501", php("php_server_created_first", null));
		assertEquals("127.0.0.1:9301", php("php_server_created_last", null));
		assertEquals("127.0.0.1:9200", php("php_server_modified_first", null));
		// Edited times 300, 100, 200 and 400 put myB last and phpB first.
		assertEquals("127.0.0.1:3501", php("php_server_modified_last", null));
		// Started times 200, 300, 100 and 150 put stackC first (9301) and phpB last.
		assertEquals("127.0.0.1:9301", php("php_server_started_first", null));
		assertEquals("127.0.0.1:9200", php("php_server_started_last", null));
	}

	/** the MySQL socket that a PHP server writes into its php.ini, or "none" */
	String mysql(String type, String server) {
		// With "server_this" this PHP server's own id, phpX, ends up in the socket path.
		DataSaveServers p = entry("php1", "phpX", 9300, 5, 5, 5);
		p._php_mysql_type = type;
		p._php_mysql_server = server;
		p._php_mysql_custom_socketpath = "/custom/mysql.sock";
		PhpServer.SocketInfo socket = new PhpServer(context, HostSupport.settings(), p, list).findMysqlSocket();
		return socket.found ? socket.socketPath : "none";
	}

	@Test
	public void phpServersPickTheirMysqlServer() {
		assertEquals("none", mysql("disabled", null));
		assertEquals("/custom/mysql.sock", mysql("custom", null));
		// A socket lives at <data dir>/mysql/servers/<id>/tmp/mysql.sock; the path carries the id,
		// not a port.
		assertEquals(mysqlDir + "phpX/tmp/mysql.sock", mysql("mysql_server_selected", "server_this"));
		assertEquals(mysqlDir + "myB/tmp/mysql.sock", mysql("mysql_server_selected", "myB"));
		assertEquals(mysqlDir + "myA/tmp/mysql.sock", mysql("mysql_server_created_first", null));
		assertEquals(mysqlDir + "myB/tmp/mysql.sock", mysql("mysql_server_created_last", null));
		// myA has created 10, edited 500, started 20 and myB 20, 400, 150, so myB is first only by
		// edit time and myA first on the other two rules.
		assertEquals(mysqlDir + "myB/tmp/mysql.sock", mysql("mysql_server_modified_first", null));
		assertEquals(mysqlDir + "myA/tmp/mysql.sock", mysql("mysql_server_modified_last", null));
		assertEquals(mysqlDir + "myA/tmp/mysql.sock", mysql("mysql_server_started_first", null));
		assertEquals(mysqlDir + "myB/tmp/mysql.sock", mysql("mysql_server_started_last", null));
	}

	@Test
	public void webServersSeeTheMysqlPortOfTheirPhpServer() {
		// Linking phpB to myB here changes the same object the web server finds in list when it
		// resolves phpB.
		phpB._php_mysql_type = "mysql_server_selected";
		phpB._php_mysql_server = "myB";
		DataSaveServers web = entry("caddyphp1", "web", 9500, 5, 5, 5);
		web._caddy_php_type = "php_server_selected";
		web._caddy_php_server = "phpB";
		// The chain web → phpB → myB reports myB's port3, 3500 + 2, as the MySQL port.
		assertEquals(3502, new CaddyServer(context, HostSupport.settings(), web, list).getPhpConfig().mysql.port);
	}
}
