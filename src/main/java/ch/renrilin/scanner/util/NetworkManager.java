package ch.renrilin.scanner.util;

import android.os.Build;
import android.util.Log;

import ch.renrilin.scanner.ScannerApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Network manager for the application. Handles requests from all other classes
 * and creates and executes the HTTP connection to the back end.
 * Handles concurrent request detection.
 */
public class NetworkManager {
    private static NetworkManager INSTANCE = null;
    private String currentData = null;

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new NetworkManager();
        }

        return INSTANCE;
    }

    /** Retrieves an InputStream from a request string. Server will parse data sent in the request body.
     * If the current data sent is the same as the request in progress, it throws a ConcurrentRequest exception.
     * If the server is not reachable (unresolved host) or if an I/O Exception occurs, it throws an IOException.
     * @param urlString URL String
     * @param currentData Data sent in the request body
     * @param timeout Connection and read timeout in milliseconds
     * @return InputStream Result of Web service request
     * @throws IOException
     * @throws ConcurrentRequestException If the current data is the same as the request in progress
     */
    public InputStream getNetworkInputStream(String urlString, String currentData, int timeout) throws java.io.IOException, ConcurrentRequestException {
        // Check for concurrent request
        boolean concurrent = false;
        // The check and the set happen under one lock, so of two simultaneous calls with equal
        // data, the second is rejected. Calls with different data both proceed, and the later one
        // overwrites the marker.
        synchronized (this) {
            if(this.currentData != null && this.currentData.equals(currentData)) {
                concurrent = true;
            }
            this.currentData = currentData;
        }

        // Thrown before any network access, and the marker keeps the first caller's data. A null
        // body never counts as concurrent.
        if(concurrent) {
            throw new ConcurrentRequestException();
        }

        InputStream is = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            networkToOutputStream(bos, urlString, currentData, timeout);
        } catch (Exception e) {
            if(ScannerApplication.LOG)
                Log.e("SCANNER", "NetworkManager.getNetworkInputStream: e="+e, e);
            // Cleared on failure too, so a retry with the same data is not rejected.
            this.currentData = null;
            throw e;
        }
        is = new ByteArrayInputStream(bos.toByteArray());
        bos.close();

        this.currentData = null;
        return is;
    }

    private void networkToOutputStream(OutputStream os, String urlString, String currentData, int timeout) throws UnknownHostException, java.io.IOException {
        InputStream is;

        if(ScannerApplication.LOG)
            Log.d("SCANNER", "NetworkManager.networkToOutputStream: url="
                    + urlString + " data=" + currentData);

        // clear any proxy settings
        try{
            // These properties are process-wide and affect every URLConnection in the app.
            System.setProperty("http.proxyHost", "");
            System.setProperty("http.proxyPort", "");
        }catch (Exception ex){ }

        // Connection reuse is turned off only below API level 8.
        if(Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }

        URL url = new URL(urlString);

        URLConnection connection = url.openConnection();

        if (connection != null) {

            // A timeout of zero or less leaves the platform defaults in place.
            if (timeout > 0){
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }

            // The finally block casts to HttpURLConnection, so urlString must use http or https.
            try {
                // send request data as string
                if (currentData != null && currentData.length() > 0) {
                    // With doOutput set, HttpURLConnection sends a POST. Without a body the
                    // request stays a GET.
                    connection.setDoOutput(true);
                    PrintWriter pw = new PrintWriter(connection.getOutputStream());
                    pw.print(currentData);
                    pw.close();
                }

                is = connection.getInputStream();
                int n;
                byte[] buffer = new byte[1024];
                // Copies until read returns -1. Closing the ByteArrayOutputStream passed by
                // getNetworkInputStream has no effect on its contents.
                while ((n = is.read(buffer)) > -1) {
                    os.write(buffer, 0, n);
                }
                os.flush();
                os.close();
            } catch(java.net.UnknownHostException uhe) {
                // Host unreachable
                if(ScannerApplication.LOG)
                    Log.e("SCANNER", "NetworkManager.networkToOutputStream: UnknownHostException", uhe);
                throw uhe;
            } catch(IOException e) {
                if(ScannerApplication.LOG)
                    Log.e("SCANNER", "NetworkManager.networkToOutputStream: IOException", e);
                throw e;
            } finally {
                ((HttpURLConnection)connection).disconnect();
            }
        }
    }

    /**
     * Concurrent request exception. It is thrown when a request is sent, but the previous one with the same data hasn't returned.
     */
    public static class ConcurrentRequestException extends Exception {
    }
}
