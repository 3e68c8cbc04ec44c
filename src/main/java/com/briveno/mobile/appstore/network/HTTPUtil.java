/*
 * Static helpers that send HTTP GET, POST and multipart requests, read the response bodies as
 * streams, text, JSON objects or JSON arrays, and save those bodies to files. A request starts
 * from a URL plus a Bundle or pair list, which getPostRequestParams or getHttpConn turn into a
 * request. It then runs through Apache HttpClient or HttpURLConnection, and the body passes
 * through convertStreamToString or EntityUtils into the getJsonObject and getJsonArray overloads.
 * The static isCMWAP value, set by setCMWAP, is the only mutable state. The two HttpURLConnection
 * methods read it on each call to choose a direct, proxied or rewritten connection. Empty URLs,
 * null inputs and most non-200 statuses come back as null rather than as exceptions, so callers
 * must check for null.
 */
package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPUtil
{
    private static final String TAG = "HTTPUtil";

    /**
     * Used only by getJsonObject(HttpResponse, boolean) to decode the entity text.
     */
    private static final String DEFAULT_CHARSET = "utf-8";
    /**
     * Proxy host read by getHttpGetInputStream and getHttpPostInputStream. Null or empty means
     * connect directly, and the two literal addresses compared there each select their own
     * handling. It is static, so one value set through setCMWAP applies to every later call in the
     * process.
     */
    private static String isCMWAP = null;
    /**
     * 把 Bundle 转换为 post 请求参数列表
     *
     * @param paramBundle
     * @return Bundle 为空时返回 null
     */
    protected static List<NameValuePair> getPostRequestParams(Bundle paramBundle)
    {
        List<NameValuePair> pairList;
        // An empty Bundle gives null, not an empty list. Otherwise each key becomes one pair, with
        // its value read through getString, so a value stored under a non-string type becomes a
        // null value.
        if (paramBundle.size() == 0)
        {
            pairList = null;
        }
        else
        {
            pairList = new ArrayList<NameValuePair>();

            Set<String> set = paramBundle.keySet();
            Iterator<String> localIterator = set.iterator();
            while (localIterator.hasNext())
            {
                String str = localIterator.next();
                NameValuePair localBasicNameValuePair = new BasicNameValuePair(str, paramBundle.getString(str));
                pairList.add(localBasicNameValuePair);
            }
        }
        return pairList;
    }

    protected static InputStream getInputStream(String pURLStr) throws IOException
    {
        InputStream inputStream = null;
        // A null or empty URL returns null without opening a connection. A returned stream is left
        // open and belongs to the caller.
        if (TextUtils.isEmpty(pURLStr))
        {
        }
        else
        {
            URL localURL = new URL(pURLStr);
            URLConnection conn = localURL.openConnection();
            conn.connect();
            inputStream = conn.getInputStream();
        }
        return inputStream;
    }

    protected static InputStream getInputStream(HttpResponse pResponse) throws IllegalStateException, IOException
    {
        InputStream inputStream = null;
        // Returns null when either the response or its entity is null, so both can be passed
        // straight into the JSON readers, which also accept null.
        if (pResponse != null)
        {
            HttpEntity httpEntity = pResponse.getEntity();
            if (httpEntity != null)
            {
                inputStream = httpEntity.getContent();
            }
        }
        return inputStream;
    }

    // 下载图片缓存
    protected static File getFileFromInputStream(String filePathUrl, String paramString) throws IOException
    {
        // Returns null without touching the file system when the URL is empty, because
        // getInputStream then yields null.
        InputStream inputStream = getInputStream(filePathUrl);

        File targetFile = null;
        if (inputStream != null)
        {
            targetFile = new File(paramString);

            // The file is created only when absent, but the FileOutputStream below truncates any
            // existing content, so old data is always replaced.
            if (!targetFile.exists())
            {
                targetFile.createNewFile();
            }

            OutputStream outputStream = null;
            try
            {
                outputStream = new FileOutputStream(targetFile);
                int i = 0;
                byte[] arrayOfByte = new byte[1024];
                // Copies in 1 KB chunks until read returns -1, or 0.
                while ((i = inputStream.read(arrayOfByte)) > 0)
                {
                    outputStream.write(arrayOfByte, 0, i);
                }
            }
            catch(OutOfMemoryError outEx)
            {
                // An OutOfMemoryError is swallowed here, so the method can return a partly written
                // file. An IOException is rethrown only after the finally block has closed both
                // streams.
                outEx.printStackTrace();
                System.gc();
            }
            catch (IOException ioEx)
            {
                throw ioEx;
            }
            finally
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }
                System.gc();
            }
        }
        return targetFile;
    }

    protected static String convertStreamToString(InputStream inputStream) throws IOException
    {
        String temp = null;
        if (inputStream == null)
        {
        }
        else
        {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = null;

            try
            {
                // InputStreamReader without a charset decodes with the platform default, not
                // DEFAULT_CHARSET.
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    // Every line, the last included, gets a trailing newline, so a body "a\r\nb"
                    // comes back as "a\nb\n".
                    stringBuilder.append(line + "\n");
                }
            }
            catch(OutOfMemoryError outEx)
            {
                // After an OutOfMemoryError the text read so far is still returned, so callers may
                // receive a truncated body.
                outEx.printStackTrace();
                System.gc();
            }
            catch (IOException ioEx)
            {
                throw ioEx;
            }
            finally
            {
                // The caller's stream is closed here along with the reader, so it cannot be read
                // again after this call.
                if (inputStream != null)
                {
                    inputStream.close();
                }
                if (reader != null)
                {
                    reader.close();
                }
                System.gc();
            }

            temp = stringBuilder.toString();
        }
        return temp;
    }

    /**
     * get方式
     *
     * @param paramString
     */
    protected static HttpResponse getHttpGetResponse(String paramString) throws ClientProtocolException, IOException
    {
        HttpResponse localHttpResponse = null;
        // A null or empty URL returns null without creating a client.
        if (TextUtils.isEmpty(paramString))
        {
        }
        else
        {
            HttpClient localHttpClient = new DefaultHttpClient();
            HttpGet localHttpGet = new HttpGet(paramString);

            // Sets a 100,000 ms (100 s) connect timeout through the HttpClient parameter name. No
            // read timeout is set on this request.
            localHttpGet.getParams().setParameter("http.connection.timeout", 100000);
            localHttpResponse = localHttpClient.execute(localHttpGet);
        }
        return localHttpResponse;
    }

    protected static InputStream getHttpGetInputStream(String pUrlStr) throws MalformedURLException, IOException
    {
        InputStream localInputStream = null;
        if (!TextUtils.isEmpty(pUrlStr))
        {
            HttpURLConnection conn = null;
            // The static value is copied once, so every branch below works from the same value
            // even if setCMWAP runs during this call.
            String isCMWAP = HTTPUtil.isCMWAP;
            int port = GeneralUtil.port;
            if(!TextUtils.isEmpty(isCMWAP))
            {
                // For this address the request goes through a plain HTTP proxy at that address and
                // GeneralUtil.port, keeping the full target URL.
                if(isCMWAP.equals("10.0.0.200"))
                {

                    InetSocketAddress address = new InetSocketAddress(isCMWAP,port);
                    if (address != null)
                    {
                        // 代理信息设置
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                        conn = (HttpURLConnection) new URL(pUrlStr)
                                .openConnection(proxy);
                    }

                }

                else if(isCMWAP.equals("10.0.0.172"))
                {
                    URL url = null;
                    String path = "http://" + isCMWAP;
                    String host = pUrlStr.toString();
                    host = host.replace("http://", "");
                    int hosti = 0;
                    if (host.indexOf("/") == -1)
                    {
                        hosti = host.length();
                    }
                    else
                    {
                        hosti = host.indexOf("/");
                    }
                    path += host.substring(hosti);
                    host = host.substring(0, hosti);
                    url = new URL(path);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("X-Online-Host", host);
                }
                else
                {
                    // Any other non-empty value is used as an HTTP proxy host on GeneralUtil.port.
                    conn = (HttpURLConnection) new URL(pUrlStr)
                            .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(isCMWAP, port)));
                }
            }
            else
            {
                URL localURL = new URL(pUrlStr);
                conn = (HttpURLConnection) localURL
                        .openConnection();
            }
            conn.setRequestMethod("GET");
            // Connect and read timeouts are both 100 s.
            conn.setConnectTimeout(100000);
            conn.setReadTimeout(100000);
            conn.connect();

            // Only status 200 yields a stream. Any other status returns null, and the connection
            // is not disconnected here.
            if (conn.getResponseCode() == 200)
            {
                localInputStream = conn.getInputStream();
            }
        }
        return localInputStream;
    }

    /**
     * post方式
     *
     * @param url
     * @param params
     * @return
     */
    protected static HttpResponse getHttpPostResponse(String url, List<NameValuePair> params)
            throws ClientProtocolException, IOException
    {
        HttpResponse localHttpResponse = null;
        // An empty URL or an empty pair list returns null without sending anything.
        if ((TextUtils.isEmpty(url)) || (params.size() == 0))
        {
        }
        else
        {
            HttpClient localHttpClient = new DefaultHttpClient();
            HttpPost localHttpPost = new HttpPost(url);

            // Uses a 100 s connect timeout and the app's user agent, and sends the pairs as a
            // UTF-8 form body.
            localHttpPost.getParams().setParameter("http.connection.timeout", 100000);
            localHttpPost.setHeader("User-Agent", ConstantValues.usrAgent);
            HttpEntity localHttpEntity = new UrlEncodedFormEntity(params, "UTF-8");
            localHttpPost.setEntity(localHttpEntity);
            localHttpResponse = localHttpClient.execute(localHttpPost);
        }
        return localHttpResponse;
    }

    protected static HttpUriRequest getHttpConn(String url, Bundle params) throws MalformedURLException, IOException
    {
        HttpUriRequest request = null;
        if (TextUtils.isEmpty(url))
        {

        }
        else if (params != null)
        {
            // Any non-null Bundle, even an empty one, makes this a POST. Every entry becomes a
            // form field read with getString.
            Set<String> localSet = params.keySet();
            if (url.endsWith("&"))
            {
                url = url.substring(0, url.length() - 1);
            }
            HttpPost localHttpPost = new HttpPost(url);
            request = localHttpPost;

            List<NameValuePair> ps = new ArrayList<NameValuePair>();
            Iterator<String> localIterator = localSet.iterator();
            while (localIterator.hasNext())
            {
                String str = localIterator.next();
                NameValuePair localBasicNameValuePair = new BasicNameValuePair(str, params.getString(str));

                ps.add(localBasicNameValuePair);
            }
            // An extra "url" field carries the Bundle's LAST_URL entry. If that key is present,
            // its value is sent twice, once under its own key from the loop and once as "url". If
            // it is absent, the value is null.
            NameValuePair urlPair = new BasicNameValuePair("url", params.getString(AppStoreApplication.LAST_URL));
            ps.add(urlPair);

            HttpEntity entity = new UrlEncodedFormEntity(ps, "UTF-8");
            localHttpPost.setEntity(entity);
        }
        else
        {
            // A null Bundle gives a plain GET with no body. An empty URL leaves the request null.
            if (url.endsWith("&"))
            {
                url = url.substring(0, url.length() - 1);
            }
            HttpGet localHttpGet = new HttpGet(url);
            request = localHttpGet;
        }
        return request;
    }

    protected static JSONObject getHttpPostJSON(String url, Bundle params) throws MalformedURLException, IOException,
            JSONException
    {
        // getHttpConn runs outside the try, so its exceptions reach the caller. A null request
        // from an empty URL fails inside execute and ends up as a null result.
        HttpUriRequest request = getHttpConn(url, params);
        ProxyHttpClient client = new ProxyHttpClient(AppStoreApplication.getInstance(), ConstantValues.usrAgent);
        InputStream is = null;
        JSONObject json = null;
        HttpEntity entity = null;
        try
        {
            HttpResponse response = client.execute(request);
            // Any status other than 200 returns null without reading the body.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                json = null;
            }
            else
            {
                entity = response.getEntity();
                is = entity.getContent();
                // code is false here, so the body is parsed without the GBK re-decoding step.
                json = getJsonObject(is, false);
            }
        } 
        catch (Exception e)
        {
            // Every exception from execution or parsing, a JSONException included, is printed and
            // turns into a null result rather than propagating.
            e.printStackTrace();
        } 
        finally
        {
            // Cleanup runs on every path in this order: the content stream is closed, the entity
            // is consumed, then the client is closed.
            if (is != null)
            {
                is.close();
            }

            if (entity != null)
            {
                entity.consumeContent();
            }

            if (client != null)
            {
                client.close();
            }
        }
        return json;
    }

    protected static InputStream getHttpPostInputStream(String pURLStr, List<NameValuePair> pList)
            throws MalformedURLException, IOException
    {
        InputStream localInputStream = null;
        if (TextUtils.isEmpty(pURLStr))
        {

        }
        else if (pList.size() == 0)
        {

        }
        else
        {
            HttpURLConnection conn = null;
            // The connection is opened once here, directly or through the proxy, and the branch
            // below then decides again. For a non-empty value matching neither literal, the inner
            // branch has no else, so the proxied connection opened here is the one used.
            if(isCMWAP == null || isCMWAP.equals(""))
            {
                URL localURL = new URL(pURLStr);
                conn = (HttpURLConnection) localURL
                        .openConnection();
            }
            else
            {
                InetSocketAddress address = new InetSocketAddress(isCMWAP,GeneralUtil.port);
                if (address != null)
                {
                    // 代理信息设置
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                    conn = (HttpURLConnection) new URL(pURLStr)
                            .openConnection(proxy);
                }
            }
            String isCMWAP = HTTPUtil.isCMWAP;
            int port = GeneralUtil.port;
            if(!TextUtils.isEmpty(isCMWAP))
            {
                if(isCMWAP.equals("10.0.0.200"))
                {

                    InetSocketAddress address = new InetSocketAddress(isCMWAP,port);
                    if (address != null)
                    {
                        // 代理信息设置
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                        conn = (HttpURLConnection) new URL(pURLStr)
                                .openConnection(proxy);
                    }

                }

                else if(isCMWAP.equals("10.0.0.172"))
                {
                    // Same URL rewrite as in getHttpGetInputStream: the request goes to the
                    // literal address, and the original host goes into X-Online-Host.
                    URL url = null;
                    String path = "http://" + isCMWAP;
                    String host = pURLStr.toString();
                    host = host.replace("http://", "");
                    int hosti = 0;
                    if (host.indexOf("/") == -1)
                    {
                        hosti = host.length();
                    }
                    else
                    {
                        hosti = host.indexOf("/");
                    }
                    path += host.substring(hosti);
                    host = host.substring(0, hosti);
                    url = new URL(path);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("X-Online-Host", host);
                }
            }
            else
            {
                URL localURL = new URL(pURLStr);
                conn = (HttpURLConnection) localURL
                        .openConnection();
            }
            // setDoOutput must be set before getOutputStream, which opens the connection. The
            // later connect() then has no further effect.
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(100000);
            conn.setReadTimeout(100000);

            conn.addRequestProperty("User-Agent", ConstantValues.usrAgent);
            conn.setDoOutput(true);
            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());

            if (pList != null && !pList.isEmpty())
            {
                // flag writes "&" before every pair except the first. For example,
                // [("a","1"),("b","x y")] is sent as "a=1&b=x+y".
                boolean flag = false;
                Iterator<NameValuePair> localIterator = pList.iterator();
                byte[] ands = "&".getBytes();
                while (localIterator.hasNext())
                {
                    if (!flag)
                    {
                        flag = true;
                    }
                    else
                    {
                        os.write(ands);
                    }

                    NameValuePair nvp = localIterator.next();
                    // Names and values are URL-encoded as UTF-8. String.valueOf turns a null value
                    // into the text "null".
                    String tempStr = URLEncoder.encode(nvp.getName(), "UTF-8") + "="
                            + URLEncoder.encode(String.valueOf(nvp.getValue()), "UTF-8");
                    os.write((tempStr).getBytes());
                }
            }
            else
            {
                os.write("".getBytes());
            }
            // Closing the stream sends the body before the response code is read below.
            os.close();
            conn.connect();

            if (conn.getResponseCode() == 200)
            {
                localInputStream = conn.getInputStream();
            }
            else if(conn.getResponseCode() == 400)
            {
                // A 400 response returns the error stream so the caller can still read the error
                // body. Every other non-200 status returns null.
                localInputStream = conn.getErrorStream();
            }
        }
        return localInputStream;
    }

    protected static JSONObject getJsonObject(HttpResponse resp) throws IOException, JSONException
    {
        JSONObject json;
        if (resp == null)
        {
            json = null;
        }
        else
        {
            // Delegates with code false, so no GBK re-decoding is done.
            json = getJsonObject(resp, false);
        }
        return json;
    }

    protected static JSONObject getJsonObject(HttpResponse response, boolean code) 
            throws IOException, JSONException
    {
        JSONObject jsonObject = null;
        if (response != null)
        {
            HttpEntity command = response.getEntity();
            if (command != null)
            {
                try
                {
                    // The entity is decoded as UTF-8 regardless of the charset the response
                    // declares.
                    String localJSONObject = EntityUtils.toString(command, DEFAULT_CHARSET);
                    if (code)
                    {
                        // When code is true, the UTF-8 bytes of the text are decoded again as GBK.
                        localJSONObject = new String(localJSONObject.getBytes("UTF-8"), "GBK");
                    }
                    // The text is encoded to UTF-8 and decoded back with the platform default
                    // charset before parsing, since the String constructor here takes no charset.
                    jsonObject = new JSONObject(new String(localJSONObject.getBytes("UTF-8")));
                }
                catch (IOException ilegalstateE)
                {
                    throw ilegalstateE;
                }
                catch (JSONException ioE)
                {
                    throw ioE;
                }
                catch(OutOfMemoryError outEx)
                {
                    // An OutOfMemoryError is swallowed and the method returns null.
                    outEx.printStackTrace();
                    System.gc();
                }
            }
        }
        return jsonObject;
    }

    protected static JSONObject getJsonObject(InputStream inputStream) throws IOException, JSONException
    {
        JSONObject json;
        if (inputStream == null)
        {
            json = null;
        }
        else
        {
            json = getJsonObject(inputStream, false);
        }
        return json;
    }

    protected static JSONObject getJsonObject(InputStream inputStream, boolean code) throws IOException, JSONException
    {
        JSONObject jsonObject = null;
        if (inputStream == null)
        {
        }
        else
        {
            try
            {
                // convertStreamToString closes the stream. The trailing newlines it appends do not
                // affect JSON parsing.
                String localJSONObject = convertStreamToString(inputStream);
                if (code)
                {
                    localJSONObject = new String(localJSONObject.getBytes("UTF-8"), "GBK");
                }

                if (localJSONObject == null)
                {
                }
                else
                {
                    String string = new String(localJSONObject.getBytes("UTF-8"));
                    try
                    {
                        jsonObject = new JSONObject(string);
                    }
                    catch(org.json.JSONException ex)
                    {
                        // 解析失败时截取第一个 { 到最后一个 } 之间的内容再解析一次
                        if(string.length() > 0)
                        {
                            if((string.indexOf("{") != -1) && (string.indexOf("}") != -1))
                            {
                                // For example, a body "cb({\"a\":1});" is cut to "{\"a\":1}" and
                                // parsed again. If this second parse also fails, the JSONException
                                // reaches the caller through the outer catch.
                                string = string.substring(string.indexOf("{"),string.lastIndexOf("}") + 1);
                                jsonObject = new JSONObject(string);
                            }
                            else
                            {
                                // Text that fails to parse and has no braces gives null, not an
                                // exception.
                                jsonObject = null;
                            }
                        }
                        else
                        {
                            jsonObject = null;
                        }
                    }
                }
            }
            catch (IOException ilegalstateE)
            {
                throw ilegalstateE;
            }
            catch (JSONException ioE)
            {
                throw ioE;
            }
            catch(OutOfMemoryError outEx)
            {
                outEx.printStackTrace();
                System.gc();
            }
        }

        return jsonObject;
    }

    protected static JSONArray getJsonArray(HttpResponse response) throws IllegalStateException, IOException,
            JSONException
    {
        JSONArray array = null;
        if (response == null)
        {
        }
        else
        {
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity == null)
            {
            }
            else
            {
                InputStream inputStream = httpEntity.getContent();
                if (inputStream == null)
                {

                }
                else
                {
                    try
                    {
                        String localJSONArray = convertStreamToString(inputStream);
                        // Empty text returns null directly. The finally block still closes the
                        // stream.
                        if (TextUtils.isEmpty(localJSONArray))
                        {
                            return null;
                        }
                        else
                        {
                            array = new JSONArray(localJSONArray);
                        }
                    }
                    catch (IllegalStateException ilegalstateE)
                    {
                        throw ilegalstateE;
                    }
                    catch (IOException ioE)
                    {
                        throw ioE;
                    }
                    catch (JSONException jsonE)
                    {
                        throw jsonE;
                    }
                    catch(OutOfMemoryError outEx)
                    {
                        outEx.printStackTrace();
                        System.gc();
                    }
                    finally
                    {
                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                    }
                }
            }
        }
        return array;
    }

    protected static JSONArray getJsonArray(InputStream inputStream) throws IllegalStateException, IOException,
            JSONException
    {
        JSONArray array = null;
        if (inputStream != null)
        {
            String localJSONArray = convertStreamToString(inputStream);
            if (!TextUtils.isEmpty(localJSONArray))
            {
                // convertStreamToString closes the stream. A body that is not a JSON array throws
                // JSONException to the caller.
                array = new JSONArray(localJSONArray);
            }
        }
        return array;
    }

    protected static JSONObject getJsonObject(File cacheFile) throws IOException, JSONException
    {
        JSONObject json;
        if (cacheFile == null)
        {
            json = null;
        }
        else
        {
            // Delegates with code false, so no GBK re-decoding is done.
            json = getJsonObject(cacheFile, false);
        }
        return json;
    }

    protected static JSONObject getJsonObject(File f, boolean code) 
            throws IOException
    {
        JSONObject jsonObject = null;
        if (f == null)
        {
        }
        else
        {
            BufferedReader reader = null;
            String str = null;
            StringBuilder sb = new StringBuilder();
            try
            {
                reader = new BufferedReader(new FileReader(f));
                // readLine drops line breaks and the lines are joined with nothing between them,
                // so "{\"a\":\n1}" becomes "{\"a\":1}". A line break inside a string value
                // disappears too.
                while ((str = reader.readLine()) != null)
                {
                    sb.append(str);
                }
            }
            catch (IOException ioEx)
            {
                throw ioEx;
            }
            catch(OutOfMemoryError oMemEx)
            {
                // After an OutOfMemoryError, whatever text was read so far is still parsed below.
                oMemEx.printStackTrace();
                System.gc();
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }

            str = sb.toString();
            if (TextUtils.isEmpty(str))
            {
            }
            else
            {
                try
                {
                    if (code)
                    {
                        str = new String(str.getBytes("UTF-8"), "GBK");
                    }
                    jsonObject = new JSONObject(new String(str.getBytes("UTF-8")));
                }
                catch (JSONException jsonEx)
                {
                    // A file that does not parse is deleted and null is returned. A later call
                    // with the same File then fails to open it and throws FileNotFoundException.
                    f.delete();
                }
                catch (IOException ioEx)
                {
                    // An IOException from the charset conversion also deletes the file before it
                    // is rethrown.
                    f.delete();
                    throw ioEx;
                }
            }
        }
        return jsonObject;
    }

    protected static File saveJsonToFile(HttpResponse response, File file) throws IllegalStateException,
            IOException
    {
        File cacheFile = null;
        if (response == null)
        {

        }
        else
        {
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity == null)
            {
            }
            else
            {
                InputStream inputStream = httpEntity.getContent();
                // The given File is returned as is once the entity exists. It is null only when
                // the response or its entity is null.
                cacheFile = file;
                BufferedOutputStream bufferedOutputStream = null;
                int i = 0;
                byte[] arrayOfByte = new byte[1024];
                try
                {
                    // If the file cannot be opened, the FileNotFoundException is passed to the
                    // caller.
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(cacheFile), 1024);

                    // Copies 1 KB at a time until read returns -1. The FileOutputStream truncates
                    // any existing file first.
                    for (i = inputStream.read(arrayOfByte); i != -1; i = inputStream.read(arrayOfByte))
                    {
                        bufferedOutputStream.write(arrayOfByte, 0, i);
                    }
                }
                catch (FileNotFoundException localFileNotFoundException)
                {
                    throw localFileNotFoundException;
                }
                catch (IOException ioE)
                {
                    throw ioE;
                }
                catch (IllegalStateException ilegalstateE)
                {
                    throw ilegalstateE;
                }
                finally
                {
                    // The input stream is closed before the buffered output, and the output close
                    // flushes the last partial buffer to disk.
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                    if (bufferedOutputStream != null)
                    {
                        bufferedOutputStream.close();
                    }

                    System.gc();
                }
            }
        }
        return cacheFile;
    }

    protected static File saveJsonToFile(InputStream inputStream, File file) throws IllegalStateException, IOException
    {
        File cacheFile = null;
        if (inputStream == null)
        {

        }
        else
        {
            // Same copy as the HttpResponse overload, but an OutOfMemoryError here is only
            // printed, so a partly written file can be returned.
            cacheFile = file;
            BufferedOutputStream bufferedOutputStream = null;
            int i = 0;
            byte[] arrayOfByte = new byte[1024];
            try
            {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(cacheFile), 1024);
                for (i = inputStream.read(arrayOfByte); i != -1; i = inputStream.read(arrayOfByte))
                {
                    bufferedOutputStream.write(arrayOfByte, 0, i);
                }
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                throw localFileNotFoundException;
            }
            catch (IOException ioE)
            {
                throw ioE;
            }
            catch (IllegalStateException ilegalstateE)
            {
                throw ilegalstateE;
            }
            catch(OutOfMemoryError outEx)
            {
                outEx.printStackTrace();
            }
            finally
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                if (bufferedOutputStream != null)
                {
                    bufferedOutputStream.close();
                }

                System.gc();
            }
        }
        return cacheFile;
    }

    protected static File saveJsonToFile(JSONObject response, File file) throws IllegalStateException,
            IOException
    {
        File cacheFile = null;
        if (response == null)
        {
        }
        else
        {
            cacheFile = file;
            // Any existing file is deleted first. The compact toString form is then written
            // through FileWriter, which uses the platform default charset.
            if (cacheFile.exists())
            {
                cacheFile.delete();
            }
            String strResponse = response.toString();
            BufferedWriter bufferedWriter = null;
            try
            {
                bufferedWriter = new BufferedWriter(new FileWriter(cacheFile));
                bufferedWriter.write(strResponse);
            }
            catch (IllegalStateException ilegalstateE)
            {
                throw ilegalstateE;
            }
            catch (IOException ioE)
            {
                throw ioE;
            }
            finally
            {
                if (bufferedWriter != null)
                {
                    bufferedWriter.close();
                }
            }
        }
        return cacheFile;
    }

    /**
     * 获得网络信息
     *
     * @param context
     *            上下文对象
     * @return 网络连接相关信息
     */
    protected static NetworkInfo[] getNetworkInfo(Context context)
    {
        // Returns every network the ConnectivityManager knows about, connected or not. The caller
        // does the filtering.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        return info;
    }

    protected static void CheckOpenBrivenoTime()
    {
    }
    /**
	 * Post the text content and image files as a multipart request.
	 * 
	 * @param ctx
	 * @param url
	 * @param postStringBuffer paths of the image files
	 * @param getcontent text content
	 * @return
	 */
	protected static JSONObject getHttpPostPublishJSON(Context ctx, String url,
			List<String> postStringBuffer, String getcontent)
			throws ParseException, JSONException, IOException {
		// Builds one multipart POST whose parts depend on whether files and text are both present.
		// The client is created per call and shut down in the finally block.
		HttpPost mPost = new HttpPost(url);
		HttpClient client = new DefaultHttpClient();
		MultipartEntity mpEntity = new MultipartEntity();
		
		JSONObject jsonObject = new JSONObject();
		JSONObject result = null;
		// The three identity parts are always sent first, and loginid and userid carry the same
		// value.
		mpEntity.addPart("loginid", new StringBody(GeneralUtil.userYun.mUserid));
		mpEntity.addPart("userid", new StringBody(GeneralUtil.userYun.mUserid));
		mpEntity.addPart("sid", new StringBody(GeneralUtil.getUser(ctx).getSid()));

		// Three cases follow. Files with text send every file plus t "3". Empty text sends a file
		// only when the list holds exactly one. Text with no files sends t "1" and the text. Empty
		// text with zero or several files sends only the identity parts.
		if (postStringBuffer.size() > 0&&!getcontent.equals("")) {
			for (int i = 0; i < postStringBuffer.size(); i++) {

				ContentBody cbFile = new FileBody(new File(
						postStringBuffer.get(i)), "binary/octet-stream");

				// One JSONObject is reused for every file. put replaces the same three keys, so
				// each data[] part describes only its own file.
				jsonObject.put("path_phone", postStringBuffer.get(i));
				// The filename is the text after the last "/", so "/sdcard/p/a.jpg" gives "a.jpg",
				// and a path with no slash is kept whole.
				jsonObject.put("filename", postStringBuffer.get(i).substring(
						postStringBuffer.get(i).lastIndexOf("/") + 1));
				jsonObject.put("filesize",
						new File(postStringBuffer.get(i)).length());

				// The single-argument URLEncoder.encode uses the platform default charset. The
				// text parts are URL-encoded even inside the multipart body.
				ContentBody cdInfo = new StringBody(
						URLEncoder.encode(jsonObject.toString()));

				mpEntity.addPart("imgfile[]", cbFile);
				mpEntity.addPart("data[]", cdInfo);
			}
			// informcation
			ContentBody cbMessage = new StringBody(URLEncoder.encode(getcontent));

			// pictotal carries the number of files, so two files send "2".
			ContentBody cdtype = new StringBody(URLEncoder.encode("3"));
			ContentBody cdnum = new StringBody(
					URLEncoder.encode(String.valueOf(postStringBuffer.size())));
			mpEntity.addPart("t", cdtype);
			mpEntity.addPart("c", cbMessage);
			mpEntity.addPart("pictotal", cdnum);
		}
		else if(getcontent.equals("")){
			// With empty text a single file goes under "imgfile" without brackets, unlike the
			// "imgfile[]" parts used when text is present.
			if(postStringBuffer.size()==1){
				ContentBody cbFile = new FileBody(new File(
						postStringBuffer.get(0)), "binary/octet-stream");
				jsonObject.put("path_phone", postStringBuffer.get(0));
				jsonObject.put("filename", postStringBuffer.get(0).substring(
						postStringBuffer.get(0).lastIndexOf("/") + 1));
				jsonObject.put("filesize",
						new File(postStringBuffer.get(0)).length());

				ContentBody cdInfo = new StringBody(
						URLEncoder.encode(jsonObject.toString()));
				mpEntity.addPart("imgfile", cbFile);
				mpEntity.addPart("data[]", cdInfo);

				ContentBody cdtype = new StringBody(URLEncoder.encode("3"));
				ContentBody cdnum = new StringBody(
						URLEncoder.encode(String.valueOf(postStringBuffer.size())));
				
				mpEntity.addPart("t", cdtype);
				mpEntity.addPart("pictotal", cdnum);
			}
		}
		else {
			// Text with no files is sent as type "1" with the message only.
			ContentBody cbtype = new StringBody(URLEncoder.encode("1"));
			ContentBody cbMessage = new StringBody(URLEncoder.encode(getcontent));
			mpEntity.addPart("t", cbtype);
			mpEntity.addPart("c", cbMessage);
		}

		mPost.setEntity(mpEntity);
		String tp = null;
		try {
			HttpResponse response = client.execute(mPost);
			// Any status other than 200 returns null without reading the body.
			if (response.getStatusLine().getStatusCode() != 200) {
				result = null;
			} else {
				// EntityUtils decodes using the response's charset, falling back to ISO-8859-1.
				// The text is then re-encoded to UTF-8 and decoded with the platform default.
				tp = new String(EntityUtils.toString(response.getEntity())
						.getBytes("UTF-8"));
				result = new JSONObject(tp);
			}
		} catch (JSONException jsonEx) {
			// Parse failures use the same brace fallback as getJsonObject(InputStream, boolean). A
			// failure in the second parse propagates to the caller.
			if (tp.length() > 0) {
				if ((tp.indexOf("{") != -1) && (tp.indexOf("}") != -1)) {
					tp = tp.substring(tp.indexOf("{"), tp.lastIndexOf("}") + 1);
					result = new JSONObject(tp);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
		} catch (IOException ioE) {
			throw ioE;
		} catch (ParseException parseE) {
			throw parseE;
		} catch (OutOfMemoryError outEx) {
			outEx.printStackTrace();
			System.gc();
		} finally {
			// Shutting down the connection manager releases the client's connections whether the
			// request succeeded or failed.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

    /**
     * Package-private, like the setter, so only classes in this package read or change the proxy
     * value.
     */
    static String getCMWAP()
    {
        return isCMWAP;
    }

    static void setCMWAP(String isWAP)
    {
        // Takes effect on the next call to either HttpURLConnection method. Passing null or ""
        // switches them back to direct connections.
        isCMWAP = isWAP;
    }
}
