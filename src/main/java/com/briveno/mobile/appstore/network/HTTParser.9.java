package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import com.briveno.mobile.appstore.encryption.Md5;
import com.briveno.mobile.appstore.entity.User;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {
    /**
     * In these builders the PROTONUM index runs four below the number in the method name. This one
     * uses 26, and the thirty-four builder uses 30; keep that offset when adding a protocol.
     * Exceptions from fetching the user pass to the caller.
     */
    public static Bundle getProtoThirtyParams(Context ctx, String appLabel) throws ClientProtocolException, IOException, JSONException {
	Bundle param = new Bundle();
	param.putString(ConstantValues.PROTO30_KEY[0],
		ConstantValues.PROTONUM[26]);// num
	param.putString(ConstantValues.PROTO30_KEY[1],// uid
		GeneralUtil.getUser(ctx).getUid());
	param.putString(ConstantValues.PROTO30_KEY[2], appLabel);
	param.putString(ConstantValues.PROTO30_KEY[3], GeneralUtil.getUser(ctx).getSid());// sid
	param.putString(ConstantValues.PROTO30_KEY[4], GeneralUtil.getPN());
	param.putString(ConstantValues.PROTO30_KEY[5],
		GeneralUtil.getScreenSize(ctx));// res
	param.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	param.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	// 渠道参数
	param.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	param.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return param;
    }

    /**
     * Unlike its neighbours, this builder declares no exceptions, because failures while fetching
     * the user are printed and swallowed.
     */
    public static Bundle getProtoThirtyOneParams(Context ctx, String appID) {
	Bundle param = new Bundle();
	param.putString(ConstantValues.PROTO31_KEY[0], ConstantValues.PROTONUM[27]);
	
	param.putString(ConstantValues.PROTO31_KEY[1], appID);

	// 渠道参数
	param.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	param.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);

	// uid and sid are fetched in separate try blocks, so either can be missing from the Bundle
	// while the rest is still sent.
	try {
	    param.putString("uid",
		    GeneralUtil.getUser(ctx).getUid());
	} catch (ClientProtocolException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	try {
	    param.putString("sid",
		    GeneralUtil.getUser(ctx).getSid());
	} catch (ClientProtocolException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return param;
    }

    public static Bundle getProtoThirtyTwoParams(Context ctx, String levelID)
    		throws ClientProtocolException, IOException, JSONException {
	Bundle param = new Bundle();
	param.putString(ConstantValues.PROT32_KEY[0], ConstantValues.PROTONUM[28]);
	param.putString(ConstantValues.PROT32_KEY[1], GeneralUtil.getUser(ctx).getUid());
	param.putString(ConstantValues.PROT32_KEY[2], GeneralUtil.getUser(ctx).getSid());
	param.putString(ConstantValues.PROT32_KEY[3], levelID);
	param.putString(ConstantValues.PROT32_KEY[4], GeneralUtil.getScreenSize(ctx));
	param.putString(ConstantValues.PROT32_KEY[5], String.valueOf(GeneralUtil.getVersionCode(ctx)));
	param.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	param.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return param;
    }

    public static Bundle getProtoThirtyThreeParams(Context ctx, int platnum) throws ClientProtocolException, IOException, JSONException {
	Bundle param = new Bundle();
	param.putString(ConstantValues.PROT33_KEY[0], ConstantValues.PROTONUM[29]);
	param.putString(ConstantValues.PROT33_KEY[1], GeneralUtil.getUser(ctx).getUid());
	param.putString(ConstantValues.PROT33_KEY[2], GeneralUtil.getUser(ctx).getSid());
	// The platform number is the only int entry in these builders. A reader must use getInt,
	// because getString returns null for an int entry.
	param.putInt(ConstantValues.PROT33_KEY[3], platnum);
	param.putString(ConstantValues.PROT33_KEY[4], GeneralUtil.getScreenSize(ctx));
	param.putString(ConstantValues.PROT33_KEY[5], String.valueOf(GeneralUtil.getVersionCode(ctx)));
	param.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	param.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return param;
    }

      public static Bundle getProtoThirtyfourParams(Context ctx, String officialID) throws ClientProtocolException, IOException, JSONException {
	  Bundle param = new Bundle();
	  param.putString(ConstantValues.PROT34_KEY[0], ConstantValues.PROTONUM[30]);//num
	  param.putString(ConstantValues.PROT34_KEY[1], GeneralUtil.getUser(ctx).getUid());
	  param.putString(ConstantValues.PROT34_KEY[2], GeneralUtil.getUser(ctx).getSid());
	  param.putString(ConstantValues.PROT34_KEY[3], GeneralUtil.getScreenSize(ctx));
	  param.putString(ConstantValues.PROT34_KEY[4], String.valueOf(GeneralUtil.getVersionCode(ctx)));
	  param.putString(ConstantValues.PROT34_KEY[5], officialID);
	  param.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	  param.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return param;
    }

    /**
     * Without a stored user the session key is sent as "0" rather than left out.
     */
    public static Bundle getProtoTwentyFourParams(Context ctx, String updateStr) throws ClientProtocolException, IOException, JSONException {
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO24_KEY[0], ConstantValues.PROTONUM[20]);
	params.putString(ConstantValues.PROTO24_KEY[1], updateStr);
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO23_KEY[6], "0");
	} else {
	    params.putString(ConstantValues.PROTO23_KEY[6], GeneralUtil.getUser(ctx).getSid());
	}
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
        params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	params.putString(ConstantValues.PROTO23_KEY[7], GeneralUtil.getPN()); // pn
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    /**
     * The session id comes from userYun when it is set and from the stored user otherwise. It is
     * "0" when neither exists.
     */
    public static Bundle getProtoInformactionParams(Context ctx, String paging) throws ClientProtocolException, IOException, JSONException {
	Bundle params = new Bundle();
	if(GeneralUtil.userYun!=null){
		params.putString(ConstantValues.INFORMATION_KEY[0], GeneralUtil.userYun.mSid);
	}else{
		User user=GeneralUtil.getUser(ctx);
		if(user==null){
			params.putString(ConstantValues.INFORMATION_KEY[0], "0");
		}else if (user!=null) {
			params.putString(ConstantValues.INFORMATION_KEY[0], GeneralUtil.getUser(ctx).getSid());
		}
	}
	
	params.putString(ConstantValues.INFORMATION_KEY[1], paging);
	// The client entry is fixed at "5" here, not the version code the other builders send.
	params.putString(ConstantValues.INFORMATION_KEY[2], "5");//client
	// The user id entry is added only when userYun is set; otherwise the key is absent.
	if(GeneralUtil.userYun!=null){
		params.putString(ConstantValues.INFORMATION_KEY[3], GeneralUtil.userYun.mUserid);
	}
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return params;
    }
    /**
     * The session entry is added only when userYun is set.
     */
    public static Bundle getProtoMasterInfoParams(Context ctx,String uid, String paging,String pageNo) throws ClientProtocolException, IOException, JSONException {
	Bundle params = new Bundle();
	if(GeneralUtil.userYun!=null){
		params.putString(ConstantValues.MASTERINFO_KEY[0], GeneralUtil.userYun.mSid);
	}
	params.putString(ConstantValues.MASTERINFO_KEY[1], paging);
	params.putString(ConstantValues.MASTERINFO_KEY[2], pageNo);
	params.putString(ConstantValues.MASTERINFO_KEY[3], uid);
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return params;
    }
    public static Bundle getProtoTwentyFiveParams(Context ctx,
	    String category1, String category2, String paging,
	    String numPerPage, String pageNo, String sortType)
	    throws ClientProtocolException, IOException, JSONException {
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO25_KEY[0],
		ConstantValues.PROTONUM[21]);
	// uid here and sid below each fall back to "0" when there is no stored user.
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO25_KEY[1], "0");
	} else {
	    params.putString(ConstantValues.PROTO25_KEY[1], GeneralUtil
		    .getUser(ctx).getUid());
	}
	params.putString(ConstantValues.PROTO25_KEY[2], paging);
	params.putString(ConstantValues.PROTO25_KEY[3], numPerPage);
	// A null pageNo leaves the key out of the Bundle entirely.
	if (pageNo != null) {
	    params.putString(ConstantValues.PROTO25_KEY[4], pageNo);
	}
	params.putString(ConstantValues.PROTO25_KEY[5], sortType);
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO25_KEY[6], "0");
	} else {
	    params.putString(ConstantValues.PROTO25_KEY[6], GeneralUtil
		    .getUser(ctx).getSid());
	}
	params.putString(ConstantValues.PROTO25_KEY[10],
		ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO25_KEY[11],
        ""+GeneralUtil.getVersionCode(ctx)); // client

	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    public static Bundle getProtoTwentySixParams(Context ctx,
	    String category1, String category2, String paging,
	    String numPerPage, String pageNo, String sortType)
	    throws ClientProtocolException, IOException, JSONException {
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO26_KEY[0],
		ConstantValues.PROTONUM[22]);
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO26_KEY[1], "0");
	} else {
	    params.putString(ConstantValues.PROTO26_KEY[1], GeneralUtil
		    .getUser(ctx).getUid());
	}
	// The categories are joined with "|" unless category2 is the empty string. For example, "3"
	// and "7" give "3|7", while "3" and "" give "3".
	if ("".equals(category2)) {
	    params.putString(ConstantValues.PROTO26_KEY[2], category1);
	} else {
	    params.putString(ConstantValues.PROTO26_KEY[2], category1 + "|"
		    + category2);
	}

	params.putString(ConstantValues.PROTO26_KEY[3], paging);
	params.putString(ConstantValues.PROTO26_KEY[4], numPerPage);
	if (pageNo != null) {
	    params.putString(ConstantValues.PROTO26_KEY[5], pageNo);
	}
	params.putString(ConstantValues.PROTO26_KEY[6], sortType);
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO26_KEY[7], "0");
	} else {
	    params.putString(ConstantValues.PROTO26_KEY[7], GeneralUtil
		    .getUser(ctx).getSid());
	}
	params.putString(ConstantValues.PROTO26_KEY[8], GeneralUtil.getPN());
	params.putString(ConstantValues.PROTO26_KEY[9],
		GeneralUtil.getScreenSize(ctx));
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	

	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    public static Bundle getProtoTwentySevenParams(Context ctx,
	    String category, String paging, String numPerPage, String pageNo)
	    throws ClientProtocolException, IOException, JSONException {
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO27_KEY[0],
		ConstantValues.PROTONUM[23]);
	params.putString(ConstantValues.PROTO27_KEY[1], GeneralUtil.getUser(
		ctx).getUid());
	params.putString(ConstantValues.PROTO27_KEY[2], category);
	params.putString(ConstantValues.PROTO27_KEY[3], GeneralUtil
		.getIMEI(ctx));
	params.putString(ConstantValues.PROTO27_KEY[4], GeneralUtil.getUser(
		ctx).getSid());
	params.putString(ConstantValues.PROTO27_KEY[5], GeneralUtil.getPN());
	params.putString(ConstantValues.PROTO27_KEY[6], GeneralUtil
		.getScreenSize(ctx));
	// The paging entries use keys from PROTO3_KEY rather than PROTO27_KEY.
	params.putString(ConstantValues.PROTO3_KEY[3], paging);
	params.putString(ConstantValues.PROTO3_KEY[4], numPerPage);

	if (pageNo != null) {
	    params.putString(ConstantValues.PROTO3_KEY[5], pageNo);
	}
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    public static Bundle getProtoTwentyEightParams(Context ctx,
	    String appLabel, String appName) throws ClientProtocolException,
	    IOException, JSONException {
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO28_KEY[0],
		ConstantValues.PROTONUM[24]);
	params.putString(ConstantValues.PROTO28_KEY[1], GeneralUtil.getUser(
		ctx).getUid());
	params.putString(ConstantValues.PROTO28_KEY[2], appLabel);
	params.putString(ConstantValues.PROTO28_KEY[3], appName);
	params.putString(ConstantValues.PROTO28_KEY[4], GeneralUtil.getUser(
		ctx).getSid());
	params.putString(ConstantValues.PROTO28_KEY[5], GeneralUtil.getPN());
	params.putString(ConstantValues.PROTO28_KEY[6], GeneralUtil
		.getScreenSize(ctx));
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    public static Bundle getProtoTwentyNineParams(Context ctx, String appID,
	    String comID) throws ClientProtocolException, IOException,
	    JSONException {
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO29_KEY[0],
		ConstantValues.PROTONUM[25]);
	params.putString(ConstantValues.PROTO29_KEY[1], GeneralUtil.getUser(
		ctx).getUid());
	params.putString(ConstantValues.PROTO29_KEY[2], appID);
	params.putString(ConstantValues.PROTO29_KEY[3], GeneralUtil.getUser(
		ctx).getSid());
	params.putString(ConstantValues.PROTO29_KEY[4], GeneralUtil.getPN());
	params.putString(ConstantValues.PROTO29_KEY[5], GeneralUtil
		.getScreenSize(ctx));
	params.putString(ConstantValues.PROTO29_KEY[6], comID);
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client

	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    /**
     * Stores the decoded errno and errmsg in requestResult. getString throws JSONException if
     * either field is absent, before anything is stored.
     */
    private static void storeErrorMsg(HashMap<String, Object> requestResult, JSONObject jobj, Context ctx) 
                                          throws JSONException, 
                                                 ClientProtocolException, 
                                                 IOException  {
        
        // Uri.decode undoes percent-encoding in both values.
        String errno = Uri.decode(jobj.getString("errno"));         // 取得错误码
        String errmsg = Uri.decode(jobj.getString("errmsg"));       // 取得错误信息
        requestResult.put("errno", errno);
        requestResult.put("errmsg", errmsg);
	
        // 如果是04错误则尝试5次进行登录
        if (errno.equalsIgnoreCase("e04")) {
        
            HashMap<String, Object> getParams = null;        // 可变参数表
            
            // User登录
            for (int count = 0; count < 5; count++) {
                
                // Up to five login attempts run back to back with no wait between them. A null
                // result counts as a failure, and the loop stops at the first result whose
                // reqsuccess is true.
                getParams = getUserLogin(ctx);
                
                if (getParams != null) {
                    if ((Boolean) getParams.get("reqsuccess")) break;
                }
            }
        }
    }
    
    /**
     * To get specified bitmap according to provided address.
     * 
     * @param address picture URL
     * @return Bitmap, null if address is empty or no stream could be opened
     * @throws IOException 
     */
    protected static Bitmap getPicInBitmap(String address) throws IOException {
        
        Bitmap pic = null;
        
        // 如果点击链接为空
        if (TextUtils.isEmpty(address)) {
            return pic;
        }
        
        InputStream inStr = HTTPUtil.getInputStream(address);
        
        // decodeStream returns null for bytes it cannot decode, so a null result also means the
        // picture could not be decoded.
        if (inStr != null)  // 获得网络图片流
            pic = BitmapFactory.decodeStream(inStr);
        
        return pic;
    }
    
    
    
    /**
     * Returns the raw picture body. Returns null when the address is empty, no response arrives,
     * the status is not 200, no stream opens, or memory runs out while buffering.
     */
    protected static byte[] getPicInByte(String address) throws IOException {
        byte[] pic = null;
        
        // 如果点击链接为空
        if (TextUtils.isEmpty(address)) {
            return pic;
        }
        HttpResponse response = HTTPUtil.getHttpGetResponse(address);
        if(response==null || response.getStatusLine().getStatusCode()!=200)
        	return pic;
        InputStream inStr = HTTPUtil.getInputStream(response);
        if(inStr != null) {
        	try{
        		ByteArrayOutputStream out = new ByteArrayOutputStream();
        		// The body is read in 10240-byte chunks and held in memory, and toByteArray then
        		// copies it. A large picture briefly needs about twice its size.
        		byte[] buf = new byte[10240];
        		int ch = -1;
        		while ((ch = inStr.read(buf)) != -1) {
        			out.write(buf, 0, ch);
        		}
        		pic = out.toByteArray();
        	}catch(IOException ex) {
        		throw ex;
        	}catch(OutOfMemoryError ex) {
        		// The error is swallowed, pic stays null, and the caller sees the same result as a
        		// failed download.
        		ex.printStackTrace();
        		System.gc();
        	}finally {
        		// The stream is closed on every path, including when the IOException is rethrown.
        		inStr.close();
        		System.gc();
        	}
        }
        return pic;
    }
    
    /**
     * Reads the whole file into one array sized from f.length(). An empty file yields a
     * zero-length array.
     */
    public static byte[] getBytesFromFile(File f) throws IOException {        
		InputStream is = new FileInputStream(f);

		// 获得文件长度
		long length = f.length();
		// Array lengths are ints, so a file larger than Integer.MAX_VALUE bytes cannot fit and is
		// refused.
		if( length > Integer.MAX_VALUE) {
			throw new IOException("File is to large "+f.getName());
		}
		try {
			// 创建bytes数组
			byte[] bytes = new byte[(int)length];

			// 读入文件
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than requested. Loop until the array is full or read
			// returns -1 at end of file.
			while (offset<bytes.length
						&&(numRead = is.read(bytes,offset,bytes.length-offset))>=0){
				offset += numRead;
			}
			//确认所有的文件已经完全的读出
			if (offset < bytes.length){
				// Reached when the file ended before f.length() bytes arrived, for example because
				// it shrank after its size was taken.
				throw new IOException("Could not completely read file "+f.getName());
			}
			return bytes;
		} finally {
			if (is != null) {
				is.close();
			}
		}        
}
    
    /**
     * Loads a cached picture. Returns null when there is no cache dir, no file, a read error or
     * not enough memory.
     */
    private static Bitmap loadSdPhoto(String url) {
            
            try {
                    if(GeneralUtil.mainCachedDir == null)  return null;          
                    
                    // The file name is the MD5 of the url appended directly to mainCachedDir. No
                    // separator is added, so mainCachedDir has to end with one.
                    String filepath = GeneralUtil.mainCachedDir + Md5.getMD5(url);
                    File file = new File(filepath);
                    
                    if(!file.exists()) return null;
                    
                    try {
                    
                            Bitmap bmp = null;
                            byte[] data = getBytesFromFile(file);
                            if(data != null) {
                                    // 跳过文件开头的伪字符前缀
                                    int len = GeneralUtil.PSEDO_CHAR.length();
                                    // The cached file begins with PSEDO_CHAR, so decoding starts
                                    // after that many bytes and covers only the rest. The string's
                                    // char count is used as the byte count.
                                    bmp = BitmapFactory.decodeByteArray(data, len, data.length-len);
                                    // Touching the modification time on every read lets it serve
                                    // as a last-access time for the cache.
                                    file.setLastModified(System.currentTimeMillis());  //设置最后访问时间.
                                    return bmp;
                            }else
                                    return null;
                    } catch (IOException ex) {
                            ex.printStackTrace();
                            // An unreadable cache file is deleted so the next lookup misses
                            // instead of failing again.
                            file.delete();
                            return null;
                    } catch(OutOfMemoryError e) {
                            e.printStackTrace();
                            System.gc();
                            return null;
                    }
            } catch(OutOfMemoryError e) {
                    // This outer catch covers memory failures while the path is built, before any
                    // file is read.
                    e.printStackTrace();
                    System.gc();
                    return null;
            }
    }
}
