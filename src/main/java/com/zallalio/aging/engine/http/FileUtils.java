package com.zallalio.aging.engine.http;

import java.io.File;

public class FileUtils {

	/**
	 * Checks if a file exists on the filesystem.
	 *
	 * @param pathname The path name to check
	 * @return true if the file exists; false, otherwise
	 */
	public static boolean checkFileExists(String pathname) {
		if (StringUtils.isEmpty(pathname))
			return false;

		File file = new File(pathname);
		// A directory at the path counts as absent; only an existing regular file returns true.
		return file.exists() && file.isFile();
	}
}
