/*
 * Runs shell commands for root-level package handling. checkSu tests whether a su process can be
 * started and written to. doChmod sets an APK file to mode 644. doInstall feeds pm install and am
 * start commands into a su shell. Each method blocks until its process ends and destroys the
 * process in finally. Each returns false only when an exception is thrown; the exit code is read
 * but does not affect the result.
 */
package com.briveno.mobile.appstore;

import java.io.DataOutputStream;
import java.io.IOException;

public class DoCommand {

	public boolean checkSu() {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// Sending exit ends the shell so waitFor can return.
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			process.exitValue();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
	}

	public boolean doChmod(String apkFilePath) {
		boolean chmod = false;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(
					new String[] { "chmod", "644", apkFilePath });
			process.waitFor();
			process.exitValue();
			chmod = true;
		} catch (Exception e) {
			e.printStackTrace();
			chmod = false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return chmod;
	}

	public boolean doInstall(String apkFilePath) {
		Process process = null;
		DataOutputStream os = null;
		boolean install_ok = false;
		
		try {
			String pack = "com.briveno.mobile.appstore/com.briveno.mobile.appstore.activity.BrivenoMainActivity";
			// single-quote the path so the root shell treats it as one literal argument
			String quotedPath = apkFilePath == null ? null
					: "'" + apkFilePath.replace("'", "'\\''") + "'";
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// The -r option makes pm replace an already installed package.
			os.writeBytes("pm install -r " + quotedPath + "\n");
			// After the install command, the store's main activity is launched by its full
			// component name.
			os.writeBytes("am start -n " + pack + "\n");
			
			os.flush();
			
			// The shell must receive exit, or waitFor would keep waiting on the open su session.
			os.writeBytes("exit\n");
			os.flush();
			
			process.waitFor();
			install_ok = true;
		} catch (Exception e) {
			e.printStackTrace();
			install_ok = false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return install_ok;
	}
}
