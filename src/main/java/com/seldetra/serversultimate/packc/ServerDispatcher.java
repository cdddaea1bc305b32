/*
 * Wraps one configured server entry and routes start, restart, stop and status calls to the single
 * server object its type string selects. The constructor fills at most one field. Each of the five
 * single-server types gets its matching server class, and all six combined types get a
 * ServerManager that runs several parts together. Every public method repeats the same chain of
 * exact equals checks on servers.general_servertype, so the type must stay unchanged after
 * construction. A type outside the list leaves every server field null, and then every method
 * returns false.
 */
package com.seldetra.serversultimate.packc;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

public class ServerDispatcher {
    public CaddyServer caddyServer;
    public LighttpdServer lighttpdServer;
    public NginxServer nginxServer;
    public PhpServer phpServer;
    public MySqlServer mysqlServer;
	public ServerManager combiServer;
	
	public Context context;
    /**
     * Holds the type string that every method reads again. The server fields are only set in the
     * constructor, so changing the type afterwards would route calls to a field that was never
     * built.
     */
    public DataSaveServers servers;
    public DataSaveSettings settings;
	/**
	 * Passed unchanged to whichever server object is built; this class never reads it.
	 */
	public ArrayList<DataSaveServersMini> serverList; 
	
    public ServerDispatcher(Context l_context, DataSaveSettings l_settings, DataSaveServers l_servers, ArrayList<DataSaveServersMini> l_serverList) {
        context = l_context;
		servers = l_servers;
		settings = l_settings;
		serverList = l_serverList;
		
		// Matching uses exact equals, so a type string with different case or any extra suffix
		// falls through every branch and builds nothing.
		if(servers.general_servertype.equals("caddy1")) {
        	caddyServer = new CaddyServer(context, settings, servers, serverList);
        } else if(servers.general_servertype.equals("lighttpd1")) {
        	lighttpdServer = new LighttpdServer(context, settings, servers, serverList);
        } else if(servers.general_servertype.equals("mysql1")) {
        	mysqlServer = new MySqlServer(context, settings, servers, serverList);
        } else if(servers.general_servertype.equals("nginx1")) {
        	nginxServer = new NginxServer(context, settings, servers, serverList);
        } else if(servers.general_servertype.equals("php1")) {
			phpServer = new PhpServer(context, settings, servers, serverList);
		} else if(servers.general_servertype.equals("caddyphp1")) {
			// All six combined types build the same ServerManager class. That class picks its
			// parts from substrings of the type string itself.
			combiServer = new ServerManager(context, settings, servers, serverList);
		} else if(servers.general_servertype.equals("caddyphpmysql1")) {
			combiServer = new ServerManager(context, settings, servers, serverList);
		} else if(servers.general_servertype.equals("lighttpdphp1")) {
			combiServer = new ServerManager(context, settings, servers, serverList);
		} else if(servers.general_servertype.equals("lighttpdphpmysql1")) {
			combiServer = new ServerManager(context, settings, servers, serverList);
		} else if(servers.general_servertype.equals("nginxphp1")) {
			combiServer = new ServerManager(context, settings, servers, serverList);
		} else if(servers.general_servertype.equals("nginxphpmysql1")) {
			combiServer = new ServerManager(context, settings, servers, serverList);
        }
    }
	
    /**
     * Mirrors the constructor's chain, so the call always lands on the one object the constructor
     * built for this type.
     */
    public boolean isRunning() {
		if(servers.general_servertype.equals("caddy1")) {
        	return caddyServer.isRunning();
        } else if(servers.general_servertype.equals("lighttpd1")) {
        	return lighttpdServer.isRunning();
        } else if(servers.general_servertype.equals("mysql1")) {
        	return mysqlServer.isRunning();
        } else if(servers.general_servertype.equals("nginx1")) {
        	return nginxServer.isRunning();
        } else if(servers.general_servertype.equals("php1")) {
			return phpServer.isRunning();
		} else if(servers.general_servertype.equals("caddyphp1")) {
			return combiServer.isRunning();
		} else if(servers.general_servertype.equals("caddyphpmysql1")) {
			return combiServer.isRunning();
		} else if(servers.general_servertype.equals("lighttpdphp1")) {
			return combiServer.isRunning();
		} else if(servers.general_servertype.equals("lighttpdphpmysql1")) {
			return combiServer.isRunning();
		} else if(servers.general_servertype.equals("nginxphp1")) {
			return combiServer.isRunning();
		} else if(servers.general_servertype.equals("nginxphpmysql1")) {
			return combiServer.isRunning();
        }
        // Reached only for a type that the constructor also skipped.
        return false;
    }

