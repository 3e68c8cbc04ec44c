package com.briveno.framework.util;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>MimeTypeUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>MimeType相关辅助类</li>
 * </ul>
 * </p>
 * 
 */

public class MimeTypeUtil {
	/**
	 * 普通文本文件的 Mime Type
	 */
	public static String TEXT_PLAIN = "text/plain";
	/**
	 * HTML文件的 Mime Type
	 */
	public static String TEXT_HTML = "text/html";
	/**
	 * XML文件的 Mime Type
	 */
	public static String TEXT_XML = "text/xml";
	/**
	 * JPG／JPEG图片文件的 Mime Type
	 */
	public static String IMAGE_JPEG = "image/jpeg";
	/**
	 * PNG图片文件的 Mime Type
	 */
	public static String IMAGE_PNG = "image/png";

	/**
	 * MPG／MPEG视频文件的 Mime Type
	 */
	public static String VIDEO_MPEG = "video/mpeg";

	/**
	 * 音频文件的 Mime Type
	 */
	public static String AUDIO_MPEG = "audio/mpeg";

	/**
	 * 二进制字节流的 Mime Type
	 */
	public static String APPLICATION_OCTET_STREAM = "application/octet-stream";

	/**
	 * json数据的 Mime Type
	 */
	public static String APPLICATION_JSON = "application/json";

	/**
	 * 默认的Mime Type
	 */
	public static String DEFAULT = TEXT_PLAIN;

	/**
	 * 获取文件名的Mime Type
	 * 
	 * @param str
	 *            esp: test.doc
	 * @return Mime Type
	 */
	public static String getMimeType(String str) {
		// Lookup is by file name extension only, through the JDK's file name map.
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		String type = fileNameMap.getContentTypeFor(str);
		// Unknown extensions fall back to DEFAULT, which is text/plain.
		if (type == null) {
			type = DEFAULT;
		}
		return type;
	}

	/**
	 * 获取文件名的Mime Type
	 * 
	 * @param str
	 *            esp: test.doc
	 * @param defMT
	 *            如果用文件后缀名查找不到MimeType，返回的默认值
	 * @return Mime Type
	 */
	public static String getMimeType(String str, String defMT) {
		// Unlike the single-argument form, an unknown extension returns defMT, which may be null.
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		String type = fileNameMap.getContentTypeFor(str);
		if (type == null) {
			type = defMT;
		}
		return type;
	}

	/**
	 * 判断是不是普通的文本数据
	 * 
	 * @param fileMimeType
	 *            Mime Type
	 * @return 返回是不是普通的文本数据
	 */
	public static boolean isTextType(String fileMimeType) {
		// The argument must be non-null. Matching is on the "text/" prefix, so text/html and
		// text/xml also count.
		return fileMimeType.startsWith("text/");
	}
}
