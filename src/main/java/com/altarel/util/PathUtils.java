package com.altarel.util;

import java.io.File;

/**
 * Collection of path utility functions.
 */
public final class PathUtils {
	
	/**
	 * Convenience function that returns the file name of a path with its extension removed.
	 * 
	 * @param path a path
	 * @return the file name of the input path with its extension removed, if any
	 */
	public static String getFileNameWithoutExtension(String path) {
		// lastIndexOf returns -1 when there is no slash, so start + 1 is 0 and the whole string is
		// used.
		int start = path.lastIndexOf('/');
		int end = path.lastIndexOf('.');
		if (end == -1) {
			end = path.length();
		}

		// A dot before the last slash belongs to a directory, so everything after the slash is
		// returned. Example: "a.b/c" gives "c", and "/x/y.jpg" gives "y".
		if (end > start) {
			return path.substring(start + 1, end);
		} else {
			return path.substring(start + 1);
		}			
	}
	
	/**
	 * Convenience function that appends the specified path segment to an existing path.
	 * If the path does not end in a path segment separator (/) and the specified path segment
	 * does not start with one, a separator will be inserted.
	 * 
	 * @param path a path
	 * @param pathSegment the path segment to append
	 * @return the resulting path
	 */
	public static String joinPath(String path, String pathSegment) {
		int pathLength = path.length();
		int pathSegmentLength = pathSegment.length();
		StringBuilder sb = new StringBuilder(pathLength + 1 + pathSegmentLength);
		sb.append(path);
		// No separator is added when either side is empty; when both sides have one, the result
		// keeps a double slash. Example: "a/" with "/b" gives "a//b".
		if (pathLength > 0 &&
			path.charAt(pathLength - 1) != '/' && 
			pathSegmentLength > 0 &&
			pathSegment.charAt(0) != '/') {
			sb.append('/');
		}
		sb.append(pathSegment);

		return sb.toString();
	}
	
	/**
	 * Replaces the extension of the specified path. If the path has no extension,
	 * the specified one is appended. A null or empty extension removes the existing one.
	 * 
	 * @param path a path
	 * @param extension the new extension, without the dot separator
	 * 
	 * @return the resulting path
	 */
	public static String replaceExtension(String path, String extension) {
		int idx = path.lastIndexOf('.');
		// A dot at index 0 or inside a directory is not treated as an extension, so ".bashrc"
		// becomes ".bashrc.txt". The appended extension keeps its case, while a replacing one is
		// lowercased.
		if (idx <= 0 || idx <= path.lastIndexOf('/')) {
			// no extension to replace, append one
			return (extension == null || extension.length() == 0) ? path : path + "." + extension;
		}
		
		// truncate path
		path = path.substring(0, idx);
		if (extension != null && extension.length() > 0) {
			// append extension, making sure it's lowercased
			path += ".";
			path += extension.toLowerCase();
		}
		
		return path;
	}	

	/**
	 * Returns the parent path by stripping off the last segment (after the final '/')
	 * from the input path.
	 * 
	 * @param path a filesystem or URL path
	 * @return the parent path
	 */
	public static String getParentPath(String path) {
		int idx = path.lastIndexOf('/');
		// With no slash the path is returned unchanged; "/a" gives "".
		if (idx >= 0) {
			path = path.substring(0, idx);
		} 
		
		return path;
	}

	/**
	 * Returns the extension of the input filename or URL without the dot separator prefix. 
	 * If the path does not have a file extension, an empty string will be returned.
	 * 
	 * @param path the local or remote file path
	 * 
	 * @return the extension of the file without the dot separator prefix
	 */
	public static String getExtension(String path) {
		int idx = path.lastIndexOf('.');
		// Example: "dir/Photo.JPG" gives "jpg", while "dir.v2/file" gives "".
		if (idx > 0 && idx > path.lastIndexOf('/')) {
			return path.substring(idx + 1).toLowerCase();
		}
		
		return "";
	}

	/**
	 * Returns the file name part of the input filename or URL. 
	 * If the path does not contain '/', an empty string will be returned.
	 * 
	 * @param path the local or remote file path
	 * 
	 * @return the file name part of the specified path
	 */
	public static String getFileName(String path) {
		int idx = path.lastIndexOf('/');
		return idx >= 0 ? path.substring(idx + 1) : "";
	}

	/**
	 * Returns whether the specified child path is inside the specified parent directory.
	 * 
	 * @param childPath the child path
	 * @param parentDir the parent directory
	 * @return whether the specified child path is inside the specified parent directory
	 */
	public static boolean isPathInside(String childPath, File parentDir) {
		return ((childPath != null && parentDir != null) ? PathUtils.isPathInside(childPath, parentDir.getAbsolutePath()) : false);
	}
	
	/**
	 * Returns whether the specified child path is inside the specified parent path.
	 * 
	 * @param childPath the child path
	 * @param parentPath the parent path
	 * @return whether the specified child path is inside the specified parent path
	 */
	public static boolean isPathInside(String childPath, String parentPath) {
		// The character after the prefix must be '/', so "/data/appx" is not inside "/data/app",
		// and the parent path itself is not inside. A parent ending in '/' therefore never
		// matches. A null parentPath with a non-null child throws.
		if (childPath != null && childPath.startsWith(parentPath)) {
			int parentLength = parentPath.length();
			if (childPath.length() > parentLength && childPath.charAt(parentLength) == '/') {
				return true;
			}
		}
		
		return false;
	}

}