    public boolean restart() {
        if(servers.general_servertype.equals("caddy1")) {
        	return caddyServer.restart();
        } else if(servers.general_servertype.equals("lighttpd1")) {
        	return lighttpdServer.restart();
        } else if(servers.general_servertype.equals("mysql1")) {
        	return mysqlServer.restart();
        } else if(servers.general_servertype.equals("nginx1")) {
        	return nginxServer.restart();
        } else if(servers.general_servertype.equals("php1")) {
			return phpServer.restart();
		} else if(servers.general_servertype.equals("caddyphp1")) {
			return combiServer.restart();
		} else if(servers.general_servertype.equals("caddyphpmysql1")) {
			return combiServer.restart();
		} else if(servers.general_servertype.equals("lighttpdphp1")) {
			return combiServer.restart();
		} else if(servers.general_servertype.equals("lighttpdphpmysql1")) {
			return combiServer.restart();
		} else if(servers.general_servertype.equals("nginxphp1")) {
			return combiServer.restart();
		} else if(servers.general_servertype.equals("nginxphpmysql1")) {
			return combiServer.restart();
        }
        return false;
    }

    /**
     * Each single-server class is started through its own differently named method, and this chain
     * pairs each type with that call. The combined types all call start on the ServerManager.
     */
    public boolean start() {
        if(servers.general_servertype.equals("caddy1")) {
        	return caddyServer.start2();
        } else if(servers.general_servertype.equals("lighttpd1")) {
        	return lighttpdServer.start3();
        } else if(servers.general_servertype.equals("mysql1")) {
        	return mysqlServer.start4();
        } else if(servers.general_servertype.equals("nginx1")) {
        	return nginxServer.start5();
        } else if(servers.general_servertype.equals("php1")) {
			return phpServer.start6();
		} else if(servers.general_servertype.equals("caddyphp1")) {
			return combiServer.start();
		} else if(servers.general_servertype.equals("caddyphpmysql1")) {
			return combiServer.start();
		} else if(servers.general_servertype.equals("lighttpdphp1")) {
			return combiServer.start();
		} else if(servers.general_servertype.equals("lighttpdphpmysql1")) {
			return combiServer.start();
		} else if(servers.general_servertype.equals("nginxphp1")) {
			return combiServer.start();
		} else if(servers.general_servertype.equals("nginxphpmysql1")) {
			return combiServer.start();
        }
        return false;
    }

    /**
     * kill maps to stop on the chosen object and returns whatever that stop reports, or false for
     * an unlisted type.
     */
    public boolean kill() {
        if(servers.general_servertype.equals("caddy1")) {
        	return caddyServer.stop();
        } else if(servers.general_servertype.equals("lighttpd1")) {
        	return lighttpdServer.stop();
        } else if(servers.general_servertype.equals("mysql1")) {
        	return mysqlServer.stop();
        } else if(servers.general_servertype.equals("nginx1")) {
        	return nginxServer.stop();
        } else if(servers.general_servertype.equals("php1")) {
			return phpServer.stop();
		} else if(servers.general_servertype.equals("caddyphp1")) {
			return combiServer.stop();
		} else if(servers.general_servertype.equals("caddyphpmysql1")) {
			return combiServer.stop();
		} else if(servers.general_servertype.equals("lighttpdphp1")) {
			return combiServer.stop();
		} else if(servers.general_servertype.equals("lighttpdphpmysql1")) {
			return combiServer.stop();
		} else if(servers.general_servertype.equals("nginxphp1")) {
			return combiServer.stop();
		} else if(servers.general_servertype.equals("nginxphpmysql1")) {
			return combiServer.stop();
        }
        return false;
    }
	
}
