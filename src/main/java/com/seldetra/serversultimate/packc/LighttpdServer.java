/*
 * Prepares, starts, watches and stops one Lighttpd web server process for a saved server entry,
 * placing its files under the app's data directory. The constructor derives every path from the
 * Android context and the entry's short unique id, and fills in PHP and MySQL choices that are
 * still null. start3 runs the preparation on a background thread: it extracts the bundled data,
 * writes the config from a template through buildConfig, launches the binary through runCommands
 * and then idles until the running flag drops. stop clears that flag and kills the process using
 * the command that findProcessPid recorded. getPhpInfo and getMysqlInfo choose which PHP and MySQL
 * servers the config points at.
 */
package com.seldetra.serversultimate.packc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.seldetra.serversultimate.R;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * The running flag is shared between the caller's thread, which calls start3, stop and restart,
 * and the worker thread created by start3, which checks it between each preparation step.
 */
public class LighttpdServer {

	public ServerLogger serverLog;
	String threadName = "ClassThreadLighttpd";
	/**
	 * Set true by start3 before the worker thread exists and set false only by stop; the worker's
	 * many checks of it let a stop cut preparation short.
	 */
	public boolean running = false;
	/**
	 * Cleared at the start of start3 and set once the worker reaches its idle loop; nothing shown
	 * here reads it.
	 */
	boolean listening = false;

	
	
	public Context context;
    public DataSaveServers serverConfig;
	public DataSaveSettings settings;
	public ArrayList<DataSaveServersMini> servers;
    public ConfigHelper configHelper;
    
	/**
	 * Replaced on every start3; the previous thread is not joined, it ends on its own once it sees
	 * running as false.
	 */
	Thread serverThread;
	/**
	 * Both come from configHelper.getExecInfo at the start of the worker; execPathEscaped is put
	 * in front of the shell commands used for ps, grep and kill.
	 */
	String execFilename;
	String execPathEscaped = "";
	/**
	 * Every directory field below ends with a separator, so callers append file names directly,
	 * for example serverDir + "log/lighttpd.log".
	 */
	String filesRoot = "";
	String lighttpdRoot = "";
	String lighttpdBaseDir = "";
	String lighttpdHomeDir = "";
	String serversDir = "";
	String serverDir = "";
	String phpRoot = "";
	String phpBaseDir = "";
	String phpServersDir = "";
	String phpServerDir = "";
	String mysqlRoot = "";
	String mysqlServersDir = "";
	String mysqlServerDir = "";
	/**
	 * Taken from the saved entry, but start3 also forces it true when port forwarding uses a
	 * nonzero forwarded port.
	 */
	boolean runAsRoot = false;
	/**
	 * Chosen again in start3 from the device ABI; stop and findProcessPid also use this name when
	 * building their commands.
	 */
	String lighttpdBinary = "lighttpd-arm";
	String phpBinary = "php-arm";
	

	/**
	 * Empty until findProcessPid succeeds or fails; it then holds either a kill of one PID or a
	 * killall of the binary name, which stop runs.
	 */
	String killCommand = "";
    /**
     * The PID chosen by findProcessPid, kept as text for logging.
     */
    String pid = "";
    String configFile = "";
    /**
     * Empty for the plain "lighttpd1" type and "Lighttpd - " for combined types, so log lines can
     * show which part of a combined server spoke.
     */
    String logPrefix = "";
    /**
     * Created only when extensive error logging is on; stop ends it.
     */
    FileTailer errorLogTailer = null;
    

	/**
	 * Only fields and defaults are set here; no files are touched until start3 runs.
	 */
	public LighttpdServer(Context context, DataSaveSettings settings, DataSaveServers configServer, ArrayList<DataSaveServersMini> servers) {
		this.context = context;
		this.serverConfig = configServer;
		this.settings = settings;
		this.servers = servers;
		serverLog = new ServerLogger(this.context, this.settings, this.serverConfig, threadName);
		configHelper = new ConfigHelper(this.context, this.settings, this.serverConfig, serverLog);
		// Copied once here; start3 may raise it later, but nothing resets it when a start does not
		// force root.
		runAsRoot = (serverConfig._lighttpd_useroot);
        // getFilesDir().getParent() is the app's private data directory, so the roots for
        // lighttpd, php and mysql sit next to each other, for example
        // <data>/lighttpd/servers/<shortid>/.
        filesRoot = this.context.getFilesDir().getParent() + File.separator;
        lighttpdRoot = this.context.getFilesDir().getParent() + File.separator + "lighttpd" + File.separator;
        lighttpdHomeDir = lighttpdRoot;
		lighttpdBaseDir = lighttpdRoot + "base" + File.separator;		
		serversDir = lighttpdRoot + "servers" + File.separator;
		serverDir = serversDir + serverConfig.general_uniqueid_short + File.separator;
		phpRoot = this.context.getFilesDir().getParent() + File.separator + "php" + File.separator;
        phpBaseDir = phpRoot + "base" + File.separator;
        phpServersDir = phpRoot + "servers" + File.separator;
        phpServerDir = phpServersDir + serverConfig.general_uniqueid_short + File.separator;
        mysqlRoot = this.context.getFilesDir().getParent() + File.separator + "mysql" + File.separator;
        String mysqlBaseDir = mysqlRoot + "base" + File.separator;
        mysqlServersDir = mysqlRoot + "servers" + File.separator;
        mysqlServerDir = mysqlServersDir + serverConfig.general_uniqueid_short + File.separator;
        // Combined types get PHP defaults based on the type name when none are saved yet:
        // "lighttpdphp1" points at itself for PHP with MySQL off, "lighttpdphpmysql1" points at
        // itself for both, and any other combined type turns both off.
        if(!serverConfig.general_servertype.equals("lighttpd1")) {
        	logPrefix = "Lighttpd - ";
        	if(serverConfig._lighttpd_php_type==null) {
        		if(serverConfig.general_servertype.equals("lighttpdphp1")) {
        			serverConfig._lighttpd_php_type = "php_server_selected";
        			serverConfig._lighttpd_php_server = "server_this";
                    serverConfig._php_mysql_type = "disabled";
        		} else if(serverConfig.general_servertype.equals("lighttpdphpmysql1")) {
        			serverConfig._lighttpd_php_type = "php_server_selected";
        			serverConfig._lighttpd_php_server = "server_this";
        			serverConfig._php_mysql_type = "mysql_server_selected";
        			serverConfig._php_mysql_server = "server_this";
        		} else {
        			serverConfig._lighttpd_php_type = "disabled";
        			serverConfig._php_mysql_type = "disabled";
        		}
        	}
        } else {
        	// A plain Lighttpd server only fills nulls with "disabled", so later equals checks on
        	// these strings do not meet null.
        	if(serverConfig._lighttpd_php_type==null)
        		serverConfig._lighttpd_php_type = "disabled";
        	if(serverConfig._php_mysql_type==null)
        		serverConfig._php_mysql_type = "disabled";
        }
	}
	
	/**
	 * Result of getPhpInfo; the defaults stand when no PHP server is found, and enabled tells
	 * whether one was.
	 */
	static class PhpInfo {
		public boolean enabled = false;
		public String host = "127.0.0.1";
		public int port = 9009;
		public String cgiPath = "";
		public String tempPath = "";
		public String phpIniPath = "";
		public MysqlInfo mysql = new MysqlInfo();
	}
	/**
	 * Result of getMysqlInfo; a port of 3306 also decides, in buildConfig and start3, whether the
	 * shared phpMyAdmin copy or a per-server copy is used.
	 */
	static class MysqlInfo {
		public boolean enabled = false;
        public String host = "127.0.0.1";
		public int port = 3306;
	}
    
    
    
