package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * One entry of the host app's server list ("_DataSaveServersMini_Array"): enough to find the PHP
 * and MySQL servers that another server links to, and their ports.
 */
public class DataSaveServersMini implements Serializable {
	private static final long serialVersionUID = 1L;

	public String general_uniqueid;
	public String general_uniqueid_short;
	public String general_servertype;
	public boolean general_ports_portforwarding;
	public int general_port1;
	public int general_port2;
	public int general_port3;
	public int general_port1_portforwarding;
	public int general_port2_portforwarding;
	public int general_port3_portforwarding;
	public long statistics_created;
	public long statistics_edited;
	public long statistics_startedlast;
	public String _php_mysql_type;
	public String _php_mysql_server;
	public String _php_mysql_custom_socketpath;
}
