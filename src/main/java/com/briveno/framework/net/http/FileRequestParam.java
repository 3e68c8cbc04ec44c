/*
 * Request parameter holding one or more local files for a multipart upload. The constructors turn
 * paths into File objects and cache their names. Callers then size the body with getFileCount,
 * getSize or getTotalSize and stream each file by index with writeContentTo. Only the array
 * constructor sets the multi-file flag, even when the array holds a single path.
 */
package com.briveno.framework.net.http;

import android.util.Log;

import com.briveno.framework.net.ICancelable;
import com.briveno.framework.net.http.libcore.io.IoUtils;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class FileRequestParam extends RequestParam
{
    private static final String TAG = FileRequestParam.class.getSimpleName();

    private boolean mMultiFile;
    private int mFileCount;
    private File[] mFiles;
    private String[] mFilenames;

    public FileRequestParam(String name, String filepath)
    {
        // The single path goes to the superclass as the value; the array constructor passes the
        // path count there instead.
        super(name, filepath);
        String[] filepaths = new String[] { filepath };
        
        mFileCount =  filepaths.length;
        if (Debug.enable())
        {
            Log.d(TAG, "mFileCount:" + mFileCount);
        }
        
        mFiles = new File[mFileCount];
        mFilenames = new String[mFileCount];
        for (int i = 0; i < mFileCount; i++)
        {
            mFiles[i] = new File(filepaths[i]);
            mFilenames[i] = mFiles[i].getName();
        }
    }

    public FileRequestParam(String name, String[] filepath)
    {
        // A null array throws NullPointerException here before any field is set; an empty array
        // gives zero files.
        super(name, filepath.length);
        mMultiFile = true;
        String[] filepaths = filepath;
        
        mFileCount =  filepaths.length;
        if (Debug.enable())
        {
            Log.d(TAG, "mFileCount:" + mFileCount);
        }
        
        mFiles = new File[mFileCount];
        mFilenames = new String[mFileCount];
        for (int i = 0; i < mFileCount; i++)
        {
            mFiles[i] = new File(filepaths[i]);
            mFilenames[i] = mFiles[i].getName();
        }
    }

    public boolean isMultiFile()
    {
        return mMultiFile;
    }

    public int getFileCount()
    {
        return mFileCount;
    }
    
    /**
     * The length is read from disk on each call, and File.length returns 0 for a missing file;
     * index must be below getFileCount or ArrayIndexOutOfBoundsException is thrown.
     */
    public long getSize(int index)
    {
        return mFiles[index].length();
    }
    
    public long getTotalSize()
    {
        long length = 0;
        for (File file : mFiles)
        {
            Log.d(TAG, "file:" + file.getPath() + ", length:" + file.length());
            // Sums the current lengths, e.g. files of 100 and 250 bytes give 350.
            length += file.length();
        }
        return length;
    }
    
    public String getFilename(int index)
    {
        return mFilenames[index];
    }
    
    /**
     * Opens a fresh input stream on each call and closes it in finally even when the copy throws;
     * only that input stream is closed here.
     */
    public void writeContentTo(int index, OutputStream os, ICancelable... cancelables) throws Exception
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(mFiles[index]);
            IOUtil.copy(fis, os, cancelables);
        } finally
        {
            IoUtils.closeQuietly(fis);
        }
    }
}
