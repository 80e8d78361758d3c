package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.File;

public class FileUtils {
	/**
	 * Deletes everything under file except the kept paths and what is inside them. The file
	 * itself is never deleted; a folder that holds a kept path stays too (it is not empty).
	 */
	public static void deleteFile(File file, String... keptPaths) {
		File[] children = file.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (!isKept(child, keptPaths)) {
				// Children go first, because File.delete removes only an empty folder. Its result
				// is ignored, so a folder still holding a kept path stays.
				deleteFile(child, keptPaths);
				child.delete();
			}
		}
	}

	private static boolean isKept(File file, String[] keptPaths) {
		String path = file.getAbsolutePath();
		for (String keptPath : keptPaths) {
			// Exact match of absolute paths; a relative kept path resolves against the working
			// directory.
			if (new File(keptPath).getAbsolutePath().equals(path)) {
				return true;
			}
		}
		return false;
	}
}
