package com.briveno.framework.util;

import com.briveno.framework.net.ICancelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>IOUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>IO辅助类</li>
 * </ul>
 * </p>
 * 
 */

public class IOUtil {

	/**
	 * <b>支持取消的</b>输入流拷贝数据到输出流
	 * 
	 * @param is
	 * @param os
	 * @param cancelables
	 * @return 返回流的大小
	 * @throws Exception
	 */
	public static long copy(InputStream is, OutputStream os,
			ICancelable... cancelables) throws Exception {
		// Cancellation is checked before each read of up to 8192 bytes, so a canceled copy stops
		// early with partial output.
		byte[] buf = new byte[8192];
		int readed = 0;
		long total = 0;
		// 每次读取前检测是否被取消
		while (!CancelUtil.isCanceled(cancelables)) {
			readed = is.read(buf);
			if (readed == -1) {
				break;
			}
			// 累计读取的字节数
			total += readed;
			// 写入到输出流
			os.write(buf, 0, readed);
		}
		// Output is flushed on both normal end and cancellation; neither stream is closed here.
		os.flush();
		// Bytes actually written, which is less than the stream length if canceled.
		return total;
	}

	/**
	 * 读取UTF8编码的字符串
	 * 
	 * @param is
	 * @param cancelables
	 * @return 返回字符串
	 */
	public static String readString(InputStream is, ICancelable... cancelables) {
		String str = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		byte[] buf = new byte[8192];
		int readed = 0;
		try {
			// 每次读取前检测是否被取消
			while (!CancelUtil.isCanceled(cancelables)) {
				readed = is.read(buf);
				if (readed == -1) {
					break;
				}
				// 写入到输出流
				baos.write(buf, 0, readed);
			}
			// On cancellation, whatever was read so far is decoded.
			str = baos.toString("UTF-8");
		} catch (IOException e) {
			// On a read failure the result is null, not partial text.
			e.printStackTrace();
		}
		return str;
	}
}
