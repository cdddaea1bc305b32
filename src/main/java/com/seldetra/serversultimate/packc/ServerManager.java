/*
 * Runs several servers as one unit for a combined type string. The constructor builds one server
 * object for each part whose name occurs as a substring of servers.general_servertype. start
 * launches a background thread that starts the parts in a fixed order, waiting for each part's
 * listening flag before starting the next. stop clears the shared running flag and stops every
 * part. A broadcast receiver is registered in start and removed in stop, and it calls stop when a
 * "stopped" status arrives for this entry's unique id.
 */
package com.seldetra.serversultimate.packc;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

//ServerManager - runs the servers of a combined server type together
public class ServerManager  {
    /**
     * Tag handed to ServerLogger for this manager's messages.
     */
    String tag = "ClassThreadCombi1";
    public Context context;
    Thread thread;
    /**
     * Read by the caller's thread, the start thread and the receiver. Clearing it ends every wait
     * loop and the keep-alive loop within one 500 ms sleep.
     */
    public boolean running = false;

	public DataSaveServers servers;
	public DataSaveSettings settings;
	public ArrayList<DataSaveServersMini> serverList; 
	public ServerLogger logger;

    CaddyServer caddyServer;
    LighttpdServer lighttpdServer;
    NginxServer nginxServer;
	PhpServer phpServer;
    MySqlServer mysqlServer;

    public ServerManager(Context l_context, DataSaveSettings l_settings, DataSaveServers l_servers, ArrayList<DataSaveServersMini> l_serverList) {
        context = l_context;
		servers = l_servers;
		settings = l_settings;
		serverList = l_serverList;
		
		logger = new ServerLogger(context, settings, servers, tag);
		// The instance is not kept; only the work its constructor does matters here.
		new ConfigHelper(context, settings, servers, logger);
		
		// Substring tests let one type build several parts. For example, "caddyphpmysql1" contains
		// three part names, so three objects are built, and stop later checks the same substrings.
		if(servers.general_servertype.contains("caddy")) caddyServer = new CaddyServer(context, settings, servers, serverList);
        if(servers.general_servertype.contains("lighttpd")) lighttpdServer = new LighttpdServer(context, settings, servers, serverList);
        if(servers.general_servertype.contains("nginx")) nginxServer = new NginxServer(context, settings, servers, serverList);
		if(servers.general_servertype.contains("php")) phpServer = new PhpServer(context, settings, servers, serverList);
        if(servers.general_servertype.contains("mysql")) mysqlServer = new MySqlServer(context, settings, servers, serverList);
    }

    public boolean isRunning() {
        return running;
    }
    public boolean restart() {
		logger.sendStatus("Restarting server","restarting");
		// The logger's restarting flag stays set for the whole stop-and-start span and is cleared
		// only after start returns.
		logger.restarting = true;
        if(running) {
            stop();
			// Leaves 200 ms between stopping the parts and starting them again.
			try {	Thread.sleep(200);	} catch(Exception e) { }
        }
        start();
		logger.restarting = false;
		logger.sendStatus("Server restarted","restarted");
        return true;
    }

    public boolean start() {
		logger.sendStatus("Starting server","starting");
        // Set before the thread is created, so its wait loops see true from their first check.
        running = true;
		// Listens on the package name plus ".status"; a failure to register is ignored.
		try {	context.registerReceiver(statusReceiver, new IntentFilter(settings.general_packagename + ".status"));	} catch(Exception e) { }
        thread = new Thread(new Runnable() {
            @Override
            @SuppressLint({ "InlinedApi", "NewApi" })
			public void run() {
                try {
                	if(servers.general_servertype.contains("caddy")) {
                		caddyServer.start2();
                		// The next part starts only after this one reports listening. The flag is
                		// polled every 500 ms with no time limit, so a part that never listens
                		// holds the thread until stop clears running.
                		while(running && !caddyServer.listening) {
                			try {	Thread.sleep(500);	} catch(InterruptedException e) { }
                		}
                	}
                	// Checked after each wait, so a stop that happens during a wait skips all
                	// remaining parts.
                	if(!running) return;
                	
                	if(servers.general_servertype.contains("lighttpd")) {
                		lighttpdServer.start3();
                		while(running && !lighttpdServer.listening) {
                			try {	Thread.sleep(500);	} catch(InterruptedException e) { }
                		}
                	}
                	if(!running) return;
                	
                	if(servers.general_servertype.contains("nginx")) {
                		nginxServer.start5();
						while(running && !nginxServer.listening) {
                			try {	Thread.sleep(500);	} catch(InterruptedException e) { }
                		}
					}
					if(!running) return;
					
                	if(servers.general_servertype.contains("php")) {
                		phpServer.start6();
                		while(running && !phpServer.listening) {
                			try {	Thread.sleep(500);	} catch(InterruptedException e) { }
                		}
                	}
                	if(!running) return;
                	
                	if(servers.general_servertype.contains("mysql")) {
                		mysqlServer.start4();
                		while(running && !mysqlServer.listening) {
                			try {	Thread.sleep(500);	} catch(InterruptedException e) { }
                		}
                	}
                	if(!running) return;
					
					//report running
                	logger.sendStatus("Running.", (Object) null);
					
                	//prevent the thread from exiting
                    while(running) {
            			try {	Thread.sleep(500);	} catch(InterruptedException e) { }
                    }
                } catch(Exception e) {
                	// Any exception while starting stops all parts and reports the exception's
                	// message as an error.
                	stopAndReport("Error: " + e.getMessage(),"");
                }
            }
        });
        thread.start();

		// Sent as soon as the thread is launched, before any part listens; the thread sends
		// "Running." later.
		logger.sendStatus("Server started","started");
        return true;
    }

    public boolean stop() {
		logger.sendStatus("Stopping server","stopping");
        running = false;

        if(servers.general_servertype.contains("caddy")) caddyServer.stop();
        if(servers.general_servertype.contains("lighttpd")) lighttpdServer.stop();
        if(servers.general_servertype.contains("nginx")) nginxServer.stop();
		if(servers.general_servertype.contains("php")) phpServer.stop();
        if(servers.general_servertype.contains("mysql")) mysqlServer.stop();
		
		// Relies on an earlier start having registered statusReceiver.
		context.unregisterReceiver(statusReceiver);
		
		logger.sendStatus("Server stopped","stopped");
        return true;
    }
	
	//stop with error/status
    public void stopAndReport(String type, String data) {
        stop();
		logger.reportError(type, data);
	}

	//status receiver - only acts while running is true
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context l_context, Intent data) {
            String data_type = data.getStringExtra("data_type");
			
			// Acts only while running, and only for a "stopped" status carrying this entry's
			// general_uniqueid; statuses for other entries are ignored.
			if(data_type.equals("stopped") && running) {
				String server_uniqueid = data.getStringExtra("server_uniqueid");
				
				if( servers.general_uniqueid.equals(server_uniqueid) )
					stop();
			}
			
        }
    };
}