    /**
     * Stops first, so the logged message reports a state that has already been left.
     */
    public void stopAndLog(String msg, String type) {
    	stop();
        serverLog.logOutput(logPrefix + msg, type);
    }
    /**
     * Called for each line of the followed error log; the whole body is wrapped so that a bad line
     * cannot throw into the tailer.
     */
    public void handleOutputLine(final String msg, String type) {
        try{
	        if(msg==null || msg.trim().equals("")) {
	        	
	        } else {
	            // Blank or null lines fall through the empty branch and are dropped.
	            String message = msg.trim();
	            // strip local paths from the output
	            message = message.contains(serverDir) ? message.replaceAll(serverDir, "") : message;
	            message = message.contains(serversDir) ? message.replaceAll(serversDir, "") : message;
	            message = message.contains(lighttpdBaseDir) ? message.replaceAll(lighttpdBaseDir, "") : message;
	            message = message.contains(lighttpdRoot) ? message.replaceAll(lighttpdRoot, "") : message;
	            message = message.contains(filesRoot) ? message.replaceAll(filesRoot, "") : message;
	            // Only the text after the first ": " is kept, dropping a leading prefix: "a: b: c"
	            // becomes "b: c".
	            if(message.contains(": ")) {
		            String[] parts = message.split(": ", 2);
		            if(parts.length>1)
		            	message = "" + parts[1];
	            }
	    		// Lines that arrive after a stop are logged as errors; while running, only a line
	    		// containing "server started" goes to the normal log, and any other line is logged
	    		// as an error.
	    		if(!running) {
	    			serverLog.logError(logPrefix + message, null);
	    			return;
	    		} else if(message.contains("server started")) {
	    			serverLog.log(logPrefix + message, (Object)null);
	    			return;
	    		}
	            serverLog.logError(logPrefix + message, null);
	        }
        }catch(Exception ex){
        }catch(Error ex){}
    }
    
    
	
    public boolean isRunning(){
        return running;
    }
    
    
    
    /**
     * Loosens the file's mode before writing so an older copy with mode 644 can be overwritten,
     * then sets 644 again; the returned path is what start3 passes to lighttpd with -f.
     */
    public String writeConfigFile() throws Exception{
		String config = buildConfig();
		FileUtil.chmod(serverDir + "lighttpdconf.conf", "777");
		FileUtil.write(serverDir + "lighttpdconf.conf", config);
		FileUtil.chmod(serverDir + "lighttpdconf.conf", "644");
		return serverDir + "lighttpdconf.conf";
	}
    /**
     * Unlike writeConfigFile, the generated custom file is left with mode 777, and an existing
     * file is returned without checking its contents.
     */
    public String getCustomConfigFile() throws Exception{
    	// an existing custom config file is used as is, otherwise it is created from the template
    	if(new File(serverConfig._lighttpd_customlocationconfig_data).exists())
    		return serverConfig._lighttpd_customlocationconfig_data;
    	String config = buildConfig();
    	FileUtil.write(serverConfig._lighttpd_customlocationconfig_data, config);
    	FileUtil.chmod(serverConfig._lighttpd_customlocationconfig_data, "777");
		return serverConfig._lighttpd_customlocationconfig_data;
	}
    
    /**
     * Fills the placeholders of the template under base/conforig; the result is returned and not
     * written here. Each replace covers all matches of a placeholder, and any placeholder the
     * template lacks is just skipped.
     */
    public String buildConfig() throws Exception {
        serverLog.log(logPrefix + "Creating Lighttpd configuration file.", (Object)null);
        // The template is extracted by start3 as part of the base data, so this call relies on
        // that step having run.
        String tempString0 = FileUtil.read(lighttpdBaseDir + "conforig/lighttpdconf.conf");
        String tempString1 = tempString0.replace("%lighttpdlocationroot%", serverConfig._lighttpd_documentroot);
        tempString1 = tempString1.replace("%lighttpdtag%", serverConfig._lighttpd_servertag);
        // The same choice of error log path is made again in start3, which clears that file; both
        // must stay in step.
        if(serverConfig._lighttpd_customlocationlogfile_error_enable)
        	tempString1 = tempString1.replace("%lighttpdlocationlogerror%", serverConfig._lighttpd_customlocationlogfile_error_data);
        else
	        tempString1 = tempString1.replace("%lighttpdlocationlogerror%", serverDir + "log/lighttpd.log");
        if(serverConfig._lighttpd_dirlisting_enable)
        	tempString1 = tempString1.replace("%lighttpddirlisting%", "enable");
        else
        	tempString1 = tempString1.replace("%lighttpddirlisting%", "disable");
        // The forwarded port wins only when forwarding is on and that port is nonzero; for example
        // forwarding on with port 0 falls back to general_port1.
        if(serverConfig.general_ports_portforwarding && serverConfig.general_port1_portforwarding!=0)
        	tempString1 = tempString1.replace("%lighttpdport%", serverConfig.general_port1_portforwarding + "");
        else
        	tempString1 = tempString1.replace("%lighttpdport%", serverConfig.general_port1 + "");
        // With PHP off the whole block between the two markers is cut out, leaving the text before
        // the start marker and the text after the end marker:
        // "A%startphpenabled%B%endphpenabled%C" becomes "AC".
        if(serverConfig._lighttpd_php_type.equals("disabled")) {
    		String[] tempString0split = tempString1.split("%startphpenabled%");
    		String[] tempString1split = tempString1.split("%endphpenabled%");
    		if(tempString0split.length>0 && tempString1split.length>0)
    			tempString1 = tempString0split[0] + tempString1split[1];
    		tempString1 = tempString1.replace("%startphpenabled%", "");
    		tempString1 = tempString1.replace("%endphpenabled%", "");
    		tempString1 = tempString1.replace("%replacealias%", "");
    		tempString1 = tempString1.replace("%phplocationcgi%", "");
    		tempString1 = tempString1.replace("%phplocationtemp%", "");
    		tempString1 = tempString1.replace("%phplocationphpini%", "");
        } else {
        	PhpInfo php = getPhpInfo();
        	if(!php.enabled)
        		serverLog.logError(logPrefix + "No PHP CGI server found, please check your settings.", "");
    		tempString1 = tempString1.replace("%startphpenabled%", "");
    		tempString1 = tempString1.replace("%endphpenabled%", "");
    		String tempRep = "";
            // The phpMyAdmin alias follows the same rule as start3: a MySQL port of 3306 uses the
            // shared copy under filesRoot, any other port the copy under this server's packages
            // directory, whose config names that port.
            if(serverConfig._lighttpd_phpmyadmin_enable) {
            	if(php.mysql.port==3306) {
            		tempRep += "alias.url += (\"/phpmyadmin\" => \"" + filesRoot + "phpmyadmin/\")\n";
            	} else {
            		tempRep += "alias.url += (\"/phpmyadmin\" => \"" + serverDir + "packages/phpmyadmin/\")\n";
            	}
			}
            if(serverConfig._lighttpd_phpsysinfo_enable)
            	tempRep += "alias.url += (\"/phpsysinfo\" => \"" + filesRoot + "phpsysinfo/\")\n";
            if(serverConfig._lighttpd_phpfilemanager_enable)
            	tempRep += "alias.url += (\"/phpfilemanager\" => \"" + filesRoot + "phpfilemanager/\")\n";
            if(serverConfig._lighttpd_novncwebclient_enable)
            	tempRep += "alias.url += (\"/novncwebclient\" => \"" + filesRoot + "novncwebclient/\")\n";
            // Each enabled tool adds one alias line; when none is enabled the placeholder becomes
            // an empty string.
            tempString1 = tempString1.replace("%replacealias%", tempRep);
    		tempString1 = tempString1.replace("%phphost%", php.host);
    		tempString1 = tempString1.replace("%phpport%", php.port + "");
    		tempString1 = tempString1.replace("%phplocationcgi%", php.cgiPath);
    		tempString1 = tempString1.replace("%phplocationtemp%", php.tempPath);
    		tempString1 = tempString1.replace("%phplocationphpini%", php.phpIniPath);
        }
        tempString1 = tempString1.replace("%lighttpdlocationtemp%", serverDir + "tmp/");
        tempString1 = tempString1.replace("%lighttpdbacklog%", serverConfig.general_backlog + "");
		// With "all" no server.bind line is emitted; any other value asks configHelper for an
		// address and writes it quoted.
		if(!serverConfig.general_bindtointerface.equals("all"))
			tempString1 = tempString1.replace("%lighttpdbindaddress%", "server.bind = \"" + configHelper.getBindAddress() + "\"");
		else
			tempString1 = tempString1.replace("%lighttpdbindaddress%", "");
        return tempString1;
    }	
	
	
	

