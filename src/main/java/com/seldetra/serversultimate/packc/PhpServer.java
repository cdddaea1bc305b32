/*
 * Prepares, launches and stops one PHP built-in web server process on Android, with optional msmtp
 * mail sending and a MySQL socket path written into its php.ini. The constructor derives
 * per-server directories from the app data directory and the server's short unique id. start6 runs
 * a background thread that unpacks bundled archives, removes data of deleted servers, writes
 * resolver files, generates the msmtp config and php.ini, spawns the binary through sh or su, and
 * then idles while running is true. stop clears running and kills the process by PID or by binary
 * name. findPid, runCommands and stop share execPath, phpBinaryName, runAsRoot and killCommand,
 * and the start thread sets these before launching.
 */
package com.seldetra.serversultimate.packc;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class PhpServer {
	
	/**
	 * Tag handed to ServerLogger so this server's log entries can be told apart.
	 */
	String loggerTag = "ClassThreadPHP";
	
	/**
	 * logger and runner are built in the constructor from the same context, settings and server
	 * data; the start thread calls runner.prepare and runner.start after PHP is up, and
	 * stopListeners and cleanup after the idle loop ends.
	 */
	public ServerLogger logger;
	public ConfigHelper runner;
	
	/*
	 * vars which get loaded
	 */
	public Context context;
	public DataSaveServers servers;
	public DataSaveSettings settings;
	/**
	 * All saved servers; used to prune data directories of removed servers and to locate a MySQL
	 * socket. When null, pruning is skipped and every list-based MySQL lookup reports not found.
	 */
	public ArrayList<DataSaveServersMini> serverList;

	public PhpServer(Context context, DataSaveSettings settings, DataSaveServers servers, ArrayList<DataSaveServersMini> serverList) {
		
		this.context = context;
		this.servers = servers;
		this.settings = settings;
		this.serverList = serverList;
		
		logger = new ServerLogger(context, settings, servers, loggerTag);
		runner = new ConfigHelper(context, settings, servers, logger);
		
		// Starts from the saved setting, but the start thread can force it to true for forwarded
		// ports; findPid and stop reuse it so ps and kill run with the same privileges as the
		// server.
		runAsRoot = servers._php_useroot;
		
		// Parent of the app's files directory; every php, msmtp and mysql path below is built from
		// it and ends with a separator, so later code appends names directly.
		baseDir = context.getFilesDir().getParent() +File.separator;
		//php
		phpDir = context.getFilesDir().getParent() +File.separator+ "php" +File.separator;
		phpRootDir = phpDir;
		phpBaseDir = phpDir + "base" +File.separator;
		phpServersDir = phpDir + "servers" +File.separator;
		// Each server gets its own subdirectory named by its short id, so several PHP servers can
		// keep separate sessions, tmp and php.ini under php/servers.
		phpServerDir = phpServersDir + servers.general_uniqueid_short +File.separator;
		//msmtp
		msmtpDir = context.getFilesDir().getParent() +File.separator+ "msmtp" +File.separator;
		msmtpRootDir = msmtpDir;
		msmtpBaseDir = msmtpDir + "base" +File.separator;
		msmtpServersDir = msmtpDir + "servers" +File.separator;
		msmtpServerDir = msmtpServersDir + servers.general_uniqueid_short +File.separator;
		//mysql
		mysqlDir = context.getFilesDir().getParent() +File.separator+ "mysql" +File.separator;
		// Only a local; mysqlServersDir and mysqlServerDir are kept because findMysqlSocket builds
		// socket paths from them.
		String mysqlBaseDir = mysqlDir + "base" +File.separator;
		mysqlServersDir = mysqlDir + "servers" +File.separator;
		mysqlServerDir = mysqlServersDir + servers.general_uniqueid_short +File.separator;
		
		// The prefix stays empty for type "php1" and becomes "PHP - " for every other server type,
		// tagging the log lines this class writes.
		if(!servers.general_servertype.equals("php1")) {
			logPrefix = "PHP - ";
		}
		
	}

    /**
     * Stops first so running is cleared and the process is killed, then logs the message as a
     * status entry; the second argument is passed on to the logger unchanged.
     */
    public void reportError(String errorMessage, String nothing) {
    	stop();
    	logger.logStatus(logPrefix + errorMessage, nothing);
    }
	
    /**
     * Finds the PID in two ps passes: the first reads the header to learn which column holds PID,
     * the second lists lines matching the binary name and takes the token at that column. On
     * success it sets pid and killCommand and returns true; any command error, empty output or
     * unparsable PID returns false.
     */
    public boolean findPid() {
    	try {
            // The pattern "[P]ID" matches the header word PID but not the grep command line
            // itself, which contains the brackets literally. This call has a 16-second timeout.
            ShellCommand sc = ShellCommand.runCommandsWithTimeout(new String[]{execPath + "ps | "+execPath+"grep [P]ID"}, runAsRoot, true, 16000);

            String errorMessage = sc.errorText;
            Integer exitCode = sc.exitCode;
            String processPid = sc.output;
            
            // Any stderr text or a non-zero exit code counts as failure.
            if(errorMessage != null || exitCode != 0) {
            	logger.logError(logPrefix + "Executing PID command error 1: \""+errorMessage+"\" - Exit code: "+exitCode+" - Returned: \""+processPid+"\"", "");
            	return false;
            }
        	
    		if(processPid == null || processPid.trim().equals("")) {
    			return false;
    		}
    		
    		// Find the column index of PID (and TIME) in the ps header.
    		String[] psLines = processPid.split("\n");
    		// -1 marks a column not yet found; the first PID and TIME tokens win and scanning
    		// stops once both are known, though only the PID offset is used later.
    		int offsetPid = -1;
    		int offsetTime = -1;
    		for(String line : psLines) {
                line = line.trim();
                StringTokenizer st = new StringTokenizer(line, " ", false);
                for(int i=0; i<st.countTokens(); i++) {
                    String currentToken = st.nextToken();
                    if ("PID".equals(currentToken) && offsetPid == -1) {
                            offsetPid = i;
                    } else if ("TIME".equals(currentToken) && offsetTime == -1) {
                            offsetTime = i;
                    }
                    if (offsetPid != -1 && offsetTime != -1) {
                            break;
                    }
                }
                if (offsetPid != -1 && offsetTime != -1) {
                        break;
                }
            }
    		// Without a PID column the later lines cannot be parsed.
    		if(offsetPid == -1) {
    			return false;
    		}

    		// Same bracket trick on the binary name: "php-arm" becomes the pattern "[p]hp-arm",
    		// matching the running server but not this grep line.
    		String currentCommand = execPath + "ps | "+execPath+"grep \""+
    					"["+phpBinaryName.substring(0, 1)+"]"+
    					phpBinaryName.substring(1)+
    					"\"";
            sc = ShellCommand.runCommands(new String[]{currentCommand}, runAsRoot, true);

            errorMessage = sc.errorText;
            exitCode = sc.exitCode;
            processPid = sc.output;
            
            if(errorMessage != null || exitCode != 0) {
            	logger.logError(logPrefix + "Executing PID command error 2: \""+errorMessage+"\" - Exit code: "+exitCode+" - Returned: \""+processPid+"\"", "");
            	return false;
            }else if(processPid == null || processPid.trim().equals("")) {
    			return false;
    		}
            
    		int pidFound = -1;
    		
    		ArrayList<Integer> pids = new ArrayList<Integer>();
    		
	   		psLines = processPid.split("\n");
    		int currentPid;
    		for (String line: psLines) {
    			try {
        			StringTokenizer st = new StringTokenizer(line, " ", false);
        			
        			// Takes the first token, then advances offsetPid more times. With header "USER
        			// PID PPID" the offset is 1, so a line "u0_a5 4321 100" yields "4321"; a
        			// missing token leaves the last one read in place.
        			String pid2 = st.nextToken();
                    for(int i=0; i<offsetPid; i++) {
                    	try{pid2 = st.nextToken();}catch(Exception e){}
                    }
                    
                    currentPid = -1;
                    // A non-numeric token, such as from a header line, leaves -1 and the line is
                    // skipped.
                    try{currentPid = Integer.parseInt(pid2);}catch(Exception e){}
                    
        			if(currentPid == -1) {
    					continue;
    				}
          			
          			// prefer the process started for this server
          			if(line.contains(servers.general_uniqueid_short)) {
                		// Later matching lines overwrite earlier ones, so the last line containing
                		// this server's short id wins.
                		pidFound = currentPid;
          			}
          			pids.add(currentPid);
    			}catch (Exception e){
    				continue;
    			}
    		}
    		
    		if(pids.size() == 0) {
    			return false;
    		}
    		
    		// Without a line naming this server's short id, the last PID in the ps output is used.
    		pid = "";
    		if(pidFound != -1) {
    			pid = pidFound + "";
    		}else if(pid.equals("") && pids.size() > 0) {
    			pid = pids.get(pids.size()-1)+"";
    		}
    		
    		// stop runs this with execPath prepended.
    		killCommand = "kill " + pid;
    		logger.log(logPrefix + "Got PID '" + pid + "'", "");

    		return true;
    	} catch (Exception e) {
    		Log.e("pid err", "pid err", e);
    		logger.logError(logPrefix + "Error getting PID: " + e.getMessage(), "");
    		return false;
    	}
	}
    /**
     * Set by the start thread from runner.readExecInfo and prepended to ps, grep and kill
     * commands; empty before that.
     */
    String execPath = "";
    String execFilename;
    String baseDir = "";                                // parent of the app's files directory
    String phpDir = "";                                 // <baseDir>/php
    String phpBaseDir = "";                             // <baseDir>/php/base
    String phpRootDir = "";
    String phpServersDir = "";                          // <baseDir>/php/servers
    String phpServerDir = "";                           // <baseDir>/php/servers/[this server]

    String msmtpDir = "";                               // <baseDir>/msmtp
    String msmtpBaseDir = "";                           // <baseDir>/msmtp/base
    String msmtpRootDir = "";
    String msmtpServersDir = "";                        // <baseDir>/msmtp/servers
    String msmtpServerDir = "";                         // <baseDir>/msmtp/servers/[this server]
    
    String mysqlDir = "";                               // <baseDir>/mysql
    String mysqlServersDir = "";                        // <baseDir>/mysql/servers
    String mysqlServerDir = "";                         // <baseDir>/mysql/servers/[this server]

    /**
     * Runs the whole start sequence and then the idle loop until running is cleared.
     */
    Thread serverThread;
    /**
     * Shared stop flag: start6 sets it, stop clears it. The start thread checks it between steps
     * and returns early, and runCommands stops reading output when it turns false.
     */
    public boolean running = false;
    /**
     * Becomes true only after the whole start sequence completes.
     */
    boolean listening = false;
    boolean runAsRoot = false;
    /**
     * Replaced with the x86 name by the start thread's ABI check; used for the binary path, the
     * grep pattern and the killall fallback.
     */
    String phpBinaryName = "php-arm";
    String msmtpBinaryName = "msmtp-arm";
    /**
     * Empty means no PID is known, so stop falls back to killall by binary name.
     */
    String killCommand = "";
    String pid = "";
    /**
     * msmtpConfigPath must be set before buildPhpIni runs, since php.ini only gets a sendmail_path
     * when this is non-empty.
     */
    String phpConfigPath = "";
    String msmtpConfigPath = "";
    /**
     * Created only when extensive msmtp logging is on and the log file exists; stop calls
     * stopTailing inside a catch that also swallows a null.
     */
    FileTailer logTailer = null;
    
    String logPrefix = "";
    public boolean isRunning() {
    	return running;
    }
    
    /**
     * Opens permissions to 777 so an existing file can be rewritten, writes the config, then
     * narrows to 600, owner read and write only, because the file can hold a password line.
     */
    public String writeMsmtpConfig() throws Exception {
    	String finaldata = buildMsmtpConfig();
    	
    	FileUtil.chmod(msmtpServerDir + "msmtp.conf", "777");
		FileUtil.write(msmtpServerDir + "msmtp.conf", finaldata);
		FileUtil.chmod(msmtpServerDir + "msmtp.conf", "600");
		
		return msmtpServerDir + "msmtp.conf";
    }
    
	/**
	 * An existing file at the custom location is returned untouched, so later setting changes
	 * reach it only after that file is deleted.
	 */
	public String writeCustomMsmtpConfig() throws Exception {
		if(new File(servers._msmtp_customlocationconfig_data).exists()) {
			return servers._msmtp_customlocationconfig_data;
		}
		
		String finaldata = buildMsmtpConfig();
		
		FileUtil.write(servers._msmtp_customlocationconfig_data, finaldata);
		FileUtil.chmod(servers._msmtp_customlocationconfig_data, "600");
		
		return servers._msmtp_customlocationconfig_data;
	}
	
	/**
	 * Reads the template from base/conforig, replaces %mailproviderdata% with a provider block
	 * chosen by _msmtp_type and %msmtplocationlog% with the log path. An unrecognised type inserts
	 * an empty block.
	 */
	public String buildMsmtpConfig() throws Exception {
		logger.log(logPrefix + "Creating MSMTP configuration file.", null);
		
		String finaldata = FileUtil.read(msmtpBaseDir + "conforig/msmtp.conf");
		
		String provider = "";
		if(servers._msmtp_type.equals("gmail")) {
			
			// Every block uses CRLF line ends and sets host, TLS mode, auth, from, user and
			// password; all but one also set port 587.
			provider += "host smtp.gmail.com\r\n";
			provider += "port 587\r\n";
			provider += "tls on\r\n";
			provider += "tls_starttls on\r\n";
			provider += "auth on\r\n";
			provider += "from " + servers._msmtp_type_from + "\r\n";
			provider += "user " + servers._msmtp_type_username + "\r\n";
			provider += "password " + servers._msmtp_type_password + "\r\n";
		
		}else if(servers._msmtp_type.equals("yahoo")) {
			
			provider += "host smtp.mail.yahoo.com\r\n";
			provider += "tls on\r\n";
			provider += "tls_starttls off\r\n";
			provider += "auth on\r\n";
			provider += "from " + servers._msmtp_type_from + "\r\n";
			provider += "user " + servers._msmtp_type_username + "\r\n";
			provider += "password " + servers._msmtp_type_password + "\r\n";
		
		}else if(servers._msmtp_type.equals("outlook")) {
			
			provider += "host smtp-mail.outlook.com\r\n";
			provider += "port 587\r\n";
			provider += "tls on\r\n";
			provider += "tls_starttls off\r\n";
			provider += "auth on\r\n";
			provider += "from " + servers._msmtp_type_from + "\r\n";
			provider += "user " + servers._msmtp_type_username + "\r\n";
			provider += "password " + servers._msmtp_type_password + "\r\n";
		
		}else if(servers._msmtp_type.equals("icloud")) {
			
			provider += "host smtp.mail.me.com\r\n";
			provider += "port 587\r\n";
			provider += "tls on\r\n";
			provider += "tls_starttls on\r\n";
			provider += "auth on\r\n";
			provider += "from " + servers._msmtp_type_from + "\r\n";
			provider += "user " + servers._msmtp_type_username + "\r\n";
			provider += "password " + servers._msmtp_type_password + "\r\n";
		
		}
		
		finaldata = finaldata.replace("%mailproviderdata%", provider);
		// When the template has a log placeholder, the log file is emptied first by opening a
		// PrintWriter on it, so each start begins a fresh log; failures such as a missing
		// directory are ignored.
		if(servers._msmtp_customlocationlogfile_enable) {
			if(finaldata.contains("%msmtplocationlog%")) {
				try{
					PrintWriter pw = new PrintWriter(servers._msmtp_customlocationlogfile_data);
					pw.print("");
					pw.close();
				}catch(Exception | Error e){}
			}
			finaldata = finaldata.replace("%msmtplocationlog%", servers._msmtp_customlocationlogfile_data);
		}else{
			if(finaldata.contains("%msmtplocationlog%")) {
				try{
					PrintWriter pw = new PrintWriter(msmtpServerDir + "log/msmtp.log");
					pw.print("");
					pw.close();
				}catch(Exception | Error e){}
			}
			finaldata = finaldata.replace("%msmtplocationlog%", msmtpServerDir + "log/msmtp.log");
		}
		
		return finaldata;
	}
	
    /**
     * Same open, write, narrow pattern as writeMsmtpConfig, ending with 644 so the file is world
     * readable.
     */
    public String writePhpIni() throws Exception {
    	String finaldata = buildPhpIni();
    	
    	FileUtil.chmod(phpServerDir + "php.ini", "777");
		FileUtil.write(phpServerDir + "php.ini", finaldata);
		FileUtil.chmod(phpServerDir + "php.ini", "644");
		
		return phpServerDir + "php.ini";
    }
    
	/**
	 * Written only when the custom file is absent; an existing one is returned unchanged.
	 */
	public String writeCustomPhpIni() throws Exception {
		if(new File(servers._php_customlocationconfig_data).exists()) {
			return servers._php_customlocationconfig_data;
		}
		
		String finaldata = buildPhpIni();
		
		FileUtil.write(servers._php_customlocationconfig_data, finaldata);
		FileUtil.chmod(servers._php_customlocationconfig_data, "777");
		
		return servers._php_customlocationconfig_data;
	}

	/**
	 * Fills the template's temp and session directories with this server's tmp/ and sessions/,
	 * then the mail part and the MySQL socket path.
	 */
	public String buildPhpIni() throws Exception {
		logger.log(logPrefix + "Creating PHP configuration file.", null);
		
		String finaldata = FileUtil.read(phpBaseDir + "conforig/phpconf.ini");
		finaldata = finaldata.replace("%phplocationtemp%", phpServerDir + "tmp/");
		finaldata = finaldata.replace("%phplocationsessions%", phpServerDir + "sessions/");
		// With msmtp on, sendmail_path runs the msmtp binary with TMPDIR set to the per-server tmp
		// directory, -C for the config, account "mailprovider" and -t, which reads recipients from
		// the message headers; otherwise a localhost SMTP on port 25 is written.
		if(servers._msmtp_enable && !msmtpConfigPath.equals("")) {
			finaldata = finaldata.replace("%mailpart%", "    sendmail_path = \"env TMPDIR='" + msmtpServerDir + "tmp/' " + msmtpBaseDir + msmtpBinaryName + " -C " + msmtpConfigPath + " -a mailprovider -t\"");
		}else {
			finaldata = finaldata.replace("%mailpart%", "    SMTP = localhost\r\n" +
				    "\r\n" +
				    "    smtp_port = 25");
		}
			
		// With MySQL disabled the placeholder becomes empty; otherwise a socket that is not found
		// is logged and its empty default path is substituted.
		if(servers._php_mysql_type.equals("disabled")) {
			finaldata = finaldata.replace("%mysqllocationsocket%", "");
		}else{
			SocketInfo socket = findMysqlSocket();
			if(socket.found == false) {
				logger.logError(logPrefix + "No MySQL socket connection found, please check your settings.", "");
			}
			finaldata = finaldata.replace("%mysqllocationsocket%", socket.socketPath);
		}
		
		return finaldata;
	}
	
	/**
	 * Stops only when running, pauses 200 ms so the kill can take effect, then calls start6.
	 * start6 returns once its thread is spawned, so "Server restarted" is logged before startup
	 * has finished.
	 */
	public boolean restart(){
		
		logger.log(logPrefix + "Restarting server", "restarting");
		
		logger.restarting = true;
		
		if(running){
			stop();
			
			try{
				Thread.sleep(200);
			}catch(Exception ex){}
		}
		
		start6();
		
		logger.restarting = false;
		logger.log(logPrefix + "Server restarted", "restarted");
		
		return true;
	}

    /**
     * Sets the flags and spawns the start thread, returning true at once; failures show up only
     * through the logger and a cleared running flag.
     */
    public boolean start6() {
    	
    	logger.log(logPrefix + "Starting server", "starting");
    	
		running = true;
		listening = false;
		
		serverThread = new Thread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
			public void run() {
        		try{
            		
            		logger.log(logPrefix + "Preparing.", null);
            		
            		// Read first because execPath is needed by findPid during launch and by stop.
            		DataOther binInfo = runner.readExecInfo();
            		execFilename = binInfo._exec_filename;
        			execPath = binInfo._exec_path_escaped_inclspace;
        			
        			if (!running) { return; }
        			
        			/*
        			 * remove old data.
        			*/
        			if(new File(phpRootDir + "conforig/").exists()){
            			// A conforig directory directly under the php root, not under base/, is
            			// treated as leftover data, and the listed root-level entries are removed;
            			// msmtp gets the same treatment when enabled.
            			logger.log(logPrefix + "Deleting old data.", null);
            			FileUtil.remove(new File(phpRootDir + "data/"));
            			FileUtil.remove(new File(phpRootDir + "log/"));
            			FileUtil.remove(new File(phpRootDir + "share/"));
     					FileUtil.remove(new File(phpRootDir + "tmp/"));
     					FileUtil.remove(new File(phpRootDir + "conforig/"));
         				FileUtil.remove(new File(phpRootDir + "php-arm"));
         				FileUtil.remove(new File(phpRootDir + "php-x86"));
     					FileUtil.remove(new File(phpRootDir + "readme.txt"));
        			}
        			if(servers._msmtp_enable && new File(msmtpRootDir + "conforig/").exists()){
             			FileUtil.remove(new File(msmtpRootDir + "log/"));
             			FileUtil.remove(new File(msmtpRootDir + "tmp/"));
         				FileUtil.remove(new File(msmtpRootDir + "conforig/"));
         				FileUtil.remove(new File(msmtpRootDir + "msmtp-arm"));
         				FileUtil.remove(new File(msmtpRootDir + "msmtp-x86"));
         				FileUtil.remove(new File(msmtpRootDir + "readme.txt"));
        			}
        			
        			if (!running) { return; }
        			
        			// Base binaries are unpacked when either binary or the version marker is
        			// missing. The marker's name comes from DataStatic, so a new name forces
        			// re-extraction; chmod 777 makes the binaries executable.
        			if(true == true){
        				if(!new File(phpBaseDir + "php-arm").exists() || 
        						!new File(phpBaseDir + "php-x86").exists() ||
        						!new File(phpBaseDir + DataStatic._version_php_base).exists()) {
        					logger.log(logPrefix + "Creating general environment.", null);
        					
        					//create the directory
            				new File(phpBaseDir).mkdirs();
        					
            				//copy our new data
	       					AssetCopier.copyRawResource(context, R.raw.dataphp1, phpDir + "dataphp1.zip");
	       					//unzip
	       					AssetCopier.unzip(phpDir, "dataphp1.zip");
	       					//rights
	       					FileUtil.chmod(phpBaseDir + "php-arm", "777");
	       					FileUtil.chmod(phpBaseDir + "php-x86", "777");
	       					FileUtil.chmod(phpBaseDir + "conforig/phpconf.ini", "777");
	       					//remove the zip
	       					new File(phpDir + "dataphp1.zip").delete();
	       					//write the version
	       					new File(phpBaseDir + DataStatic._version_php_base).createNewFile();
	       				}
        			}
        			if(true == true && servers._msmtp_enable){
        				if(!new File(msmtpBaseDir + "msmtp-arm").exists() || 
        						!new File(msmtpBaseDir + "msmtp-x86").exists() ||
        						!new File(msmtpBaseDir + DataStatic._version_msmtp_base).exists()) {
        					
        					//create the directory
            				new File(msmtpBaseDir).mkdirs();
        					
            				//copy our new data
	       					AssetCopier.copyRawResource(context, R.raw.datamsmtp1, msmtpDir + "datamsmtp1.zip");
	       					//unzip
	       					AssetCopier.unzip(msmtpDir, "datamsmtp1.zip");
	       					//rights
	       					FileUtil.chmod(msmtpBaseDir + "msmtp-arm", "777");
	       					FileUtil.chmod(msmtpBaseDir + "msmtp-x86", "777");
	       					FileUtil.chmod(msmtpBaseDir + "conforig/msmtp.conf", "777");
	       					//remove the zip
	       					new File(msmtpDir + "datamsmtp1.zip").delete();
	       					//write the version
	       					new File(msmtpBaseDir + DataStatic._version_msmtp_base).createNewFile();
	       				}
        			}
        			
        			if (!running) { return; }
        			
        			if(true == true){
        				// Per-server data (sessions and tmp) is unpacked when the server directory
        				// or its data version marker is missing, using the same marker scheme as
        				// the base files.
        				if(!new File(phpServerDir).exists() || 
        						!new File(phpServerDir + DataStatic._version_php_data).exists()) {
        					logger.log(logPrefix + "Creating server environment.", null);
        					
        					//create the directory
            				new File(phpServerDir).mkdirs();
        					
            				//copy our new data
	       					AssetCopier.copyRawResource(context, R.raw.dataphp2, phpServerDir + "dataphp2.zip");
	       					//unzip
	       					AssetCopier.unzip(phpServerDir, "dataphp2.zip");
	       					//rights
	       					FileUtil.chmod(phpServerDir + "sessions/", "777");
	       					FileUtil.chmod(phpServerDir + "tmp/", "777");
	       					//remove the zip
	       					new File(phpServerDir + "dataphp2.zip").delete();
	       					//write the version
	       					new File(phpServerDir + DataStatic._version_php_data).createNewFile();
	       				}
        			}
        			if(true == true && servers._msmtp_enable){
        				if(!new File(msmtpServerDir).exists() || 
        						!new File(msmtpServerDir + DataStatic._version_msmtp_data).exists()) {
        					
        					//create the directory
            				new File(msmtpServerDir).mkdirs();
        					
            				//copy our new data
	       					AssetCopier.copyRawResource(context, R.raw.datamsmtp2, msmtpServerDir + "datamsmtp2.zip");
	       					//unzip
	       					AssetCopier.unzip(msmtpServerDir, "datamsmtp2.zip");
	       					//rights
	       					FileUtil.chmod(msmtpServerDir + "log/", "777");
	       					FileUtil.chmod(msmtpServerDir + "tmp/", "777");
	       					//remove the zip
	       					new File(msmtpServerDir + "datamsmtp2.zip").delete();
	       					//write the version
	       					new File(msmtpServerDir + DataStatic._version_msmtp_data).createNewFile();
	       				}
        			}
		    		
        			if (!running) { return; }
        			
					/*
					 * remove the data of servers that no longer exist
					 */
					if(serverList != null) {
						// Removes each php/servers entry except this server's, unless some server
						// whose type contains "php" has that short id; found is true when no match
						// exists. Entries "a1" and "b2" with this server "a1" and list server "b2"
						// are both kept, without "b2" in the list it is removed.
						for (File f2 : new File(phpServersDir).listFiles()) {
								boolean found = true;
								if(!f2.getName().equals(servers.general_uniqueid_short)){
									for(DataSaveServersMini s2 : serverList){
										if(s2.general_servertype.contains("php") && f2.getName().equals(s2.general_uniqueid_short)){
											found = false;
										}
									}
	
									if(found == true){
										FileUtil.remove(f2);
									}
								}
						}
						if(servers._msmtp_enable){
							for (File f2 : new File(msmtpServersDir).listFiles()) {
									boolean found = true;
									if(!f2.getName().equals(servers.general_uniqueid_short)){
										for(DataSaveServersMini s2 : serverList){
											if(s2.general_servertype.contains("php") && f2.getName().equals(s2.general_uniqueid_short)){
												found = false;
											}
										}

										if(found == true){
											FileUtil.remove(f2);
										}
									}
							}
						}
					}
					
					if (!running) { return; }
					
					/*
        			 * remove old data.
        			*/
        			if(servers._php_cleanallduringstart){
            			logger.log(logPrefix + "Cleaning all.", null);
            			FileUtil.remove(new File(phpServerDir + "sessions/"), true);
            			FileUtil.remove(new File(phpServerDir + "tmp/"), true);
            			FileUtil.remove(new File(phpServerDir + "php.ini"), true);
            			
            			if(servers._msmtp_enable){
            				FileUtil.remove(new File(msmtpServerDir + "log/"), true);
                			FileUtil.remove(new File(msmtpServerDir + "tmp/"), true);
                			FileUtil.remove(new File(msmtpServerDir + "msmtp.conf"), true);
            			}
        			}
        			
        			if (!running) { return; }
        			
					/*
					 * general DNS changes
					 */
					logger.log(logPrefix + "Setting DNS data.", null);
					try {
						// Resolver files "p" and "s" in baseDir: a custom setting rewrites the
						// file on every start, otherwise a default pair is written only when the
						// file is missing, so an existing one is kept. Errors are ignored.
						File dnsfile = new File(baseDir + "p");
						if(servers._php_dnsgeneral_custom == true){
							dnsfile.delete();
							FileWriter fwriter = new FileWriter(dnsfile);
							fwriter.append("nameserver " + servers._php_dnsgeneral_address1 + "\r\nnameserver " + servers._php_dnsgeneral_address2);
							fwriter.flush();
							fwriter.close();
						}else{
							if(!dnsfile.exists()){
								FileWriter fwriter = new FileWriter(dnsfile);
								fwriter.append("nameserver 8.8.8.8\r\nnameserver 8.8.4.4");
								fwriter.flush();
								fwriter.close();
							}
						}
					}catch(Exception e){}
					if(servers._msmtp_enable) {
						try {
							File dnsfile = new File(baseDir + "s");
							if(servers._msmtp_dnsgeneral_custom == true){
								dnsfile.delete();
								FileWriter fwriter = new FileWriter(dnsfile);
								fwriter.append("nameserver " + servers._msmtp_dnsgeneral_address1 + "\r\nnameserver " + servers._msmtp_dnsgeneral_address2);
								fwriter.flush();
								fwriter.close();
							}else{
								if(!dnsfile.exists()){
									FileWriter fwriter = new FileWriter(dnsfile);
									fwriter.append("nameserver 8.8.8.8\r\nnameserver 8.8.4.4");
									fwriter.flush();
									fwriter.close();
								}
							}
						}catch(Exception e){}
					}

        			
        			if (!running) { return; }
        			
        			// Before API 21 CPU_ABI is used, later the first SUPPORTED_ABIS entry; any ABI
        			// containing "x86", including x86_64, selects the x86 binary and every other
        			// selects arm.
        			String currentABI = "arm";
					if(android.os.Build.VERSION.SDK_INT < 21){
						currentABI = android.os.Build.CPU_ABI;
					}else{
						currentABI = android.os.Build.SUPPORTED_ABIS[0];
					}
					if(currentABI.toLowerCase().contains("x86")){
						phpBinaryName = "php-x86";
					}else{
						phpBinaryName = "php-arm";
					}
        			
        			if (!running) { return; }
        			
        			logger.log(logPrefix + "Checking data.", null);
					
        			/*
        			 * check if all required files are there
        			*/
        			if(!new File(phpBaseDir + phpBinaryName).exists()) {
        				logger.logError(logPrefix + "Error, PHP data not found.", null);
        				stop();
        				return;
        			}
        			// Both binary checks run after the ABI choice so the selected PHP binary is
        			// the one verified.
        			if(servers._msmtp_enable && !new File(msmtpBaseDir + msmtpBinaryName).exists()) {
        				logger.logError(logPrefix + "Error, MSMTP data not found.", null);
        				stop();
        				return;
        			}
        			
        			if (!running) { return; }
        			
					/*
					 * msmtp part
					 */
					if(servers._msmtp_enable){
						// msmtp config is written before php.ini because buildPhpIni reads
						// msmtpConfigPath.
						if(servers._msmtp_customlocationconfig_enable){
							msmtpConfigPath = writeCustomMsmtpConfig();
						}else{
							msmtpConfigPath = writeMsmtpConfig();
						}
					}
					
					if (!running) { return; }

					/*
					 * create php.ini if needed and get file name.
					 */
					if(servers._php_customlocationconfig_enable) {
						phpConfigPath = writeCustomPhpIni();
					}else {
						phpConfigPath = writePhpIni();
					}
					
					if (!running) { return; }
					
        			/*
        			 * continue starting
        			*/
					if(servers.general_servertype.equals("php1")){
						if(servers.general_ports_portforwarding && servers.general_port1_portforwarding != 0){
                			logger.log(logPrefix + "Using root for PHP port <1024.", null);
                			runAsRoot = true;
                		}
					}else{
						if(servers.general_ports_portforwarding && servers.general_port2_portforwarding != 0){
							logger.log(logPrefix + "Using root for PHP port <1024.", null);
							runAsRoot = true;
	                	}
					}
					if (!running) { return; }
					
					String execOptions = "";
					if(servers._php_customstartcommand_enable){
						execOptions = servers._php_customstartcommand_data
								.replace("%port%", "" + (servers.general_servertype.equals("php1") ? 
										(servers.general_ports_portforwarding && servers.general_port1_portforwarding != 0 ?
												servers.general_port1_portforwarding : servers.general_port1) : 
										(servers.general_ports_portforwarding && servers.general_port2_portforwarding != 0 ? 
										servers.general_port2_portforwarding : servers.general_port2)))
								.replace("%locationconfig%", phpConfigPath);
					}else{
						execOptions = "-a -b 127.0.0.1:" + (servers.general_servertype.equals("php1") ? 
								(servers.general_ports_portforwarding && servers.general_port1_portforwarding != 0 ?
										servers.general_port1_portforwarding : servers.general_port1) : 
								(servers.general_ports_portforwarding && servers.general_port2_portforwarding != 0 ? 
								servers.general_port2_portforwarding : servers.general_port2)) + " -c " + phpConfigPath;
					}
					
					if (!running) { return; }
					
					logger.log(logPrefix + "PHP loading.", null);
        			// Binary and options form one shell line, so the shell splits the options on
        			// spaces.
        			String[] cmd = {phpBaseDir + phpBinaryName + " " + execOptions};
					String phpReturned = runCommands(cmd, runAsRoot, "PHP");
					// Output containing any of these substrings is treated as a failed start and
					// the server is stopped.
					if(
                			phpReturned.contains("Couldn't create") ||
            				phpReturned.contains("failed") ||
            				phpReturned.contains("can't bind to port")
                			) {
						logger.logError(logPrefix + "PHP returned: " + phpReturned, null);
						stop();
			            return;	
            		}
					// runCommands keeps a leading newline, so trimming is needed to detect empty
					// output.
					if(phpReturned.trim().equals("")) {
						logger.log(logPrefix + "PHP loaded.", null);
					}else {
						logger.log(logPrefix + "PHP returned: " + phpReturned, null);
					}
					
					if (!running) { return; }

					// Started only after PHP has launched successfully.
					runner.prepare();
					runner.start();
					
					logger.log(logPrefix + "Listening for connections...", "");
					try{
						Thread.sleep(2000);
					}catch(InterruptedException ex){}
					
					// The tailed file is chosen the same way as the log path in buildMsmtpConfig;
					// each new line goes to onMsmtpLog.
					if(servers._msmtp_enable && servers._msmtp_enableextensivelog){
						if(servers._msmtp_customlocationlogfile_enable) {
		    				if(new File(servers._msmtp_customlocationlogfile_data).exists()) {
		    					logTailer = new FileTailer(new File(servers._msmtp_customlocationlogfile_data), 2000, true);
		    					logTailer.addListener(new FileTailer.LineListener() {
		    						@Override
		    						public void onLine(String line) {
		    							onMsmtpLog(line, "");
		    						}
		    					});
		    					logTailer.start();
		    				}
						}else {
							if(new File(msmtpServerDir + "log/msmtp.log").exists()) {
								logTailer = new FileTailer(new File(msmtpServerDir + "log/msmtp.log"), 2000, true);
								logTailer.addListener(new FileTailer.LineListener() {
									@Override
									public void onLine(String line) {
										onMsmtpLog(line, "");
									}
								});
								logTailer.start();
							}
						}
					}
					
					listening = true;
					
					// Polls every 500 ms until stop clears running, then shuts down the runner's
					// listeners and cleans up.
					while(running){
						try{
							Thread.sleep(500);
						}catch(InterruptedException ex){}
					}
					runner.stopListeners();
					runner.cleanup();
        		}catch(Exception ex){
        			// Any exception during startup goes through reportError, which also stops the
        			// server.
        			reportError("Error: " + ex.getMessage(), "");
        		}
            }
        });
		serverThread.start();
		
    	logger.log(logPrefix + "Server started", "started");
		
		return true;
	}

	/**
	 * Clears running first so the start thread and runCommands' read loop exit. Without a PID,
	 * waits 100 ms for the start thread, then falls back to killall by binary name. Kill failures
	 * are logged, never thrown, and it always returns true.
	 */
	public boolean stop() {
		logger.log(logPrefix + "Stopping server", "stopping");
		
		running = false;
		
		if(killCommand.equals("")) {
			// give the start thread a moment to find the PID
			try{
				Thread.sleep(100);
			}catch (Exception e){}
			if(killCommand.equals("")) {
				killCommand = "killall " + phpBinaryName;
			}
		}
        try {
        	ShellCommand shcom = ShellCommand.runCommands(new String[]{ execPath + killCommand }, runAsRoot, true);
        	
        	String errorMessage = shcom.errorText;
        	Integer exitCode = shcom.exitCode;
            String processOutput = shcom.output;
            
            if(errorMessage == null && exitCode == 0) {
        		logger.log(logPrefix + "Quit command ok, returned: \""+processOutput+"\"", "");
            }else {
            	logger.logError(logPrefix + "Quit command error: \""+errorMessage+"\" - Exit code: "+exitCode+" - Returned: \""+processOutput+"\"", "");
            }
        } catch (Exception e) { }
		
        // Guarded by the setting, but logTailer can still be null, which the catch absorbs.
        if(servers._msmtp_enableextensivelog){
			try{
				logTailer.stopTailing();
			}catch(Exception | Error ex){}
        }
		
		logger.log(logPrefix + "Server stopped", "stopped");
		
		return true;
	}

    /**
     * Starts sh, or su -c sh when asRoot, with stderr merged into stdout, writes each command and
     * then exit to its stdin, looks up the server's PID, and collects output for up to 5 seconds.
     * The result drops blank lines and those containing "--default-character-set".
     */
    public String runCommands(String[] command, boolean asRoot, String customString) throws Exception {
    	
		String[] cmd = {"sh"};
		  
		if(asRoot) {
			logger.log(logPrefix + "Starting "+customString+" server as root.", null);
		    cmd = new String[]{"su", "-c", "sh"};
		}

		Process process = new ProcessBuilder()
		  .command(cmd)
		  .redirectErrorStream(true)
		  .start();

		DataOutputStream os = new DataOutputStream(process.getOutputStream());

		for(String single : command) {
			os.writeBytes(single + "\n");
		}
		os.writeBytes("exit\n");
		os.flush();
		
		// On failure killCommand becomes killall by binary name, which hits every server using the
		// same binary.
		if(!findPid()) {
			killCommand = "killall " + phpBinaryName;
			logger.logError(logPrefix + "Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
		}
		
		BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String returnMsg="\n";
		
		// collect the process output for a short while
		long maxTimeToWait = 5000; //aka 5 seconds
		long startTime = new Date().getTime();
		long endTime = new Date().getTime();
		// Polls ready() so readLine never blocks; the loop ends after 5000 ms or as soon as
		// running is cleared.
		while (running && ((endTime-startTime)<maxTimeToWait)) {
			endTime = new Date().getTime();
			if(input.ready()){
				String s = input.readLine();
				if(s == null || s.trim().equals("") || s.contains("--default-character-set")) {
					continue;
				}
				returnMsg += s + "\n";
			}
		};
		// returnMsg starts as "\n", so no output gives "" and one line "x" gives "\nx".
		if(returnMsg.endsWith("\n")) {
			returnMsg = returnMsg.substring(0, returnMsg.length()-1);
		}
		
		return returnMsg;
		
    }

    /**
     * Result of the socket lookup: not found with an empty path unless a branch sets both.
     */
    static class SocketInfo {
        public boolean found = false;
        public String socketPath = "";
    }
    /**
     * "disabled" returns not found; "custom" returns the configured path; "mysql_server_selected"
     * uses this server's own mysql directory or the listed server whose full id matches; the
     * remaining types pick one MySQL server by timestamp. The path is always <mysql
     * servers>/<short id>/tmp/mysql.sock.
     */
    public SocketInfo findMysqlSocket() {
    	SocketInfo result = new SocketInfo();
    	result.socketPath = "";

    	if(servers._php_mysql_type.equals("disabled")) {
    		//MySQL disabled
    		return result;
    	}else if(servers._php_mysql_type.equals("custom")) {
    		result.found = true;
    		result.socketPath = servers._php_mysql_custom_socketpath;
    		return result;
    	}
    	
    	if(serverList == null) {
    		logger.logError(logPrefix + "Error getting MySQL servers.", "");
    		return result;
    	}
    	
		if(servers._php_mysql_type.equals("mysql_server_selected")){
			// "server_this" builds the path from this server's own short id.
			if(servers._php_mysql_server.equals("server_this")) {
				//use this MySQL Server
				result.found = true;
		    	result.socketPath = mysqlServerDir + "tmp/mysql.sock";
		    	int port = servers.general_ports_portforwarding ? 
		    			(servers.general_servertype.equals("mysql1") ? 
		    					servers.general_port1_portforwarding != 0 ? servers.general_port1_portforwarding : servers.general_port1 : 
		    					servers.general_port3_portforwarding != 0 ? servers.general_port3_portforwarding : servers.general_port3) : 
		    			(servers.general_servertype.equals("mysql1") ? servers.general_port1 : servers.general_port3);
		    	return result;
			}else {
				//use selected MySQL Server
				for (DataSaveServersMini s2 : serverList) {
					// Matches on the full id but builds the path from the short id; with no match
					// found stays false.
					if(s2.general_uniqueid.equals(servers._php_mysql_server)) {
						result.found = true;
						result.socketPath = mysqlServersDir + s2.general_uniqueid_short + File.separator + "tmp/mysql.sock";
				    	int port = s2.general_ports_portforwarding ? 
				    			(s2.general_servertype.equals("mysql1") ? 
				    					s2.general_port1_portforwarding != 0 ? s2.general_port1_portforwarding : s2.general_port1 : 
				    					s2.general_port3_portforwarding != 0 ? s2.general_port3_portforwarding : s2.general_port3) : 
				    			(s2.general_servertype.equals("mysql1") ? s2.general_port1 : s2.general_port3);
						break;
					}
				}
		    	return result;
			}
		}
    	
		// Chooses among servers whose type contains "mysql": "_first" types keep the smallest
		// timestamp and "_last" types the largest. With created_first and created 300, 100, 200
		// the first is taken, 100 replaces it, 200 is skipped, so the second server wins; ties
		// keep the earlier one.
		DataSaveServersMini mysqlSelectedServer = null;
		long selected = 0;
		for (DataSaveServersMini s2 : serverList) {
			if(!s2.general_servertype.contains("mysql")) {
				continue;
			}
			// 0 means nothing chosen yet, so a candidate whose timestamp is 0 is replaced by the
			// next one as if it were first.
			if(selected == 0) {
				//nothing selected yet
				if(servers._php_mysql_type.equals("mysql_server_created_first")){
					selected = s2.statistics_created;
				}else if(servers._php_mysql_type.equals("mysql_server_created_last")){
					selected = s2.statistics_created;
				}else if(servers._php_mysql_type.equals("mysql_server_modified_first")){
					selected = s2.statistics_edited;
				}else if(servers._php_mysql_type.equals("mysql_server_modified_last")) {
					selected = s2.statistics_edited;
				}else if(servers._php_mysql_type.equals("mysql_server_started_first")) {
					selected = s2.statistics_startedlast;
				}else if(servers._php_mysql_type.equals("mysql_server_started_last")) {
					selected = s2.statistics_startedlast;
				}else{
					continue;
				}
			}else{
				long compareTo;
				if(servers._php_mysql_type.equals("mysql_server_created_first")){
					compareTo = s2.statistics_created;
					if(compareTo < selected) {
						selected = compareTo;
					}else{
						continue;
					}
				}else if(servers._php_mysql_type.equals("mysql_server_created_last")){
					compareTo = s2.statistics_created;
					if(compareTo > selected) {
						selected = compareTo;
					}else{
						continue;
					}
				}else if(servers._php_mysql_type.equals("mysql_server_modified_first")){
					compareTo = s2.statistics_edited;
					if(compareTo < selected) {
						selected = compareTo;
					}else{
						continue;
					}
				}else if(servers._php_mysql_type.equals("mysql_server_modified_last")) {
					compareTo = s2.statistics_edited;
					if(compareTo > selected) {
						selected = compareTo;
					}else{
						continue;
					}
				}else if(servers._php_mysql_type.equals("mysql_server_started_first")) {
					compareTo = s2.statistics_startedlast;
					if(compareTo < selected) {
						selected = compareTo;
					}else{
						continue;
					}
				}else if(servers._php_mysql_type.equals("mysql_server_started_last")) {
					compareTo = s2.statistics_startedlast;
					if(compareTo > selected) {
						selected = compareTo;
					}else{
						continue;
					}
				}else{
					continue;
				}
			}
			mysqlSelectedServer = s2;
		}
		// Without any chosen server the default not-found result is returned.
		if(mysqlSelectedServer != null) {
			result.found = true;
			result.socketPath = mysqlServersDir + mysqlSelectedServer.general_uniqueid_short + File.separator + "tmp/mysql.sock";
	    	int port = mysqlSelectedServer.general_ports_portforwarding ? 
	    			(mysqlSelectedServer.general_servertype.equals("mysql1") ? 
	    					mysqlSelectedServer.general_port1_portforwarding != 0 ? mysqlSelectedServer.general_port1_portforwarding : mysqlSelectedServer.general_port1 : 
	    					mysqlSelectedServer.general_port3_portforwarding != 0 ? mysqlSelectedServer.general_port3_portforwarding : mysqlSelectedServer.general_port3) : 
	    			(mysqlSelectedServer.general_servertype.equals("mysql1") ? mysqlSelectedServer.general_port1 : mysqlSelectedServer.general_port3);
		}
		return result;
    }

	/**
	 * Drops empty lines, trims, and strips path prefixes from most specific to least, so the
	 * per-server directory is removed before its parents. Lines arriving after stop are logged as
	 * errors.
	 */
	public void onMsmtpLog(String log, String nothing) {
		try{
			if(log == null || log.trim().equals("")) {
				return;
			}
			log = log.trim();
			if(log.contains(msmtpServerDir)){log = log.replaceAll(msmtpServerDir, "");}
			if(log.contains(msmtpServersDir)){log = log.replaceAll(msmtpServersDir, "");}
			if(log.contains(msmtpBaseDir)){log = log.replaceAll(msmtpBaseDir, "");}
			if(log.contains(msmtpDir)){log = log.replaceAll(msmtpDir, "");}
			if(log.contains(baseDir)){log = log.replaceAll(baseDir, "");}
			
			if(!running) {
				logger.logError("MSMTP - " + log, null);
			}else{
				logger.log("MSMTP - " + log, null);
			}
		}catch (Exception | Error e){}
	}
	
}
