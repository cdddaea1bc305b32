package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * The host app's settings ("_DataSaveSettings"). _version is this servers package's version: the
 * service refuses a host whose settings carry another one.
 */
public class DataSaveSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String general_packagename;
	public String general_packagename_service;
	public boolean settings_showserviceicon_packc;
}
