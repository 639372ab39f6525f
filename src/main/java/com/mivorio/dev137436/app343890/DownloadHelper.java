package com.mivorio.dev137436.app343890;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Opens HTTP connections and copies response bodies to files for FileDownloader.
 */
public class DownloadHelper {

    /**
     * Receives the size and progress of a download and can stop it.
     */
    public interface ProgressListener {
        void setTotalBytes(long bytes);

        /**
         * How many bytes to copy between two reportProgress calls.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean reportProgress(long progress);
    }

    /**
     * Connects to url with the given Accept header, User-Agent (either may be null) and timeouts
     * in milliseconds. An HTTP status of 400 or more throws an IOException naming the status.
     */
    public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent,
                                                   final int connectTimeout, final int readTimeout) throws IOException {
        final URLConnection urlConnection = new URL(url).openConnection();
        if(!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP url: " + url);
        }
        final HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if(acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if(userAgent != null && userAgent.length() > 0) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        final int status = connection.getResponseCode();
        if(status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP error " + status + " for " + url);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, equals one of types,
     * ignoring case. A response without a content type is acceptable.
     */
    public static boolean isUnacceptableContentType(final HttpURLConnection connection, final Collection<String> types) {
        String contentType = connection.getContentType();
        if(contentType == null) {
            return false;
        }
        final int semicolon = contentType.indexOf(';');
        if(semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for(String type : types) {
            if(contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file, creating its parent directories. Progress is reported
     * after every getBufferSize() bytes and at the end. When the listener asks to stop, or the
     * copy fails, the partial file is deleted; a stopped copy returns normally.
     */
    public static void downloadToFile(final HttpURLConnection connection, final File file, final ProgressListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLength());
        final int bufferSize = listener.getBufferSize();
        final File parent = file.getParentFile();
        if(parent != null) {
            parent.mkdirs();
        }
        boolean complete = false;
        InputStream input = null;
        OutputStream output = null;
        try {
            input = connection.getInputStream();
            output = new FileOutputStream(file);
            final byte[] chunk = new byte[8192];
            long bytesSoFar = 0;
            long sinceReport = 0;
            boolean stopped = false;
            int count;
            while((count = input.read(chunk)) != -1) {
                output.write(chunk, 0, count);
                bytesSoFar += count;
                sinceReport += count;
                if(sinceReport >= bufferSize) {
                    sinceReport = 0;
                    if(listener.reportProgress(bytesSoFar)) {
                        stopped = true;
                        break;
                    }
                }
            }
            if(!stopped && sinceReport > 0) {
                stopped = listener.reportProgress(bytesSoFar);
            }
            output.close();
            output = null;
            complete = !stopped;
        } finally {
            if(output != null) {
                try {
                    output.close();
                } catch(IOException e) {
                }
            }
            if(input != null) {
                try {
                    input.close();
                } catch(IOException e) {
                }
            }
            connection.disconnect();
            if(!complete) {
                file.delete();
            }
        }
    }
}
