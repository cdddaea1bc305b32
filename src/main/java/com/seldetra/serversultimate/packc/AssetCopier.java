package com.seldetra.serversultimate.packc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the raw zip packages out of the app and unpacks them. The server classes call each step
 * under several names.
 */
public class AssetCopier {

	public static void copyRawResource(Context context, int rawId, String destFile) throws IOException {
		InputStream in = context.getResources().openRawResource(rawId);
		OutputStream out = new FileOutputStream(destFile);
		try {
			FileUtil.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}
	public static void extractRaw(Context context, int rawId, String destFile) throws IOException {
		copyRawResource(context, rawId, destFile);
	}
	public static void copyRaw(Context context, int rawId, String destFile) throws IOException {
		copyRawResource(context, rawId, destFile);
	}

	/** unpacks dir + zipName into dir **/
	public static void unzip(String dir, String zipName) throws IOException {
		unzipExcluding(dir, zipName, null);
	}

	/** as unzip, but leaves out the entries under prefix (so existing databases stay) **/
	public static void unzipExcluding(String dir, String zipName, String prefix) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(dir + zipName));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (prefix != null && entry.getName().startsWith(prefix))
					continue;
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						FileUtil.copy(zip, out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/** unpacks a web package into the data dir (the parent of getFilesDir) and writes its marker **/
	public static void extractRawResource(Context context, int rawId, String folder, String versionMarker) throws IOException {
		String dataDir = context.getFilesDir().getParent() + File.separator;
		copyRawResource(context, rawId, dataDir + folder + ".zip");
		unzip(dataDir, folder + ".zip");
		new File(dataDir + folder + ".zip").delete();
		new File(dataDir + folder + File.separator + versionMarker).createNewFile();
	}
	public static void extractRawTo(Context context, int rawId, String folder, String versionMarker) throws IOException {
		extractRawResource(context, rawId, folder, versionMarker);
	}
	public static void installPackage(Context context, int rawId, String folder, String versionMarker) throws IOException {
		extractRawResource(context, rawId, folder, versionMarker);
	}
}
