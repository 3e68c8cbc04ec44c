package com.briveno.framework.util;

import android.util.Log;

import com.briveno.framework.support.os.Debug;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>FileUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>文件辅助类</li>
 * </ul>
 * </p>
 * 
 */

public class FileUtil {
	private static final String TAG = FileUtil.class.getSimpleName();

	/**
	 * 如果文件不存在则创建文件（包括父目录）
	 * 
	 * @param path
	 *            文件路径
	 * @return 返回文件；路径为空、是目录或创建失败时返回null
	 */
	public static File createFileIfNeed(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		final File file = new File(path);
		try {
			// An existing file is returned as-is, with its content untouched.
			if (file.isFile()) {
				return file;
			}
			if (file.exists()) {
				// A directory (or other non-file) is in the way.
				if (Debug.enable()) {
					Log.w(TAG, "createFileIfNeed, not a file: " + path);
				}
				return null;
			}
			final File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
				if (Debug.enable()) {
					Log.w(TAG, "createFileIfNeed, can't create dir: " + parent);
				}
				return null;
			}
			// createNewFile returns false when another thread created it first, which is fine.
			if (!file.createNewFile() && !file.isFile()) {
				return null;
			}
			return file;
		} catch (Exception e) {
			if (Debug.enable()) {
				Log.w(TAG, "createFileIfNeed " + path, e);
			}
			return null;
		}
	}

	/**
	 * 在给定目录下创建一个唯一的临时文件
	 * 
	 * @param dir
	 *            目录，不存在时会被创建
	 * @return 返回新建的空文件
	 * @throws IOException
	 *             无法创建时
	 */
	public static File createTempFile(File dir) throws IOException {
		if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("can't create dir " + dir);
		}
		return File.createTempFile("tmp", ".tmp", dir);
	}

	/**
	 * 删除文件或目录（目录会被递归删除）
	 * <p>
	 * 文件不存在时视为成功
	 * </p>
	 * 
	 * @param file
	 * @throws IOException
	 *             删除失败时
	 */
	public static void delete(File file) throws IOException {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			final File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		// exists() is checked again because the file may vanish between the two calls.
		if (!file.delete() && file.exists()) {
			throw new IOException("can't delete " + file);
		}
	}

	/**
	 * 删除文件或目录，忽略null和任何失败
	 * 
	 * @param file
	 */
	public static void deleteQuietly(File file) {
		try {
			delete(file);
		} catch (Exception e) {
			if (Debug.enable()) {
				Log.w(TAG, "deleteQuietly " + file, e);
			}
		}
	}
}
