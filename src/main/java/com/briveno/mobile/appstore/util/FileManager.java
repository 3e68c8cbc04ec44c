/*
 * Thin facade that passes file deletion, app install, uninstall and app launch straight to
 * FileManipulation.
 */
package com.briveno.mobile.appstore.util;

import android.content.Context;

/**
 * 文件操作
 */
public class FileManager {
	/**
	 * 删除文件
	 */
	public static boolean delFile(String pPath) {
		return FileManipulation.delFile(pPath);
	}
	
	/**
	 * 安装软件
	 * 
	 * @param pLocalPath 软件存放的本地路径
	 * @param pContext 安装软件的环境上下文
	 * @throws Exception 抛出安装异常
	 */
	public static void install(String pLocalPath, Context pContext)
			throws Exception {
		// Any exception thrown by FileManipulation.install reaches the caller unchanged.
		FileManipulation.install(pLocalPath, pContext);
	}

	public static void uninstall(String pPackageName, Context pContext) {
		FileManipulation.uninstall(pPackageName, pContext);
	}

	public static void openApp(String pPackageName, Context pContext) {
		FileManipulation.openApp(pPackageName, pContext);
	}
}
