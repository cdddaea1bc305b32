package com.seldetra.serversultimate.packc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File work of the server classes: reading and writing configs, chmod through the shell, copying
 * and deleting folders. The server classes call some of these under several names.
 */
public class FileUtil {

	/** the file's text, or null when it can't be read **/
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
	public static String read(String path) {
		return readFile(path);
	}

	public static void writeFile(String path, String text) throws IOException {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	public static void write(String path, String text) throws IOException {
		writeFile(path, text);
	}

	/** runs chmod; a missing path is no error **/
	public static void chmod(String path, String mode) {
		try {
			if (new File(path).exists())
				new ProcessBuilder("chmod", mode, path).redirectErrorStream(true).start().waitFor();
		} catch (Exception e) {
		}
	}

	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			target.mkdirs();
			String[] names = source.list();
			if (names != null)
				for (String name : names)
					copyDirectory(new File(source, name), new File(target, name));
		} else {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	/** removes a file, or a folder with all it holds **/
	public static void delete(File file) {
		delete(file, false);
	}
	public static void deleteRecursive(File file) { delete(file, false); }
	public static void remove(File file) { delete(file, false); }

	/** with onlyContent a folder is emptied but kept; a plain file is deleted either way **/
	public static void delete(File file, boolean onlyContent) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child, false);
		if (!onlyContent || !file.isDirectory())
			file.delete();
	}
	public static void clear(File file, boolean onlyContent) { delete(file, onlyContent); }
	public static void clean(File file, boolean onlyContent) { delete(file, onlyContent); }
	public static void remove(File file, boolean onlyContent) { delete(file, onlyContent); }
	public static void deleteFile(File file, boolean onlyContent) { delete(file, onlyContent); }
}
