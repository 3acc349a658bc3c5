/*
 * Wraps one HttpURLConnection for simple requests: a method with optional URL-encoded query
 * parameters, a text or form body, and either a string response or a download to a file. A caller
 * builds it with a URL and method, optionally sets headers and a body through addRequestProperty,
 * addParams or getOutputStream, then calls establish or reads the response, which sends the
 * request; release disconnects. Headers must be set before any output stream is opened or the
 * response is read.
 */
package com.pelvinor.sdk.utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomHttpURLConnection {

    private String method = null;
    private HttpURLConnection httpURLConnection = null;

    public CustomHttpURLConnection(String url, String method) throws NullPointerException, IOException {

        // Empty strings are rejected like null, both with NullPointerException.
        if(url == null || url.length() <=0)
            throw new NullPointerException("CustomHttpURLConnection -> Url is a null pointer / invalid ");
        if(method == null || method.length() <=0)
            throw new NullPointerException("CustomHttpURLConnection -> Http Method is a null pointer / invalid ");

        this.method = method;
        URL downloadFileUrl = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) downloadFileUrl.openConnection();
        httpURLConnection.setRequestMethod(method);
        // Connecting and reading each time out after 10 seconds.
        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setUseCaches(false);
        // GET gets chunked streaming in 1024-byte chunks; every other method only has output
        // enabled.
        if(method.equals("GET"))
            httpURLConnection.setChunkedStreamingMode(1024);
        else
            // A body is written through addParams or getOutputStream, which need output on.
            httpURLConnection.setDoOutput(true);
        this.httpURLConnection = httpURLConnection;
    }

    public CustomHttpURLConnection(String url, String method, HashMap<String, String> param) throws NullPointerException, IOException {

        if(url == null || url.length() <=0)
            throw new NullPointerException("CustomHttpURLConnection -> Url is a null pointer / invalid ");
        if(method == null || method.length() <=0)
            throw new NullPointerException("CustomHttpURLConnection -> Http Method is a null pointer / invalid ");
        // Prepare url with parameters
        url = url + "?" + getPostDataString(param);

        this.method = method;
        URL downloadFileUrl = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) downloadFileUrl.openConnection();
        httpURLConnection.setRequestMethod(method);
        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setUseCaches(false);
        this.httpURLConnection = httpURLConnection;
    }

    public void addParams(Object params) throws IOException {
        httpURLConnection.setRequestProperty("charset", "utf-8");
        OutputStream os;
        // A String body is sent as UTF-8 bytes and its stream left open; any other object is cast
        // to HashMap<String, String>, form-encoded and its stream closed, so a different type
        // fails with ClassCastException.
        if(params instanceof String) {
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.getOutputStream().write(((String)params).getBytes(Charset.forName("UTF-8")));
        } else {
            os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString((HashMap<String, String>) params));
            writer.flush();
            writer.close();
            os.close();
        }
    }

    public void addRequestProperty(String header, String value) {
        httpURLConnection.setRequestProperty(header, value);
    }

    public OutputStream getOutputStream() {
        // An IOException here is swallowed and the caller gets null.
        try {
            return httpURLConnection.getOutputStream();
        } catch (IOException e) {

        }
        return null;
    }

    public void establish() throws IOException {
        httpURLConnection.connect();
    }

    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Pairs are joined with "&" in HashMap iteration order, which is unspecified; keys and
        // values pass through URLEncoder, so {"k":"a&b"} becomes "k=a%26b".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    public int getResponseCode() throws IOException {
        return httpURLConnection.getResponseCode();
    }

    public String getResponse() throws IOException {
        String response = "";
        int statusCode = httpURLConnection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                response += line;
            }
            br.close();
        } else {
            response = "";
        }
        return response;
    }

    public void downloadToFile(File file) throws Exception {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        int filelength = -1;

        // Reading the header map sends the request if establish was not called first.
        Map< String, List< String > > map = httpURLConnection.getHeaderFields();
        List< String > values = map.get("content-Length");
        if (values != null && !values.isEmpty()) {
            String sLength = values.get(0);
            if (sLength != null) {
                // A non-numeric length header throws NumberFormatException before the file is
                // opened.
                filelength = Integer.parseInt(sLength);
            }
        }
        // input stream to read file - with 1k buffer
        InputStream input = null;
        FileOutputStream output = null;
        // Opened before the try, so an existing file is truncated even if the response then fails.
        output = new FileOutputStream(file);
        try {
            byte data[] = new byte[1024];
            int count = 0;
            input = httpURLConnection.getInputStream();
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
            output.flush();
        } finally {
            // Both streams are closed on an error status or a failed read too.
            output.close();
            if (input != null)
                input.close();
        }
        // check for completion
        if (filelength != -1 && file.length() < filelength) {
            throw new Exception("Incomplete Download Exception");
        }
    }

    public void release() {
        httpURLConnection.disconnect();
    }
}
