/*
 * Builds and sends a multipart/form-data request body over one HttpURLConnection. The constructor
 * picks a boundary, sets the Content-Type header and opens the output stream; addFormField and
 * addFilePart then append parts, each led by "--" plus the boundary, and establish writes the
 * closing boundary and closes the stream. Only after that should getResponseCode or getResponse be
 * called, and release disconnects at the end.
 */
package com.pelvinor.sdk.utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class CustomHttpMultipartConnection {
    private final String boundary;

    private static final String LINE_FEED = "\r\n";
    private HttpURLConnection httpURLConnection;
    private OutputStream outputStream;
    private DataOutputStream writer;

    public CustomHttpMultipartConnection(String requestURL)
            throws IOException {
        // creates a unique boundary based on time stamp
        boundary = "----" + System.currentTimeMillis();
        URL url = new URL(requestURL);
        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
        httpURLConnection.setRequestProperty(
                "Content-Type", "multipart/form-data; boundary=" + boundary);

        // Opening the output stream connects and fixes the request headers, so every
        // setRequestProperty call must stay above this line.
        outputStream = httpURLConnection.getOutputStream();
        writer = new DataOutputStream(outputStream);
    }

    public void addFormField(HashMap< String, String> param) throws IOException {
        for(String key : param.keySet()) {
            writer.writeBytes("--" + boundary);
            writer.writeBytes(LINE_FEED);
            writer.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"");
            writer.writeBytes(LINE_FEED);
            writer.writeBytes("Content-Type: text/plain; charset=UTF-8");
            writer.writeBytes(LINE_FEED);
            writer.writeBytes(LINE_FEED);
            // The value goes out as UTF-8, as its part declares; the CRLF after it belongs to the
            // next boundary.
            writer.write(param.get(key).getBytes(StandardCharsets.UTF_8));
            writer.writeBytes(LINE_FEED);
            writer.flush();
        }

    }

    public void addFilePart(HashMap< String, File> param) throws IOException {
        String fileName;
        // Caps each copy pass for a file at 1 MiB.
        int maxBufferSize = 1024 * 1024;

        for(String key : param.keySet()) {
            fileName = param.get(key).getName();

            writer.writeBytes("--" + boundary);
            writer.writeBytes(LINE_FEED);
            writer.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"");
            writer.writeBytes(LINE_FEED);
            writer.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(fileName));
            writer.writeBytes(LINE_FEED);
            writer.writeBytes(LINE_FEED);
            // Flushing here keeps the part headers ahead of the file bytes, which go straight to
            // the connection's stream rather than through writer.
            writer.flush();

            FileInputStream fileInputStream = new FileInputStream(param.get(key));
            try {
                int bytesAvailable = fileInputStream.available();
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                // The buffer is sized once from the first available() count: a 2.5 MiB file gets a
                // 1 MiB buffer and is sent as 1 MiB, 1 MiB, 0.5 MiB; when available() reaches 0
                // the read asks for 0 bytes, returns 0 and ends the loop. An empty file sends no
                // content bytes.
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    httpURLConnection.getOutputStream().write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
            } finally {
                fileInputStream.close();
            }

            // Ends the file content before the next boundary.
            writer.writeBytes(LINE_FEED);
            writer.flush();
        }
    }

    /**
     * Writes each pair as a "key: value" line into the body at the current position; these lines
     * do not become HTTP request headers, which were fixed when the constructor opened the stream.
     */
    public void addHeaderField(HashMap<String, String> param) throws IOException {
        for(String key : param.keySet()) {
            writer.writeBytes(key + ": " + param.get(key));
            writer.writeBytes(LINE_FEED);
            writer.flush();
        }
    }

    /**
     * Writes the closing boundary line and closes the writer, which also closes the underlying
     * output stream. Nothing can be added after this call.
     */
    public void establish() throws IOException {

        writer.writeBytes("--" + boundary + "--");
        writer.writeBytes(LINE_FEED);
        writer.close();
    }

    public int getResponseCode() throws IOException {
        return httpURLConnection.getResponseCode();
    }

    public String getResponse() throws IOException {
        String response = "";
        int statusCode = httpURLConnection.getResponseCode();
        // Only a 200 status is read; lines are joined without their line breaks, and any other
        // status yields an empty string.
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

    public void release() {
        httpURLConnection.disconnect();
    }
}
