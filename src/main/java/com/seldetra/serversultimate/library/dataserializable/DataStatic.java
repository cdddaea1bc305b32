/*
 * Marker file names, one per unpacked package: the caddy, lighttpd, nginx, php, msmtp and mysql
 * packages each have a base and a data marker, and the four web tools after them have one each.
 */
package com.seldetra.serversultimate.library.dataserializable;

/**
 * Names of the marker files written once a package has been unpacked; a new name makes every
 * server unpack its files again.
 */
public class DataStatic {
	/**
	 * AssetCopier.extractRawResource creates the marker as an empty file inside the folder it has
	 * just unpacked, so only the name matters, never the content.
	 */
	public static final String _version_caddy_base = "version_caddy_base_1";
	public static final String _version_caddy_data = "version_caddy_data_1";
	public static final String _version_lighttpd_base = "version_lighttpd_base_1";
	public static final String _version_lighttpd_data = "version_lighttpd_data_1";
	public static final String _version_nginx_base = "version_nginx_base_1";
	public static final String _version_nginx_data = "version_nginx_data_1";
	public static final String _version_php_base = "version_php_base_1";
	public static final String _version_php_data = "version_php_data_1";
	public static final String _version_msmtp_base = "version_msmtp_base_1";
	public static final String _version_msmtp_data = "version_msmtp_data_1";
	public static final String _version_mysql_base = "version_mysql_base_1";
	public static final String _version_mysql_data = "version_mysql_data_1";
	/**
	 * Single markers, with no base/data split, follow from here on.
	 */
	public static final String _version_phpmyadmin = "version_phpmyadmin_1";
	public static final String _version_phpsysinfo = "version_phpsysinfo_1";
	public static final String _version_phpfilemanager = "version_phpfilemanager_1";
	public static final String _version_novncwebclient = "version_novncwebclient_1";
}
