/*
 * Builds the short server-list entry of a full server record, so a server can find itself among
 * the entries it compares when a lookup selects "server_this".
 */
package com.seldetra.serversultimate.packc;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;

/**
 * The server-list entry of a server, for the lookups that select "server_this".
 */
public class PhpServerResolver {

	/**
	 * Copies the sixteen fields of the short entry one by one into a new object, so reassigning a
	 * field of s later does not change m.
	 */
	public static DataSaveServersMini toMini(DataSaveServers s) {
		DataSaveServersMini m = new DataSaveServersMini();
		m.general_uniqueid = s.general_uniqueid;
		m.general_uniqueid_short = s.general_uniqueid_short;
		m.general_servertype = s.general_servertype;
		m.general_ports_portforwarding = s.general_ports_portforwarding;
		m.general_port1 = s.general_port1;
		m.general_port2 = s.general_port2;
		m.general_port3 = s.general_port3;
		m.general_port1_portforwarding = s.general_port1_portforwarding;
		m.general_port2_portforwarding = s.general_port2_portforwarding;
		m.general_port3_portforwarding = s.general_port3_portforwarding;
		m.statistics_created = s.statistics_created;
		m.statistics_edited = s.statistics_edited;
		m.statistics_startedlast = s.statistics_startedlast;
		m._php_mysql_type = s._php_mysql_type;
		m._php_mysql_server = s._php_mysql_server;
		m._php_mysql_custom_socketpath = s._php_mysql_custom_socketpath;
		return m;
	}
	/**
	 * Each call builds a fresh entry, so callers can change the result without touching other
	 * results.
	 */
	public static DataSaveServersMini resolve(DataSaveServers s) {
		return toMini(s);
	}
}
