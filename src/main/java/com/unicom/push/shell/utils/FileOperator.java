/*
 * Deletes a path recursively, emptying each directory depth-first before removing the directory
 * itself.
 */
package com.unicom.push.shell.utils;

import java.io.File;

/**
 * 文件操作
 */
public final class FileOperator {

	/**
	 * 删除文件，或删除文件夹及其全部内容；路径不存在时什么也不做
	 */
	public static void remove(String path) {
		remove(new File(path));
	}

	private static void remove(File file) {
		// listFiles returns null for plain files and missing paths, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				remove(child);
			}
		}
		file.delete();
	}
}
