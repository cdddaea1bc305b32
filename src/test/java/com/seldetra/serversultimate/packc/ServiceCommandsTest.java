/*
 * Drives serviceAll through its commands and entry points: stop, restart of a single server and of
 * a stack, stopallexit, commands sent by broadcast or through viewStartedServer, the permission
 * request, the foreground notification, stopping itself when idle, the uncaught exception path and
 * ShellCommand scripts. Assertions read the state broadcasts collected in host.lines, the
 * listening ports and the processes still present.
 */
package com.seldetra.serversultimate.packc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** J11-J19, J21: serviceAll's commands, routes and companions. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {
	final HostSupport host = new HostSupport();

	@After
	public void stopAll() {
		if (host.service != null)
			host.controller.destroy();
	}

	/**
	 * A php1 server with only a free port set, which is the smallest server that can be started
	 * here.
	 */
	DataSaveServers php(String id) throws Exception {
		DataSaveServers s = HostSupport.server("php1", id);
		s.general_port1 = HostSupport.freePort();
		return s;
	}

	/** the states sent for that server, in order */
	String states(String id) {
		// Lines are "id|type|message"; the "id|" prefix keeps p1 from matching p10, and log and
		// error types are skipped, so "p1|starting|" and "p1|log|x" yield "starting". The loop
		// holds host.lines' monitor so appends made under that lock cannot interleave.
		StringBuilder b = new StringBuilder();
		synchronized (host.lines) {
			for (String l : host.lines)
				if (l.startsWith(id + "|") && !l.startsWith(id + "|log|") && !l.startsWith(id + "|error|"))
					b.append(l.split("\\|")[1]).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void stopEndsTheProcessAndItsLogTailer() throws Exception {
		DataSaveServers s = HostSupport.server("lighttpd1", "l1");
		int port = s.general_port1 = HostSupport.freePort();
		s._lighttpd_documentroot = host.docroot("index.html", "x").getPath();
		s._lighttpd_servertag = "packc";
		s._lighttpd_enableextensivelog_error = true;
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> host.has("l1", "log", "server started"));
		host.send("stop", s, HostSupport.settings());
		host.await(10, () -> host.has("l1", "stopped", "Server stopped") && !HostSupport.listening(port));
		// A line appended to the log after the stop must not appear in any broadcast within three
		// seconds, which shows the log tailer ended with the server.
		FileUtil.writeFile(host.context.getFilesDir().getParent() + "/lighttpd/servers/l1/log/lighttpd.log", "x: written after the stop\n");
		host.waitFor(3);
		assertFalse(host.joined().contains("written after the stop"));
		// No process with the binary's name may remain.
		assertTrue(HostSupport.ps("lighttpd-arm").isEmpty());
	}

	@Test
	public void restartOfASingleServerSendsNoStopped() throws Exception {
		DataSaveServers s = php("p1");
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> HostSupport.listening(s.general_port1) && host.has("p1", "log", "Listening for connections"));
		host.send("restart", s, HostSupport.settings());
		host.await(30, () -> host.has("p1", "restarted", ""));
		// The restart must report restarting and restarted but no stopped in between.
		assertEquals("starting started restarting restarted", states("p1"));
		host.await(30, () -> HostSupport.listening(s.general_port1));
	}

	@Test
	public void restartOfAStackKeepsItRunningAndItStopsAfterwards() throws Exception {
		DataSaveServers s = HostSupport.server("nginxphp1", "np1");
		int port = s.general_port1 = HostSupport.freePort();
		s.general_port2 = HostSupport.freePort();
		s._nginx_documentroot = host.docroot("index.php", "<?php echo 'stack ' . (6 * 7);").getPath();
		s._nginx_php_type = "php_server_selected";
		s._nginx_php_server = "server_this";
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> "200 stack 42".equals(HostSupport.get("http://127.0.0.1:" + port + "/index.php")));
		host.send("restart", s, HostSupport.settings());
		host.await(30, () -> host.has("np1", "restarted", ""));
		host.await(30, () -> "200 stack 42".equals(HostSupport.get("http://127.0.0.1:" + port + "/index.php")));
		assertFalse(states("np1"), states("np1").contains("stopped"));
		// The stack's single runner must still report running after the restart.
		assertTrue(host.service.runners.get(0).isRunning());
		host.send("stop", s, HostSupport.settings());
		// Appending "\n" makes the check match the whole line "np1|stopped|Server stopped", not
		// just a prefix of a longer message.
		host.await(10, () -> (host.joined() + "\n").contains("np1|stopped|Server stopped\n") && !HostSupport.listening(port));
	}

	@Test
	public void stopAllExitStopsEveryServerAndTheService() throws Exception {
		DataSaveServers a = php("p1"), b = php("p2");
		host.send("start", a, HostSupport.settings(), a, b);
		host.send("start", b, HostSupport.settings(), a, b);
		host.await(30, () -> HostSupport.listening(a.general_port1) && HostSupport.listening(b.general_port1));
		host.send("stopallexit", a, HostSupport.settings(), a, b);
		host.await(10, () -> !HostSupport.listening(a.general_port1) && !HostSupport.listening(b.general_port1));
		// After stopallexit both ports must close and the service must be gone, not just its
		// servers.
		assertNull(host.service);
	}

	@Test
	public void commandsArriveByBroadcast() throws Exception {
		DataSaveServers s = php("p1");
		List<DataSaveServers> list = Arrays.asList(s);
		host.send("start", "broadcast", s, list);
		host.await(30, () -> HostSupport.listening(s.general_port1));
		host.send("stop", "broadcast", s, list);
		host.await(10, () -> host.has("p1", "stopped", "Server stopped") && !HostSupport.listening(s.general_port1));
	}

	@Test
	public void viewStartedServerHandsItsExtrasToTheServiceAndFinishes() throws Exception {
		DataSaveServers s = php("p1");
		Intent launch = new Intent(host.context, viewStartedServer.class).putExtras(host.extras("start", s, Arrays.asList(s)));
		// The activity must finish during create; the startService it records is handed to
		// serviceAll by deliver.
		assertTrue(Robolectric.buildActivity(viewStartedServer.class, launch).create().get().isFinishing());
		host.deliver();
		host.await(30, () -> HostSupport.listening(s.general_port1));
	}

	@Test
	public void missingStoragePermissionsAreRequested() {
		// With no command sent, the next started activity must already be viewPermissions, asking
		// for both storage permissions.
		Intent opened = shadowOf(host.context).getNextStartedActivity();
		assertEquals(viewPermissions.class.getName(), opened.getComponent().getClassName());
		viewPermissions activity = Robolectric.buildActivity(viewPermissions.class, opened).create().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		assertTrue(activity.isFinishing());

		// Once both permissions are granted, creating serviceAll must start no activity.
		shadowOf(host.context).clearNextStartedActivities();
		shadowOf(host.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildService(serviceAll.class).create();
		assertNull(shadowOf(host.context).getNextStartedActivity());
	}

	@Test
	public void notificationShowsWhileTheServiceRuns() throws Exception {
		host.send("stop", php("p1"), HostSupport.settings());
		assertEquals("Servers Pack C", shadowOf(host.service).getLastForegroundNotification().extras.getString("android.title"));
		host.controller.destroy();
		// Cleared so the @After method does not destroy the controller a second time.
		host.service = null;
		assertTrue(shadowOf((NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void serviceStopsItselfOnceNoServerRuns() throws Exception {
		DataSaveServers s = php("p1");
		host.send("start", s, HostSupport.settings());
		// A running server must keep the service alive for seven seconds; once stopped, the
		// service must go within five.
		host.waitFor(7);
		assertNotNull(host.service);
		host.send("stop", s, HostSupport.settings());
		host.await(5, () -> host.service == null);
	}

	@Test
	public void uncaughtExceptionStopsAllServersFirst() throws Exception {
		DataSaveServers s = php("p1");
		host.send("start", s, HostSupport.settings());
		host.await(30, () -> HostSupport.listening(s.general_port1) && host.has("p1", "log", "Listening for connections"));
		// The thread has no handler of its own, so its exception reaches the default uncaught
		// handler, which must stop every server and empty runners.
		Thread failing = new Thread(() -> {
			throw new IllegalStateException("service thread fails");
		});
		failing.start();
		failing.join();
		host.await(10, () -> !HostSupport.listening(s.general_port1));
		assertTrue(host.service.runners.isEmpty());
	}

	@Test
	public void scriptRunsThroughShWithoutRoot() throws Exception {
		String file = new File(host.context.getFilesDir(), "script.sh").getPath();
		// Expects exit code 0 and the echoed text in the output, which also serves as the
		// assertion message.
		ShellCommand result = ShellCommand.runScript(file, new String[]{"echo scripted", "exit 0"}, false, true);
		assertEquals(0, result.exitCode);
		assertTrue(result.output, result.output.contains("scripted"));
	}
}
