/*
 * Receives a local APK path and a price through the launching Intent, passes the file to
 * FileManager.install when the activity is created, and closes itself as soon as the user returns
 * to it: onPause raises a flag that onResume turns into finish, and onRestart finishes directly.
 * On destroy it deletes the decrypted copy if one was made, and the downloaded file when its path
 * carries the store folder name at one of two fixed offsets. DecryptApkTask offers a background
 * route that streams the file through Decrypt, keyed by the device IMEI, into a "_temp.apk" copy,
 * records that path in mDecryptedPath and installs the copy.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.encryption.Decrypt;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 执行安装下载的apk文件，退出时删除下载目录中的apk文件
 */
public class DecryptActivity extends Activity {

    private static final String TAG = DecryptActivity.class.getSimpleName();

    /**
     * Intent extra key for the path of the downloaded APK; without it the activity finishes in
     * onCreate.
     */
    public static final String UNDECRYPTED_APK_LOCAL_PATH = "undecrypted_apk_local_path";

    /**
     * Intent extra key for the price string; a blank, missing or "0.00" value is treated as free.
     */
    public static final String PRICE = "price";

    /**
     * Downloaded file path read in onCreate; onDestroy uses it to decide whether to delete the
     * file.
     */
    private String localPath;
    /**
     * Set only by decryptApk; when non-null, onDestroy deletes the decrypted copy.
     */
    private String mDecryptedPath;
    /**
     * Records that the activity has been paused, so the next onResume knows the user is coming
     * back rather than arriving for the first time.
     */
    private boolean mPause = false;

    private Context mContext = null;
    
    private String mPrice;

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate finds the flag false and keeps the activity; any later
        // resume follows an onPause, so the activity closes once the user returns to it.
        if (mPause) {
            mPause = false;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        AppStoreApplication.getInstance().addActivity(this);
        Intent in = this.getIntent();
        localPath = in.getStringExtra(UNDECRYPTED_APK_LOCAL_PATH);
        mPrice = in.getStringExtra(PRICE);
        mContext = this;
        
        // Between them the two branches cover every non-null localPath whatever the price, and
        // both install the same file; only a missing path reaches the final finish. Install errors
        // are printed and the activity stays open.
        if(localPath != null && mPrice != null && (!mPrice.trim().equals(""))&&(!mPrice.equals("0.00"))){
            try {
                FileManager.install(localPath, mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(localPath!=null && (mPrice == null || mPrice.equals("0.00") || mPrice.trim().equals(""))){
            try {
                FileManager.install(localPath, mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            finish();
        }
    }

    @Override
    protected void onRestart() {
        // A restart means the activity was stopped and is coming back, so it closes here as well;
        // clearing mPause keeps the following onResume from calling finish a second time.
        super.onRestart();
        mPause = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mDecryptedPath != null) {
            File decryptedfile = new File(mDecryptedPath);
            if (decryptedfile.exists()) {
                decryptedfile.delete();
            }
        }
        
        if (localPath != null) {
            //AppStore path
            File aspkFile = null;
            // The downloaded file is deleted only when "BrivenoApp_Android" (18 chars) sits at
            // index 24–41 or 45–62. The length checks keep substring in range, and any other path
            // is left on disk.
            if (localPath.length() > 42
                    && localPath.substring(24, 42).equals ("BrivenoApp_Android")) {
                aspkFile = new File(localPath);
                if (aspkFile.exists()) {
                    aspkFile.delete();
                }
                aspkFile = null;
            } else if (localPath.length() > 63
                    && localPath.substring(45, 63).equals ("BrivenoApp_Android")) {
                //Android path
                aspkFile = new File(localPath);
                if (aspkFile.exists()) {
                    aspkFile.delete();
                }
                aspkFile = null;
            }
        }
        
        super.onDestroy();
    }

    /**
     * 将加密的apk文件解密出来并安装
     * 解密key由手机imei号生成
     * @param encryptedFilePath
     * @throws IOException
     */
    private void decryptApk(String encryptedFilePath,Context context) throws IOException {
        // 解密后的文件路径,就是在原文件路径基础上添加（_temp）标记
        mDecryptedPath = getDecryptedApkPath(encryptedFilePath, context);
        // Install failures are swallowed; the _temp copy stays on disk until onDestroy removes it.
        try {
            FileManager.install(mDecryptedPath, context);
        } catch (Exception e) {
        }
    }

    /**
     * 该方法提供源文件，将解密数据存入指定文件中
     * 
     * @param encryptedfilepath
     * @throws IOException
     */
    private String getDecryptedApkPath(String encryptedfilepath,Context context) throws IOException {
        File efile = new File(encryptedfilepath);
        // Lowercases the whole path, directories included, then inserts the marker:
        // "/mnt/sdcard/Game.APK" becomes "/mnt/sdcard/game_temp.apk".
        String decryptedpath = encryptedfilepath.toLowerCase()
                .replace(".apk", "_temp.apk");
        final File dfile = new File(decryptedpath);
        if(!dfile.exists()){
            dfile.createNewFile();
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(efile), 1024);
            bos = new BufferedOutputStream(new FileOutputStream(dfile), 1024);
            int rsize = 0;
            // One Decrypt instance keyed by the IMEI handles every chunk, in read order;
            // decryptData works in place on buf, and only the first rsize bytes are decrypted and
            // written, so a short final read adds no stale bytes.
            Decrypt decrypt = new Decrypt(GeneralUtil.getIMEI(context));
            byte[] buf = new byte[1024];
            rsize = bis.read(buf);
            while (rsize != -1) {
                decrypt.decryptData(buf, 0, rsize);
                bos.write(buf, 0, rsize);
                rsize = bis.read(buf);
            }
            bos.flush();
        } catch (FileNotFoundException e) {
            // On a read or write failure the partial output is removed and the activity finished,
            // but the path is still returned, so decryptApk stores it and tries to install it.
            if (dfile.exists()) {
                dfile.delete();
            }
            DecryptActivity.this.finish();
            return decryptedpath;
        } catch (IOException e) {
            if (dfile.exists()) {
                dfile.delete();
            }
            DecryptActivity.this.finish();
            return decryptedpath;
        } finally {
            // Streams are closed even after an error; an IOException from close propagates to
            // decryptApk.
            if (bos != null) {
                bos.close();
            }
            if (bis != null) {
                bis.close();
            }
            System.gc();
        }
        return decryptedpath;
    }

    /**
     * 创建异步后台任务，进行apk文件解密工作
     * 
     */
    class DecryptApkTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {
            if (params.length > 0) {
                try {
                    decryptApk(params[0],mContext);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
