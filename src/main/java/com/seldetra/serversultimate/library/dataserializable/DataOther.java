package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * Where the shell tools (ps, grep, kill, killall) are found: _exec_path_escaped_inclspace is put
 * in front of each of them, so an empty one means the system's own tools on the PATH.
 */
public class DataOther implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _exec_filename = "";
	public String _exec_path_escaped_inclspace = "";
}
