/*
 * Downloads one URL into a file with a size cap, an optional ETag-conditional request and redirect
 * following. download() wraps its arguments in a WorkItem and passes a DownloadOneItem to
 * SlowOperations.call. Its run() asks the Control whether to start and opens a connection through
 * getConnectionFor, which reroutes through theProxy when one is set. It streams the body into a
 * ".tmp" sibling that is renamed over the target only after a full read. Results go to
 * Control.complete or Control.error, apart from the silent early returns when shouldStart or
 * Agar.shouldDownloadNow refuse.
 */
package com.brirevex.agar;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class Downloader {
    /**
     * shouldStart is asked before any connection is made. complete receives the response's ETag
     * header (null when absent) or, on a 304, the ETag that was sent. error receives the exception
     * that ended the attempt.
     */
    static interface Control {
        boolean shouldStart();
        void error(Exception e);
        void complete(String newEtag);
    }
    
    /**
     * When non-null, every request URL is rewritten by getProxiedUrl to go through this host.
     */
    static URL theProxy;
    
    static class SizeExceeded extends Exception { }

    /**
     * Mutable per download: url is overwritten when a redirect is followed, and retries counts
     * down from 5, once per followed 301.
     */
    static class WorkItem {
        String url;
        File file;
        int maxsize;
        int retries;
        Control callback;
        String etag;
        /**
         * The fourth argument is the byte limit stored in maxsize, in the same order download()
         * passes it.
         */
        WorkItem(String u, File f, Control c, int i, String e) { url = u; file = f; callback = c; maxsize = i; etag = e; retries = 5; }
        
        @Override
        public String toString() {
            return String.format("WorkItem: %s from %s", file, url);
        }
    }
    
    
    /**
     * One download attempt. On a redirect run() calls itself, sharing the same WorkItem,
     * connection field and byte count, and repeating the shouldStart and shouldDownloadNow checks.
     */
    private static class DownloadOneItem implements Runnable {
        WorkItem work;
        HttpURLConnection connection = null;
        int downloadedsofar = 0;
        
        DownloadOneItem(WorkItem w) {
            work = w;
        }
        
        @Override public void run() {
            File tmp = null;
            FileOutputStream fos = null;
            
            try {
                // Early returns here call neither callback but still pass through the finally
                // block, which has nothing to release yet.
                if (work.callback != null && work.callback.shouldStart() == false) {
                    return;
                }
                if (!Agar.shouldDownloadNow()) {
                    return;
                }
                connection = getConnectionFor(work.url);
                // Sending the stored ETag makes this a conditional GET, so an unchanged resource
                // can answer 304 with no body.
                if (work.etag != null) connection.setRequestProperty("If-None-Match", work.etag);
                int status = connection.getResponseCode();
                // On 304 the caller gets back the same ETag it sent, and no file is written.
                if (status == 304 && work.callback != null) {
                    Agar.LogDebug("Server says not modified for %s", work.url);
                    work.callback.complete(work.etag);
                    return;
                }
                // Follows at most five 301 redirects by calling run() again on the same item; each
                // connection is disconnected before the next one replaces it.
                if (status == 301 && work.retries > 0) {
                    work.retries--;
                    work.url = connection.getHeaderField("Location");
                    connection.disconnect();
                    run();  // Retry
                    return;
                }
                if (status != 200) {
                    throw new Exception(String.format("http error %s url %s actual %s", status, work.url, connection.getURL()));
                }
                // Read before the body and handed to complete() only after the file is in place.
                String etag = connection.getHeaderField("ETag");
                InputStream in = connection.getInputStream();
                // getContentLength() is -1 when no length is sent, which passes this check; the
                // running count in the loop then enforces the limit.
                if (connection.getContentLength() > work.maxsize) {
                    throw new SizeExceeded();
                }

                byte[] buf = new byte[Agar.HTTP_BLOCK_SIZE];
                
                Agar.mDataDirectory.mkdirs();
                // Writing to a sibling file means a partial download never replaces the target; on
                // any failure the finally block deletes it.
                tmp = new File(work.file.getAbsolutePath()+".tmp");
                fos = new FileOutputStream(tmp);
                
                while (true) {
                    // Checked before every block, so switching networking off stops the transfer
                    // within one read.
                    if (!Agar.mNetworkingPermitted) throw new NetworkingNotPermittedInterruption(downloadedsofar, work.url);
                    int n = in.read(buf, 0, buf.length);
                    if (n == -1) break;
                    fos.write(buf, 0, n);
                    downloadedsofar += n;
                    // The limit is tested after the write. With maxsize 1000 and reads returning
                    // 512 bytes, the second read reaches 1024 and throws, and the temp file is
                    // then deleted.
                    if (downloadedsofar > work.maxsize) {
                        throw new SizeExceeded();
                    }
                }
                // Nulling fos and tmp tells the finally block that the stream is closed and the
                // file has been renamed, so it leaves both alone.
                fos.close(); fos = null;
                tmp.renameTo(work.file);
                tmp = null;
                if (work.callback != null) {
                    work.callback.complete(etag);
                }
            } catch (Exception e) {
                // I/O failures are logged by message only; any other exception is passed to
                // LogDebug as an object.
                if (e instanceof IOException) {
                    Agar.LogDebug("Downloader error %s", e.toString());
                } else {
                    Agar.LogDebug("Exception in downloader", e);
                }
                if (work.callback != null) {
                    work.callback.error(e);
                }
            } finally {
                // Runs on every exit, including early returns and the redirect branch, releasing
                // the connection and removing any leftover temp file.
                if (connection != null) {
                    connection.disconnect();
                }
                if (fos != null) {
                    try { fos.close(); } catch (IOException e) { }
                }
                if (tmp != null) {
                    tmp.delete();
                }
            }
        }
        
        @Override public String toString() {
            return new StringBuilder().append("Downloading ").append(work.url).append(" to ").append(work.file)
                .append(connection != null ? " (Connected)" : " (Not connected)")
                .append(connection != null ? " "+downloadedsofar+" bytes" : "").toString();
        }
        
        static class NetworkingNotPermittedInterruption extends Exception {
            NetworkingNotPermittedInterruption(int bytesDownloaded, String url) {
                super(String.format("Networking no longer permitted during download: %d bytes of %s downloaded", bytesDownloaded, url));
            }
        }
    }
    
    static {
        // Build.VERSION.SDK holds the API level as a string. Below 8, HTTP keep-alive is switched
        // off for the whole process.
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }
    
    static void download(String url, File file, int max, Control control, String etag) {
        WorkItem w = new WorkItem(url, file, control, max, etag);
        SlowOperations.call(new DownloadOneItem(w), 0, true);
    }
    
    /**
     * Caching is disabled and the Agar timeouts apply. openConnection does not contact the server;
     * that first happens at getResponseCode().
     */
    static HttpURLConnection getConnectionFor(String url) throws IOException {
        URL u = new URL(Downloader.getProxiedUrl(url));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setUseCaches(false);
        c.setConnectTimeout(Agar.HTTP_CONNECTION_TIMEOUT);
        c.setReadTimeout(Agar.HTTP_READ_TIMEOUT);
        return c;
    }
    
    static String getProxiedUrl(String url) {
        if (theProxy != null) {
            try {
                url = new URL(theProxy.getProtocol(), theProxy.getHost(), theProxy.getPort(), "/"+url).toString();
            } catch (MalformedURLException e) {
                Agar.LogDebug("Malformed URL working out proxy %s", e);
            }
        }
        return url;
    }
}
