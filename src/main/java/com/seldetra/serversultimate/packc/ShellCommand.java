/*
 * Runs shell commands in a child sh process, optionally through su -c, and collects its output
 * with stderr merged into stdout. startNormal writes each command, followed by exit, to the
 * shell's stdin. startShell instead runs a script file whose path is held in command. With wait
 * set, both poll checkFinished until the process exits or timeoutMs passes, and on timeout they
 * destroy the process and set exitCode to 800. The static helpers build an instance, start it and
 * return it, or return null if any step throws.
 */
package com.seldetra.serversultimate.packc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

public class ShellCommand {
	Process process;
	
	boolean           rootMode = false;
	String            command;
	String[]          commands;
	/**
	 * Cleared once checkFinished sees the process exit, or when close runs.
	 */
	boolean           running = true;
	BufferedReader    reader;
	DataOutputStream  stdin;
	public int        exitCode;
	int               timeoutMs = 10000;
	/**
	 * Filled by checkFinished with whatever output is buffered at exit, or set to "Process hangs"
	 * on timeout.
	 */
	String            output = "";
	String            errorText = "";
	
	/** stores the command setup; nothing is started until a start method is called */
	public ShellCommand(String cmd, String[] lcommands, String script, boolean lrootMode, int ltimeoutMs) {
		commands = lcommands;
		command = cmd;
		rootMode = lrootMode;
		timeoutMs = ltimeoutMs;
	}
	/** runs the list of commands right away */
	public static ShellCommand runCommands(String[] lcommands, boolean asroot, boolean wait) {
		// The default timeout is 8000 ms, and it only matters when wait is true.
		return runCommandsWithTimeout(lcommands, asroot, wait, 8000);
	}

	/** runs the list of commands right away either with or without a timeout */
	public static ShellCommand runCommandsWithTimeout(String[] lcommands, boolean asroot, boolean wait, int timeout) {
		try {
			ShellCommand mpcmd = new ShellCommand("", lcommands, "runNormalCommands", asroot, timeout);
			mpcmd.startNormal(wait);
			return mpcmd;
    	} catch(Exception e) {
			String output = "err:" + e.getMessage();
    	}
		return null;
	}
	
	/** writes the commands to the script file [s] and runs it right away */
	public static ShellCommand runScript(String s, String[] forceCommands, boolean asroot, boolean wait) {
		return runScriptWithTimeout(s, forceCommands, asroot, wait, 8000);
	}
	
	/** writes the commands to the script file [s] and runs it right away either with or without a timeout */
	public static ShellCommand runScriptWithTimeout(String s, String[] forceCommands, boolean asroot, boolean wait, int timeout) {
		try {
			// Overwrites the file with one command per line, then closes it before sh reads it.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(s)));
			for (String cmd : forceCommands)
			    out.println(cmd);
			out.flush();
			out.close();
			
			ShellCommand mpcmd = new ShellCommand(s, null, "runSHCommandSU", asroot, timeout);
			mpcmd.startShell(wait);
			return mpcmd;
		} catch(Exception e) {
			String output = "err:" + e.getMessage();
			
		}
		return null;
	}

	/** runs the script file through sh, optionally waiting until it finishes or times out */
	public String startShell(boolean wait) {
		output = "";
		running = true;
		try {
			if (rootMode)
				process = new ProcessBuilder()
					.command("su", "-c", "sh " + command)
					.redirectErrorStream(true)
					.start();
			else
				process = new ProcessBuilder()
				.command("sh", command)
				.redirectErrorStream(true)
				.start();
			
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		} catch (Exception e) {
			Log.e("startSH", "Failure starting:"+e.getMessage());
			// The cause's message becomes the return value, while a successful start returns null.
			errorText = e.getCause().getMessage();
			return errorText;
		}
		
		if(wait) {
			long startTime = new Date().getTime();
			long currentTime = new Date().getTime();
			// Spins without sleeping and calls checkFinished on each pass. With the 8000 ms
			// default, a shell still alive 8 s after it started is destroyed below.
			while(running && (currentTime - startTime) < timeoutMs) {
				currentTime = new Date().getTime();
				running = !checkFinished();
			}
			if (running) {
				close();
				exitCode = 800;
				output = "Process hangs";
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// Null means the process started and, when waiting, has either finished or been stopped on
		// timeout.
		errorText = null;
		return null;
	}
	
	/** reads the available output lines, skipping emulator noise */
	public String readOutput() {
		if (reader == null) return null;
		String out = "";
		try {
			// ready only admits lines already buffered, so this never blocks and can return
			// partial output while the process still runs.
			while(reader.ready()) {
				String line = reader.readLine();
				if (line == null) return out;
				// Drops lines containing either marker. Each kept line gets a leading newline, so
				// a non-empty result starts with "\n".
				if (!line.contains("FIX ME") && !line.contains("not implemented on Android")) out += "\n" + line;
			}
		} catch (Exception e) {
			return null;
		}
		return out;
	}
	
	public boolean hasOutput() {
		try {
			return reader.ready();
		} catch (IOException e) {}
		return false;
	}

	/** feeds the commands to an interactive sh, optionally waiting until it finishes or times out */
	public String startNormal(boolean wait) {
		output = "";
		running = true;
		try {
			if (rootMode)
				process = new ProcessBuilder()
					.command("su", "-c", "sh")
					.redirectErrorStream(true)
					.start();
			else
				process = new ProcessBuilder()
				.command("sh")
				.redirectErrorStream(true)
				.start();
			
			stdin = new DataOutputStream(process.getOutputStream());
			for (String element: commands) {
				stdin.writeBytes(element+"\n");
			}
			// The trailing exit makes the shell end after the last command, which is what lets
			// checkFinished observe an exit value.
			stdin.writeBytes("exit\n");
			stdin.flush();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		} catch (Exception e) {
			Log.e("startNormal", "Failure starting:"+e.getMessage());
			errorText = e.getCause().getMessage();
			return errorText;
		}
		
		if(wait) {
			long startTime = new Date().getTime();
			long currentTime = new Date().getTime();
			while(running && (currentTime - startTime) < timeoutMs) {
				currentTime = new Date().getTime();
				running = !checkFinished();
			}
			if (running) {
				close();
				exitCode = 800;
				output = "Process hangs";
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		errorText = null;
		return null;
	}
	public void close() {
		try {
			if (stdin != null) stdin.close();
		} catch (Exception e) {
		}
		try {
			if (reader != null) reader.close();
		} catch (Exception e) {
		}
		// Requires a live process and leaves process null afterwards, so close must run at most
		// once per start.
		process.destroy();
		process = null;
		running = false;
	}

	public boolean checkFinished() {
		try {
			// exitValue throws while the process is still running; that is how "not finished yet"
			// is detected.
			exitCode = process.exitValue();
		} catch(Exception e) {
			return false;
		}
		if (hasOutput()) output+=readOutput();
		// Once the exit is seen, the remaining output has already been appended, so the streams
		// and process can be released.
		close();
		return true;
	}
}
