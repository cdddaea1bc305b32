/*
 * Checks that serviceAll turns down commands it cannot serve: an unsupported server type, settings
 * of another version, a stop for a server never started, and a start from a second host package.
 * Each case expects a stopped broadcast plus an error with a fixed text, and refused starts must
 * leave no runner.
 */
package com.seldetra.serversultimate.packc;

import static org.junit.Assert.assertTrue;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceAllTest {

	@Test
	public void refusesUnsupportedServerType() throws Exception {
		HostSupport host = new HostSupport();
		host.send("start", HostSupport.server("tomcat1", "s1"), HostSupport.settings());
		host.await(5, () -> host.has("s1", "stopped", ""));
		// host.joined() is the assertion message, so a failure prints every line received.
		assertTrue(host.joined(), host.has("s1", "error", "Error, the servers package doesn't seem to support the servers type, please update."));
		assertTrue(host.service.runners.isEmpty());
	}

	@Test
	public void refusesHostOfAnotherVersion() throws Exception {
		HostSupport host = new HostSupport();
		DataSaveSettings settings = HostSupport.settings();
		// A fresh DataSaveSettings carries the pack's own version, so adding one gives a version
		// that cannot match.
		settings._version = new DataSaveSettings()._version + 1;
		host.send("start", HostSupport.server("nginx1", "s1"), settings);
		host.await(5, () -> host.has("s1", "stopped", ""));
		assertTrue(host.joined(), host.has("s1", "error", "Error, the version of the servers package and the app don't match, please update."));
		assertTrue(host.service.runners.isEmpty());
	}

	@Test
	public void stopOfAServerThatWasNotStartedIsAnError() throws Exception {
		HostSupport host = new HostSupport();
		host.send("stop", HostSupport.server("php1", "s1"), HostSupport.settings());
		host.await(5, () -> host.has("s1", "stopped", ""));
		assertTrue(host.joined(), host.has("s1", "error", "Error, the version was not started."));
	}

	@Test
	public void refusesASecondHostApp() throws Exception {
		HostSupport host = new HostSupport();
		// Listening on the second package's status makes its refusal visible; the first stop ties
		// the service to this host before the second start.
		host.listen("com.example.second");
		host.send("stop", HostSupport.server("php1", "s1"), HostSupport.settings());
		DataSaveSettings second = HostSupport.settings();
		second.general_packagename = "com.example.second";
		host.send("start", HostSupport.server("php1", "s2"), second);
		host.await(5, () -> host.has("s2", "stopped", ""));
		assertTrue(host.joined(), host.has("s2", "error", "Error, the servers package has already been started by another servers app, please close all server apps."));
		assertTrue(host.service.runners.isEmpty());
	}
}
