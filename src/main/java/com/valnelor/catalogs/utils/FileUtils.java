/*
 * Checks whether a path exists and creates a directory with its missing parents, returning true
 * when the path already exists, even as a file.
 */
package com.valnelor.catalogs.utils;

import java.io.File;

public class FileUtils {
	
	public boolean exists(String filePath) {
		File newFile = new File(filePath);
		return newFile.exists();
	}
	
	public boolean createDirectoryIfNotExists(String dirPath) {
		
		if (!exists(dirPath)) {	
			File newFile = new File(dirPath);
			return newFile.mkdirs();
		}
		
		return true;
		
	}

}