	/**
	 * The restarting flag on the logger stays set only while stop and start3 run; start3 returns
	 * as soon as its thread is launched, so "Server restarted" is logged before preparation ends.
	 */
	public boolean restart(){
        serverLog.log(logPrefix + "Restarting server", "restarting");
		serverLog.restarting = true;
		// The 200 ms pause only follows a real stop, giving the kill command time to act before a
		// new process binds the same port.
		if(running) {
		    stop();
	        try {
	        	Thread.sleep(200);
	        } catch (Exception e) {
	        }
		}
		start3();
		serverLog.restarting = false;
	    serverLog.log(logPrefix + "Server restarted", "restarted");
		return true;
	}
	
	

	
	/**
	 * Returns true at once; failures during preparation are reported only through the log and by
	 * the worker calling stop.
	 */
	public boolean start3(){
		serverLog.log(logPrefix + "Starting server", "starting");
		// Set before the thread starts, so the worker's first check passes, and a stop that
		// arrives in between is still seen at the next check.
		running = true;
		listening = false;
		serverThread = new Thread(new Runnable() {
            
            @SuppressLint("NewApi")
			@Override
            public void run() {
                try{
                	serverLog.log(logPrefix + "Preparing.", (Object)null);
                	// Must run before any shell command, because stop and findProcessPid put
                	// execPathEscaped in front of their commands.
                	DataOther funcreply0 = configHelper.getExecInfo();
                	execFilename = funcreply0._exec_filename;
                	execPathEscaped = funcreply0._exec_path_escaped_inclspace;
                    // Each "if(!running) return" below gives a stop a place to end the worker
                    // between steps without launching lighttpd.
                    if(!running) return;

                    //delete old data from base if it's there
                    if(new File(lighttpdHomeDir + "conforig/").exists()) {
                        // Files found directly under the lighttpd root are removed, because the
                        // base data is extracted under base/ and the server data under servers/.
                        serverLog.log(logPrefix + "Deleting old data.", (Object)null);
                        FileUtil.delete(new File(lighttpdHomeDir + "log/"));
                        FileUtil.delete(new File(lighttpdHomeDir + "tmp/"));
                        FileUtil.delete(new File(lighttpdHomeDir + "conforig/"));
                        FileUtil.delete(new File(lighttpdHomeDir + "lighttpd-arm"));
                        FileUtil.delete(new File(lighttpdHomeDir + "lighttpd-x86"));
                        FileUtil.delete(new File(lighttpdHomeDir + "readme.txt"));
                    }
                    
                    //Generic environment
                	if(!running) return;
                	// A missing binary for either ABI or a missing version marker file causes the
                	// base zip to be extracted again; the marker is created last, so an extraction
                	// that fails part way is retried on the next start.
                	if(!new File(lighttpdBaseDir + "lighttpd-arm").exists() || !new File(lighttpdBaseDir + "lighttpd-x86").exists() || !new File(lighttpdBaseDir + DataStatic._version_lighttpd_base).exists()) {
                        serverLog.log(logPrefix + "Creating general environment.", (Object)null);
                        new File(lighttpdBaseDir).mkdirs();
                        // The raw resource is first copied to a zip file and then unpacked into
                        // the lighttpd root; the zip is deleted afterwards.
                        AssetCopier.extractRaw(context, R.raw.datalighttpd1, lighttpdRoot + "datalighttpd1.zip");
                        AssetCopier.unzip(lighttpdRoot, "datalighttpd1.zip");
                        FileUtil.chmod(lighttpdBaseDir + "lighttpd-arm", "777");
                        FileUtil.chmod(lighttpdBaseDir + "lighttpd-x86", "777");
                        FileUtil.chmod(lighttpdBaseDir + "conforig/lighttpdconf.conf", "777");
                        new File(lighttpdRoot + "datalighttpd1.zip").delete();
                        // The marker's file name is the version constant itself, so a new constant
                        // value makes its file missing and forces a fresh extraction.
                        new File(lighttpdBaseDir + DataStatic._version_lighttpd_base).createNewFile();
                	}
                	
                	//Environment for server
                	if(!running) return;
                	// Per-server data is extracted the same way, keyed by its own version marker,
                	// and log/ and tmp/ are given mode 777.
                	if(!new File(serverDir).exists() || !new File(serverDir + DataStatic._version_lighttpd_data).exists()) {
	                    serverLog.log(logPrefix + "Creating server environment.", (Object)null);
	                    new File(serverDir).mkdirs();
	                    AssetCopier.extractRaw(context, R.raw.datalighttpd2, serverDir + "datalighttpd2.zip");
	                    AssetCopier.unzip(serverDir, "datalighttpd2.zip");
	                    FileUtil.chmod(serverDir + "log/", "777");
	                    FileUtil.chmod(serverDir + "tmp/", "777");
	                    new File(serverDir + "datalighttpd2.zip").delete();
	                    new File(serverDir + DataStatic._version_lighttpd_data).createNewFile();
                	}
                    
                    //handle phpmyadmin data
                	if(!running) return;
                    // phpMyAdmin files are needed only when PHP is on and the tool is enabled;
                    // missing PHP or MySQL servers are logged but do not stop the copy.
                    if(!serverConfig._lighttpd_php_type.equals("disabled") && serverConfig._lighttpd_phpmyadmin_enable) {
                    	PhpInfo php = getPhpInfo();
                    	if(!php.enabled)
                    		serverLog.logError(logPrefix + "No PHP CGI server found, please check your settings.", "");
                    	MysqlInfo mysql = php.mysql;
                    	if(!mysql.enabled)
                    		serverLog.logError(logPrefix + "No MySQL server connection found, please check your PHP settings.", "");
                        // Port 3306 uses one copy shared under filesRoot whose config names host
                        // localhost and drops the port line; it is written only when that copy is
                        // freshly extracted.
                        if(mysql.port==3306) {
	    					 if(!new File(filesRoot + "phpmyadmin/").exists() || !new File(filesRoot + "phpmyadmin/" + DataStatic._version_phpmyadmin).exists()) {
	                             serverLog.log(logPrefix + "Copying PHPMyAdmin data.", (Object)null);
	                             AssetCopier.extractRawTo(context, R.raw.dataphpmyadmin, "phpmyadmin", DataStatic._version_phpmyadmin);
	                             FileUtil.chmod(filesRoot + "phpmyadmin/", "777");
	                             FileUtil.chmod(filesRoot + "phpmyadmin/setup/", "777");
	                              String tempString1 = FileUtil.read(filesRoot + "phpmyadmin/config.inc.temp.php");
	                              if(tempString1!=null && !tempString1.trim().equals("")) {
	                            	  FileUtil.delete(new File(filesRoot + "phpmyadmin/config.inc.php"));
	  	                              tempString1 = tempString1.replace("%phpmyadminserverport%", "");
	  	                              tempString1 = tempString1.replace("%phpmyadminserverhost%", "$cfg['Servers'][$i]['host'] = 'localhost';");
	  	                              FileUtil.write(filesRoot + "phpmyadmin/config.inc.php", tempString1);
	                              }
	    					 }
                        } else {
		    				 // Any other port uses a copy under this server's packages directory;
		    				 // the extraction depends on the version marker, but config.inc.php is
		    				 // rebuilt from the template on every start, so a changed MySQL port
		    				 // takes effect.
		    				 if(!new File(serverDir + "packages/phpmyadmin/").exists() || !new File(serverDir + "packages/phpmyadmin/" + DataStatic._version_phpmyadmin).exists()) {
	 		                     serverLog.log(logPrefix + "Copying PHPMyAdmin data.", (Object)null);
	 		                     new File(serverDir + "packages/").mkdirs();
	 		                     AssetCopier.extractRaw(context, R.raw.dataphpmyadmin, serverDir + "packages/dataphpmyadmin.zip");
	 		                     AssetCopier.unzip(serverDir + "packages/", "dataphpmyadmin.zip");
	 		                     FileUtil.chmod(serverDir + "packages/phpmyadmin/", "777");
	 		                     FileUtil.chmod(serverDir + "packages/phpmyadmin/setup/", "777");
	 		                     new File(serverDir + "packages/dataphpmyadmin.zip").delete();
		    				 }
		                      // An empty or missing template leaves the current config.inc.php in
		                      // place.
		                      String tempString1 = FileUtil.read(serverDir + "packages/phpmyadmin/config.inc.temp.php");
		                      if(tempString1!=null && !tempString1.trim().equals("")) {
		                    	  FileUtil.delete(new File(serverDir + "packages/phpmyadmin/config.inc.php"));
		  	  	                  tempString1 = tempString1.replace("%phpmyadminserverport%", "$cfg['Servers'][$i]['port'] = '" + mysql.port + "';");
		  	  	                  tempString1 = tempString1.replace("%phpmyadminserverhost%", "$cfg['Servers'][$i]['host'] = '" + (mysql.host.equals("127.0.0.1") ? "localhost" : mysql.host) + "';");
		  	  	                  FileUtil.write(serverDir + "packages/phpmyadmin/config.inc.php", tempString1);
		                      }
	  		            }
                    }
                    
                    //handle phpsysinfo data
                	if(!running) return;
                    // The remaining tools follow the same pattern: extract to filesRoot only when
                    // the folder or its version marker file is missing, then open up modes.
                    if(!serverConfig._lighttpd_php_type.equals("disabled") && serverConfig._lighttpd_phpsysinfo_enable) {
                    	if(!new File(filesRoot + "phpsysinfo/").exists() || !new File(filesRoot + "phpsysinfo/" + DataStatic._version_phpsysinfo).exists()) {
                            serverLog.log(logPrefix + "Copying PHPSysInfo data.", (Object)null);
                            AssetCopier.extractRawTo(context, R.raw.dataphpsysinfo, "phpsysinfo", DataStatic._version_phpsysinfo);
                            FileUtil.chmod(filesRoot + "phpsysinfo/", "777");
                    	}
                    }
                    
                    //handle phpfilemanager data
                	if(!running) return;
                    if(!serverConfig._lighttpd_php_type.equals("disabled") && serverConfig._lighttpd_phpfilemanager_enable) {
                    	if(!new File(filesRoot + "phpfilemanager/").exists() || !new File(filesRoot + "phpfilemanager/" + DataStatic._version_phpfilemanager).exists()) {
                            serverLog.log(logPrefix + "Copying PHPFileManager data.", (Object)null);
                            AssetCopier.extractRawTo(context, R.raw.dataphpfilemanager, "phpfilemanager", DataStatic._version_phpfilemanager);
                            FileUtil.chmod(filesRoot + "phpfilemanager/", "777");
                            FileUtil.chmod(filesRoot + "phpfilemanager/index.php", "777");
                    	}
                    }
                    
                    //handle novncwebclient data
                    if(!serverConfig._lighttpd_php_type.equals("disabled") && serverConfig._lighttpd_novncwebclient_enable) {
                    	// The noVNC folder is re-extracted in the same way when its version marker
                    	// file is missing.
                    	if(!new File(filesRoot + "novncwebclient/").exists() || !new File(filesRoot + "novncwebclient/" + DataStatic._version_novncwebclient).exists()) {
                            serverLog.log(logPrefix + "Copying noVNC web client data.", (Object)null);
                            AssetCopier.extractRawTo(context, R.raw.datanovncwebclient, "novncwebclient", DataStatic._version_novncwebclient);
                            FileUtil.chmod(filesRoot + "novncwebclient/", "777");
                            FileUtil.chmod(filesRoot + "novncwebclient/index.html", "777");
                    	}
                    }
	                
                   //cleaning directory
                	if(!running) return;
                   // Removes folders under servers/ that belong to no Lighttpd entry in servers:
                   // found stays true when no entry with a "lighttpd" type has the folder's name
                   // as its short id, and then the folder is deleted. This server's own folder is
                   // skipped by name.
                   if(servers!=null) {
                	   File fft = new File(serversDir);
                	   for(File f : fft.listFiles()) {
                		   // Entries of other server types are ignored, so a folder named after a
                		   // non-Lighttpd entry is also deleted.
                		   if(!f.getName().equals(serverConfig.general_uniqueid_short)) {
	                		   boolean found = true;
	                		   for(DataSaveServersMini s : servers) {
	                			   if(!s.general_servertype.contains("lighttpd"))
	                				   continue;
	                			   if(f.getName().equals(s.general_uniqueid_short)) {
	                				   found = false;
	                				   break;
	                			   }
	                		   }
	                		   if(found)
	                			   FileUtil.delete(f);
                		   }
	                	}
                   }
                   
                   //clean all on server start
                	if(!running) return;
                   // Removes log, tmp and the generated config before they are recreated; the
                   // extra true argument is passed to FileUtil.delete as it stands.
                   if(serverConfig._lighttpd_cleanallduringstart) {
                       serverLog.log(logPrefix + "Cleaning all.", (Object)null);

                       FileUtil.delete(new File(serverDir + "log/"), true);
                       FileUtil.delete(new File(serverDir + "tmp/"), true);
                       FileUtil.delete(new File(serverDir + "lighttpdconf.conf"), true);

                   }


                   //DNS servers
                	if(!running) return;
                   serverLog.log(logPrefix + "Setting DNS data.", (Object)null);
                   try {
                       // The file "l" in the app data root holds nameserver lines and is shared by
                       // every server using that root.
                       File l = new File(filesRoot + "l");
                       // Custom DNS rewrites the file on each start with both configured
                       // addresses; otherwise a default pair is written only when the file does
                       // not exist, so an earlier custom file stays.
                       if(serverConfig._lighttpd_dnsgeneral_custom) {
                           //custom dns servers
                           l.delete();
                           FileWriter fwL = new FileWriter(l);
                           fwL.append("nameserver " + serverConfig._lighttpd_dnsgeneral_address1 + "\r\nnameserver " + serverConfig._lighttpd_dnsgeneral_address2);
                           fwL.flush();
                           fwL.close();
                       } else {
                           if(!l.exists()) {
                               //create default
                               FileWriter fwL = new FileWriter(l);
                               fwL.append("nameserver 8.8.8.8\r\nnameserver 8.8.4.4");
                               fwL.flush();
                               fwL.close();
                           }
                       }
                   } catch (Exception ex) {
                	   
                   }

                   
                   //clear error log on startup
                	if(!running) return;
                   // Same rule as in buildConfig, so the file cleared here is the one lighttpd
                   // writes to and the tailer later follows.
                   String logfileerror = "";
                   if(serverConfig._lighttpd_customlocationlogfile_error_enable)
                	   logfileerror = serverConfig._lighttpd_customlocationlogfile_error_data;
                   else
                	   logfileerror = serverDir + "log/lighttpd.log";
                    
                   try {
                       // Opening a PrintWriter on the path truncates the file, which clears last
                       // run's errors; failures are ignored and the start goes on.
                       PrintWriter writerError = new PrintWriter(logfileerror);
                       writerError.print("");
                       writerError.close();
                   } catch (Exception | Error ex) {  }
                   
                   
                   
                	if(!running) return;
                   // API levels below 21 only offer Build.CPU_ABI; from 21 the first entry of
                   // SUPPORTED_ABIS is the preferred ABI. Any ABI containing "x86", such as
                   // "x86_64", selects the x86 binaries, and every other ABI selects the ARM ones.
                   String cpu_abi = "x86";
                   if (Build.VERSION.SDK_INT < 21)
                       cpu_abi = Build.CPU_ABI;
                   else
                       cpu_abi = Build.SUPPORTED_ABIS[0];
                   cpu_abi = cpu_abi.toLowerCase();
                   if(cpu_abi.contains("x86")) {
                       lighttpdBinary = "lighttpd-x86";
                       phpBinary = "php-x86";
                   } else {
                       lighttpdBinary = "lighttpd-arm";
                       phpBinary = "php-arm";
                   }
                   
                   
                   
                	if(!running) return;
                   serverLog.log(logPrefix + "Checking data.", (Object)null);
                   // Checks only the binary for the chosen ABI; with it missing the start is
                   // stopped here, before any config is written.
                   if(!new File(lighttpdBaseDir + lighttpdBinary).exists()) {
                       serverLog.logError(logPrefix + "Error, Lighttpd data not found.", null);
                       stop();
                       return;
                   }
                   

                	if(!running) return;
               		// configFile is kept in a field, so the default start command and the PID
               		// lookup both see this path.
               		if(serverConfig._lighttpd_customlocationconfig_enable)
               			configFile = getCustomConfigFile();
               		else
                        configFile = writeConfigFile();
               		
                	if(!running) return;
                    // A nonzero forwarded port forces root for this and later starts, since
                    // runAsRoot is not reset.
                    if(serverConfig.general_ports_portforwarding && serverConfig.general_port1_portforwarding!=0) {
                        serverLog.log(logPrefix + "Using root for Lighttpd port <1024.", (Object)null);
                        runAsRoot = true;
                    }
                    
                	if(!running) return;
                	String fileCommand = "";
                    // A custom command gets only the %locationconfig% placeholder filled; the
                    // default "-D -f <config>" keeps lighttpd in the foreground with the given
                    // config file.
                    if(serverConfig._lighttpd_customstartcommand_enable)
                    	fileCommand = serverConfig._lighttpd_customstartcommand_data.replace("%locationconfig%", configFile);
                    else
                    	fileCommand = "-D -f " + configFile;
                    

                	if(!running) return;
                    serverLog.log(logPrefix + "Lighttpd loading.", (Object)null);
                    // The binary path and arguments go as one line to the shell started by
                    // runCommands.
                    String[] commands = new String[] { lighttpdBaseDir + lighttpdBinary + " " + fileCommand};
                    String output = runCommands(commands, runAsRoot, "Lighttpd");
                    // Output containing "failed" or "can't bind to port" stops the server; empty
                    // output counts as success, and any other output is logged but the server
                    // keeps running.
                    if(output.contains("failed") || output.contains("can't bind to port")) {
                        serverLog.logError(logPrefix + "Lighttpd returned: " + output, null);
                        stop();
                        return;
                    } else if(output.trim().equals("")) {
                        serverLog.log(logPrefix + "Lighttpd loaded.", (Object)null);
                    } else {
                        serverLog.log(logPrefix + "Lighttpd returned: " + output, (Object)null);
                    }
                    

                	if(!running) return;
                	// Monitoring and logging start only after a launch that was not rejected, and
                	// stop again once the idle loop below ends.
                	configHelper.startMonitoring();
                	configHelper.startLogging();
                	
                	serverLog.log(logPrefix + "Listening for connections...", (Object)"");
	                try {
	                    // The 2 second pause comes before the error log is followed, so the tailer
	                    // starts after lighttpd's startup lines.
	                    Thread.sleep(2000);
	                } catch (InterruptedException e) {
	                }
                    
                    //follow the error log
                    if(serverConfig._lighttpd_enableextensivelog_error) {
                    	// Each new line of the error log goes to handleOutputLine; the 2000 and
                    	// true arguments are passed to FileTailer as they stand.
                    	errorLogTailer = new FileTailer(new File(logfileerror), 2000, true);
                    	errorLogTailer.addListener(new FileTailer.LineListener() {
                            @Override
                            public void onLine(String msg) {
                        		handleOutputLine(msg, "");
                            }
                        });
                    	errorLogTailer.start();
                    }
                    
                    listening = true;
                    // The worker polls every 500 ms, so a stop is noticed within about half a
                    // second.
                    while (running) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                        }
                    }
                    
                    // Reached only after a normal stop; an exception skips this and goes to
                    // stopAndLog instead.
                    configHelper.stopMonitoring();
                    configHelper.stopLogging();
                    
                }catch(Exception ex){
                    // Any exception in preparation stops the server, which also runs the kill
                    // command, and logs the message with the prefix.
                    stopAndLog("Error: " + ex.getMessage(), "");
                    return;
                }
            }
        });
        // "Server started" is logged as soon as the thread is running, before lighttpd itself is
        // launched.
        serverThread.start();
        serverLog.log(logPrefix + "Server started", "started");
		return true;
	}
	
	
	
	
	/**
	 * Callable from either thread; it does not wait for the worker to end, and the worker's
	 * remaining steps see running as false.
	 */
	public boolean stop(){
	    serverLog.log(logPrefix + "Stopping server", "stopping");
	    // Clearing the flag first makes the worker stop preparing and leave its idle loop.
	    running = false;
		// With no kill command yet it waits 100 ms once in case findProcessPid is just setting
		// one, and then falls back to killing every process with the binary's name.
		if(killCommand.equals("")) {
            try {
            	Thread.sleep(100);
            } catch (Exception e) {
            }
            if(killCommand.equals(""))
            	killCommand = "killall " + lighttpdBinary;
		}
        try {
        	// Runs with the same root choice as the launch, so a server started through su is also
        	// killed through su.
        	ShellCommand result = ShellCommand.runCommands(new String[] { execPathEscaped + killCommand }, runAsRoot, true);
        	String error = result.errorText;
        	int exitCode = result.exitCode;
        	String outputQuit = result.output;
        	// Success means no error text and exit code 0; anything else is logged as an error
        	// together with all three values.
        	if(error==null && exitCode==0)
        		serverLog.log(logPrefix + "Quit command ok, returned: \"" + outputQuit + "\"", (Object)"");
        	else
        		serverLog.logError(logPrefix + "Quit command error: \"" + error + "\" - Exit code: " + exitCode + " - Returned: \"" + outputQuit + "\"", "");
        } catch (Exception ex) {
        }
        
        // The tailer exists only when extensive error logging was on at start; errors from
        // stopping it are ignored.
        if(serverConfig._lighttpd_enableextensivelog_error) {
        	try {
        		errorLogTailer.stopTailing();
        	} catch (Exception | Error ex) { }
        }
        
	    serverLog.log(logPrefix + "Server stopped", "stopped");
		return true;
	}
	
	
	
	
	/**
	 * Starts a shell, or a root shell through su, writes each command on its own line followed by
	 * exit, and collects the merged stdout and stderr for up to 5 seconds. Returns the non-blank
	 * lines joined by newlines, or an empty string when there were none.
	 */
	public String runCommands(String[] commands, boolean asroot, String homehttp) throws Exception {
	    String[] CMD = new String[] { "sh" };
	    if(asroot) {
	    	serverLog.log(logPrefix + "Starting " + homehttp + " server as root.", (Object)null);
            // Writing the commands to "su -c sh" lets one su prompt cover all of them.
            CMD = new String[] { "su", "-c", "sh" };
        }
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(CMD);
        // Merged streams mean errors such as "can't bind to port" reach the same reader that
        // start3 checks.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        final DataOutputStream os = new DataOutputStream(process.getOutputStream());
        for (String tmpCmd : commands)
            os.writeBytes(tmpCmd+"\n");
        // The final exit makes the shell end after the commands.
        os.writeBytes("exit\n");
        os.flush();
        
        //get the PID so we can kill the process when needed
        boolean getpid = findProcessPid();
        // On failure it falls back to killall, which ends every process with this binary name,
        // including those of other servers of the same type.
        if(!getpid) {
        	killCommand = "killall " + lighttpdBinary;
        	serverLog.logError(logPrefix + "Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
        }
	    
        // Reading starts only after the PID lookup, which itself can take several seconds.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        long timeMillis = new Date().getTime();
        long tempTimeMillis = new Date().getTime();
        // The leading newline puts any output on its own line after "Lighttpd returned: ". With no
        // kept lines, "\n" becomes "" after the final trim, which start3 reads as a clean load.
        String messages = "\n";
        
        //keep reading for messages or return if it times out
        while(running && tempTimeMillis-timeMillis<5000) {
            tempTimeMillis = new Date().getTime();
            // reader.ready() keeps the loop from blocking on a line that never comes, so the 5000
            // ms limit and the running flag are checked again on each pass.
            if(reader.ready()) {
            	final String message = reader.readLine();
            	// Blank lines and lines containing "--default-character-set" are dropped.
            	if(message!=null && !message.trim().equals("") && !message.contains("--default-character-set"))
            		messages += message + "\n";
            }
        }
        
        //trim the last \n of the string
        if(messages.endsWith("\n")) {
        	// Removes only the last newline, so "\nA\n" becomes "\nA".
        	messages = messages.substring(0, messages.length()-1);
        }
        
        return messages;
	}
	
	
	
	
	/**
	 * Finds the lighttpd process in ps output and stores a kill command for it. First the header
	 * line gives the PID column, then each line mentioning the binary gives a PID; returns false
	 * on any shell error, empty output or missing column.
	 */
	public boolean findProcessPid() {
		try {
			//get raw ps data to find the column positions
        	String command0 = execPathEscaped + "ps | " + execPathEscaped + "grep [P]ID";
        	// grep "[P]ID" matches the text PID, while grep's own command line holds "[P]ID" and
        	// so does not match itself; the first ps may take up to 16000 ms.
        	ShellCommand result0 = ShellCommand.runCommandsWithTimeout(new String[] { command0 }, runAsRoot, true, 16000);
        	if(result0.errorText!=null || result0.exitCode!=0) {
        		serverLog.logError(logPrefix + "Executing PID command error 1: \"" + result0.errorText + "\" - Exit code: " + result0.exitCode + " - Returned: \"" + result0.output + "\"", "");
        		return false;
        	}
        	if(result0.output==null || result0.output.trim().equals(""))
        		return false;
        	String osummary = "1:" + result0.output;
        	// Columns are counted by position among space-separated tokens, so a header such as
        	// "USER PID PPID" gives pidColumn 1.
        	String[] outputlines0 = result0.output.split("\n");
        	int pidColumn = -1;
        	int time = -1;
        	for (String string : outputlines0) {
        		string = string.trim();
        		StringTokenizer stringtokenizer = new StringTokenizer(string, " ", false);
				// i counts tokens read from the start of the line; the loop ends once both PID and
				// TIME are found.
				for(int i = 0; i < stringtokenizer.countTokens(); i++){
        			String token = stringtokenizer.nextToken();
	            	if("PID".equals(token) && pidColumn==-1) {
	            		pidColumn = i;
	            	} else
	            	if("TIME".equals(token) && time==-1) {
	            		time = i;
	            	}
	            	if(pidColumn!=-1 && time!=-1)
	            		break;
        		}
				if(pidColumn!=-1 && time!=-1)
            		break;
			}
        	// Only the PID column is required; a missing TIME column does not stop the lookup.
        	if(pidColumn==-1)
        		return false;
        	
        	//get the application's PIDs
        	final String command1 = execPathEscaped + "ps | " + execPathEscaped + "grep \"[" + lighttpdBinary.substring(0, 1) + "]" + lighttpdBinary.substring(1) + "\"";
        	ShellCommand result1 = ShellCommand.runCommands(new String[] { command1 }, runAsRoot, true);
        	if(result1.errorText!=null || result1.exitCode!=0) {
        		serverLog.logError(logPrefix + "Executing PID command error 2: \"" + result1.errorText + "\" - Exit code: " + result1.exitCode + " - Returned: \"" + result1.output + "\"", "");
        		return false;
        	}
        	if(result1.output==null || result1.output.trim().equals(""))
        		return false;
        	osummary += "\n\n2:" + result1.output;
        	// prefPid stays -1 unless a line mentions this server's short id.
        	int prefPid = -1;
        	ArrayList<Integer> pids = new ArrayList<Integer>();
        	String[] outputlines1 = result1.output.split("\n");
        	for (String string : outputlines1) {
        		StringTokenizer stringtokenizer;
        		String token;
        		try {
        			// The first token is read before the loop and pidColumn more are read in it,
        			// so token ends at index pidColumn: with pidColumn 1 and line "u0_a12 4321
        			// ...", token ends as "4321".
        			stringtokenizer = new StringTokenizer(string, " ", false);
        			token = stringtokenizer.nextToken();
        		} catch (Exception ex) {
        			continue;
        		}
				// Running out of tokens is ignored, and the token last read is then parsed
				// instead.
				for(int i = 0; i < pidColumn; i++){
        			try {
        				token = stringtokenizer.nextToken();
        			} catch (Exception ex) {
        			}
            	}
				int zpid = -1;
				try {
					zpid = Integer.parseInt(token);
        		} catch (Exception ex) {
				}
        		if(zpid!=-1) {
					try {
						// A line containing this server's short id, which is part of the config
						// path under serverDir, marks the preferred PID; a later such line
						// replaces an earlier one.
						if(string.contains(serverConfig.general_uniqueid_short)) {
							osummary += "\npref:" + zpid;
	        				prefPid = zpid;
						}
						pids.add(zpid);
	        		} catch (Exception ex) {
	        		}
        		}
        	}

        	// Lines whose PID column does not parse as an integer are skipped, so the result can
        	// be empty even when grep matched.
        	if(pids.size()==0)
        		return false;
        	osummary += "\n\n3:" + pids.size();
        	// prefer the PID of a process whose line contains this server's unique ID, otherwise take the last one found
        	pid = "";
        	// Only a single PID is killed from here on, so other servers running the same binary
        	// are left alone.
        	if(prefPid!=-1) {
        		pid = prefPid + "";
        		killCommand = "kill " + prefPid;
        	} else {
        		pid = pids.get((pids.size()-1)) + "";
        		killCommand = "kill " + pid;
        	}
        	
        	serverLog.log(logPrefix + "Got PID '" + pid + "'", (Object)"");
        	return true;
        	
         
        } catch (Exception ex) {
        	Log.e("pid err", "pid err", ex);
        	serverLog.logError(logPrefix + "Error getting PID: " + ex.getMessage(), "");
        }
		return false;
	}
	
	
	
	
	public PhpInfo getPhpInfo() {
		PhpInfo php = new PhpInfo();
		php.host = "127.0.0.1";
		php.port = 9009;
		php.cgiPath = phpBaseDir + phpBinary;
		php.tempPath = serverDir + "tmp/";
    	php.phpIniPath = serverDir;
    	php.mysql = new MysqlInfo();
        // "disabled" keeps every default with enabled false; "custom" takes host and port from
        // this entry, and the MySQL part stays disabled.
        if(serverConfig._lighttpd_php_type.equals("disabled")) {
        	
        } else if(serverConfig._lighttpd_php_type.equals("custom")) {
        	php.enabled = true;
        	php.host = serverConfig._lighttpd_php_custom_host;
        	php.port = serverConfig._lighttpd_php_custom_port;
        	php.cgiPath = phpBaseDir + phpBinary;
        	php.tempPath = serverDir + "tmp/";
        	php.phpIniPath = serverDir;
        } else if(servers==null) {
        	serverLog.logError(logPrefix + "Error getting PHP servers.", "");
        } else {
	           // For a selected server, server_this means this combined entry is its own PHP
	           // server; any other value is matched against general_uniqueid in servers and the
	           // first match is used.
	           if(serverConfig._lighttpd_php_type.equals("php_server_selected")) {
	        	   if(serverConfig._lighttpd_php_server.equals("server_this")) {
	        		   //the current server is selected, so determine the port and so (based on own config)
	        		   php.enabled = true;
	        		   php.host = "127.0.0.1";
	        		   // A pure "php1" entry serves PHP on port1, while a combined entry keeps PHP
	        		   // on port2, port1 being the web port. Each prefers its forwarded port when
	        		   // forwarding is on and that port is nonzero.
	        		   if(serverConfig.general_servertype.equals("php1")) {
		        		   if(serverConfig.general_ports_portforwarding && serverConfig.general_port1_portforwarding!=0)
		        			   php.port = serverConfig.general_port1_portforwarding;
		        		   else
		        			   php.port = serverConfig.general_port1;
	        		   } else {
		        		   if(serverConfig.general_ports_portforwarding && serverConfig.general_port2_portforwarding!=0)
		        			   php.port = serverConfig.general_port2_portforwarding;
		        		   else
		        			   php.port = serverConfig.general_port2;
	        		   }
	        		   php.cgiPath = phpBaseDir + phpBinary;
	            	   php.tempPath = phpServerDir + "tmp/";
	                   php.phpIniPath = phpServerDir;
	            	   php.mysql = getMysqlInfo(PhpServerResolver.resolve(serverConfig));
	        	   } else {
	        		   //another (server in the array) is selected, get that one (and limit to max 1!)
			           for(DataSaveServersMini itemo : servers) {
			        	   // Paths for another server come from that server's short id under the
			        	   // php servers folder, for example <data>/php/servers/<shortid>/tmp/.
			        	   if(itemo.general_uniqueid.equals(serverConfig._lighttpd_php_server)) {
			        		   php.enabled = true;
			            	   php.host = "127.0.0.1";
			            	   if(itemo.general_servertype.equals("php1")) {
				        		   if(itemo.general_ports_portforwarding && itemo.general_port1_portforwarding!=0)
				        			   php.port = itemo.general_port1_portforwarding;
				        		   else
				        			   php.port = itemo.general_port1;
			            	   } else {
				        		   if(itemo.general_ports_portforwarding && itemo.general_port2_portforwarding!=0)
				        			   php.port = itemo.general_port2_portforwarding;
				        		   else
				        			   php.port = itemo.general_port2;
			            	   }
			            	   php.cgiPath = phpBaseDir + phpBinary;
			               	   php.tempPath = phpServersDir + itemo.general_uniqueid_short + File.separator + "tmp/";
			                   php.phpIniPath = phpServersDir + itemo.general_uniqueid_short + File.separator;
			            	   php.mysql = getMysqlInfo(itemo);
			        		   break;
			        	   }
			           }
	        	   }
	           } else {
	        	   // The other types pick among servers whose type contains "php", by creation,
	        	   // edit or last start time, taking the smallest value for *_first and the
	        	   // largest for *_last.
	        	   DataSaveServersMini foundServer = null;
	        	   // a value of 0 means no usable value yet, so the next server's value is taken as is
	        	   long foundValue = 0;
		           // With php_server_created_last and creation times 100, 300 and 200, the first
		           // sets foundValue to 100, the second replaces it with 300, and the third is not
		           // larger, so the 300 server is chosen.
		           for(DataSaveServersMini itemo : servers) {
		        	   if(!itemo.general_servertype.contains("php"))
		        		   continue;
		        	   // An unknown type skips every server here, so foundServer stays null and
		        	   // PHP stays disabled. A server whose value is 0 leaves foundValue at 0, so
		        	   // the next server is taken as is.
		        	   if(foundValue==0) {
		        		   if(serverConfig._lighttpd_php_type.equals("php_server_created_first"))
		        			   foundValue = itemo.statistics_created;
		        		   else if(serverConfig._lighttpd_php_type.equals("php_server_created_last"))
		        			   foundValue = itemo.statistics_created;
		        		   else if(serverConfig._lighttpd_php_type.equals("php_server_modified_first"))
		        			   foundValue = itemo.statistics_edited;
		        		   else if(serverConfig._lighttpd_php_type.equals("php_server_modified_last"))
		        			   foundValue = itemo.statistics_edited;
		        		   else if(serverConfig._lighttpd_php_type.equals("php_server_started_first"))
		        			   foundValue = itemo.statistics_startedlast;
		        		   else if(serverConfig._lighttpd_php_type.equals("php_server_started_last"))
		        			   foundValue = itemo.statistics_startedlast;
		        		   else
		        			   continue;
		        		   foundServer = itemo;
		        	   } else {
		        		   if(serverConfig._lighttpd_php_type.equals("php_server_created_first")) {
		        			   if(itemo.statistics_created<foundValue) {
		        				   foundValue = itemo.statistics_created;
		        				   foundServer = itemo;
		        			   }
		        		   } else
			        	   if(serverConfig._lighttpd_php_type.equals("php_server_created_last")) {
			        		   if(itemo.statistics_created>foundValue) {
			        			   foundValue = itemo.statistics_created;
			        			   foundServer = itemo;
			        		   }
			        	   } else
			        	   if(serverConfig._lighttpd_php_type.equals("php_server_modified_first")) {
			        		   if(itemo.statistics_edited<foundValue) {
			        			   foundValue = itemo.statistics_edited;
			        			   foundServer = itemo;
			        		   }
			        	   } else
			        	   if(serverConfig._lighttpd_php_type.equals("php_server_modified_last")) {
			        		   if(itemo.statistics_edited>foundValue) {
			        			   foundValue = itemo.statistics_edited;
			        			   foundServer = itemo;
			        		   }
			        	   } else
			        	   if(serverConfig._lighttpd_php_type.equals("php_server_started_first")) {
			        		   if(itemo.statistics_startedlast<foundValue) {
			        			   foundValue = itemo.statistics_startedlast;
			        			   foundServer = itemo;
			        		   }
			        	   } else
			        	   if(serverConfig._lighttpd_php_type.equals("php_server_started_last")) {
			        		   if(itemo.statistics_startedlast>foundValue) {
			        			   foundValue = itemo.statistics_startedlast;
			        			   foundServer = itemo;
			        		   }
			        	   } 
		        	   }
		           }
		           // The chosen server's port follows the same port1 or port2 rule as for
		           // server_this, and its MySQL link is resolved from that server's own settings.
		           if(foundServer!=null) {
	        		   php.enabled = true;
	        		   php.host = "127.0.0.1";
	        		   if(foundServer.general_servertype.equals("php1")) {
		        		   if(foundServer.general_ports_portforwarding && foundServer.general_port1_portforwarding!=0)
		        			   php.port = foundServer.general_port1_portforwarding;
		        		   else
		        			   php.port = foundServer.general_port1;
	        		   } else {
		        		   if(foundServer.general_ports_portforwarding && foundServer.general_port2_portforwarding!=0)
		        			   php.port = foundServer.general_port2_portforwarding;
		        		   else
		        			   php.port = foundServer.general_port2;
	        		   }
	        		   php.cgiPath = phpBaseDir + phpBinary;
		        	   php.tempPath = phpServersDir + foundServer.general_uniqueid_short + File.separator + "tmp/";
		               php.phpIniPath = phpServersDir + foundServer.general_uniqueid_short + File.separator;
		        	   php.mysql = getMysqlInfo(foundServer);
		           }
	           }
        }
        return php;
	}
	public MysqlInfo getMysqlInfo(DataSaveServersMini server) {
		MysqlInfo mysql = new MysqlInfo();
		mysql.host = "127.0.0.1";
		mysql.port = 3306;
        if(server._php_mysql_type.equals("disabled")) {
        	
        } else if(server._php_mysql_type.equals("custom")) {
        	mysql.enabled = true;
        	String socketPath = server._php_mysql_custom_socketpath;
        	mysql.host = "127.0.0.1";
        	mysql.port = 3306;
        } else if(servers==null) {
        	serverLog.logError(logPrefix + "Error getting MySQL servers.", "");
        } else {
	           // server_this resolves the port from the given entry itself; any other value is
	           // matched against general_uniqueid in servers, first match only.
	           if(server._php_mysql_type.equals("mysql_server_selected")) {
	        	   if(server._php_mysql_server.equals("server_this")) {
	        		   //the current server is selected, so determine the port and so (based on own config)
	        		   mysql.enabled = true;
	        		   String socketFile = mysqlServerDir + "tmp/mysql.sock";
	        		   mysql.host = "127.0.0.1";
	        		   // A pure "mysql1" server listens on port1, while a combined entry keeps
	        		   // MySQL on port3; a nonzero forwarded port wins when forwarding is on.
	        		   if(server.general_servertype.equals("mysql1")) {
		        		   if(server.general_ports_portforwarding && server.general_port1_portforwarding!=0)
		        			   mysql.port = server.general_port1_portforwarding;
		        		   else
		        			   mysql.port = server.general_port1;
	        		   } else {
		        		   if(server.general_ports_portforwarding && server.general_port3_portforwarding!=0)
		        			   mysql.port = server.general_port3_portforwarding;
		        		   else
		        			   mysql.port = server.general_port3;
	        		   }
	        	   } else {
	        		   //another (server in the array) is selected, get that one (and limit to max 1!)
			           for(DataSaveServersMini itemo : servers) {
			        	   if(itemo.general_uniqueid.equals(server._php_mysql_server)) {
			        		   mysql.enabled = true;
			        		   String socketFile = mysqlServersDir + itemo.general_uniqueid_short + File.separator + "tmp/mysql.sock";
			            	   mysql.host = "127.0.0.1";
			            	   if(itemo.general_servertype.equals("mysql1")) {
				        		   if(itemo.general_ports_portforwarding && itemo.general_port1_portforwarding!=0)
				        			   mysql.port = itemo.general_port1_portforwarding;
				        		   else
				        			   mysql.port = itemo.general_port1;
			            	   } else {
				        		   if(itemo.general_ports_portforwarding && itemo.general_port3_portforwarding!=0)
				        			   mysql.port = itemo.general_port3_portforwarding;
				        		   else
				        			   mysql.port = itemo.general_port3;
			            	   }
			        		   break;
			        	   }
			           }
	        	   }
	           } else {
	        	   // The same first and last selection as in getPhpInfo, over servers whose type
	        	   // contains "mysql" and using the mysql_server_* type names.
	        	   DataSaveServersMini foundServer = null;
	        	   // a value of 0 means no usable value yet, so the next server's value is taken as is
	        	   long foundValue = 0;
		           for(DataSaveServersMini itemo : servers) {
		        	   if(!itemo.general_servertype.contains("mysql"))
		        		   continue;
		        	   if(foundValue==0) {
		        		   if(server._php_mysql_type.equals("mysql_server_created_first"))
		        			   foundValue = itemo.statistics_created;
		        		   else if(server._php_mysql_type.equals("mysql_server_created_last"))
		        			   foundValue = itemo.statistics_created;
		        		   else if(server._php_mysql_type.equals("mysql_server_modified_first"))
		        			   foundValue = itemo.statistics_edited;
		        		   else if(server._php_mysql_type.equals("mysql_server_modified_last"))
		        			   foundValue = itemo.statistics_edited;
		        		   else if(server._php_mysql_type.equals("mysql_server_started_first"))
		        			   foundValue = itemo.statistics_startedlast;
		        		   else if(server._php_mysql_type.equals("mysql_server_started_last"))
		        			   foundValue = itemo.statistics_startedlast;
		        		   else
		        			   continue;
		        		   foundServer = itemo;
		        	   } else {
		        		   if(server._php_mysql_type.equals("mysql_server_created_first")) {
		        			   if(itemo.statistics_created<foundValue) {
		        				   foundValue = itemo.statistics_created;
		        				   foundServer = itemo;
		        			   }
		        		   } else
			        	   if(server._php_mysql_type.equals("mysql_server_created_last")) {
			        		   if(itemo.statistics_created>foundValue) {
			        			   foundValue = itemo.statistics_created;
			        			   foundServer = itemo;
			        		   }
			        	   } else
			        	   if(server._php_mysql_type.equals("mysql_server_modified_first")) {
			        		   if(itemo.statistics_edited<foundValue) {
			        			   foundValue = itemo.statistics_edited;
			        			   foundServer = itemo;
			        		   }
			        	   } else
			        	   if(server._php_mysql_type.equals("mysql_server_modified_last")) {
			        		   if(itemo.statistics_edited>foundValue) {
			        			   foundValue = itemo.statistics_edited;
			        			   foundServer = itemo;
			        		   }
			        	   } else
			        	   if(server._php_mysql_type.equals("mysql_server_started_first")) {
			        		   if(itemo.statistics_startedlast<foundValue) {
			        			   foundValue = itemo.statistics_startedlast;
			        			   foundServer = itemo;
			        		   }
			        	   } else
			        	   if(server._php_mysql_type.equals("mysql_server_started_last")) {
			        		   if(itemo.statistics_startedlast>foundValue) {
			        			   foundValue = itemo.statistics_startedlast;
			        			   foundServer = itemo;
			        		   }
			        	   } 
		        	   }
		           }
		           // With no server found, MySQL stays disabled at port 3306, which also selects
		           // the shared phpMyAdmin copy.
		           if(foundServer!=null) {
	        		   mysql.enabled = true;
		    		   String socketFile = mysqlServersDir + foundServer.general_uniqueid_short + File.separator + "tmp/mysql.sock";
		        	   mysql.host = "127.0.0.1";
		        	   if(foundServer.general_servertype.equals("mysql1")) {
			        	   if(foundServer.general_ports_portforwarding && foundServer.general_port1_portforwarding!=0)
			        		   mysql.port = foundServer.general_port1_portforwarding;
			        	   else
			        		   mysql.port = foundServer.general_port1;
		        	   } else {
			        	   if(foundServer.general_ports_portforwarding && foundServer.general_port3_portforwarding!=0)
			        		   mysql.port = foundServer.general_port3_portforwarding;
			        	   else
			        		   mysql.port = foundServer.general_port3;
		        	   }
		           }
	           }
        }
        return mysql;
	}
	
	
}
