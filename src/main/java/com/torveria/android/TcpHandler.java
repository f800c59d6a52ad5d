/*
 * Keeps one TLS socket to the configured host and port, over which the device subscribes with a
 * JSON line and then reads new hashes line by line. getNewHash connects and sends the subscribe
 * message when needed, then blocks for one line. sendHeartbeatAndMetadata writes a bare newline as
 * a heartbeat and resends the subscribe message when the shared metadata map differs from the last
 * copy sent. Any failure on either path goes to connectionClear, which closes and forgets the
 * socket so the next getNewHash reconnects. The metadata map is held by reference, so changes made
 * by its owner are seen here.
 */
package com.torveria.android;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

class TcpHandler {

    private Configuration configuration;
    private HashHandler hashHandler;
    private HashMap<String, String> globalMetadata;
    private Socket socket;
    /**
     * Single fair permit; connectionClear uses tryAcquire, so when two threads fail at once only
     * one tears down and the other returns without waiting.
     */
    private final Semaphore semaphore = new Semaphore(1, true);
    /**
     * Set once the subscribe line is written on the current socket; heartbeats are sent only after
     * that.
     */
    private boolean handshakePackageSent = false;
    private BufferedReader reader;
    /**
     * Copy of the metadata last sent, compared with the live map to decide whether to resend.
     */
    protected HashMap<String, String> lastMetadataSent = new HashMap<String, String>();

    public TcpHandler(final Configuration configuration, final HashHandler hashHandler,
                      final HashMap<String, String> globalMetadata) {
        this.configuration = configuration;
        this.hashHandler = hashHandler;
        this.globalMetadata = globalMetadata;
    }

    /**
     * Returns the next server line, or null when setup failed, the stream ended or reading threw;
     * in the last two cases the connection is cleared first.
     */
    protected String getNewHash() {
        String result = null;
        try {
            connectionHandshake();
            if (reader != null) {
                result = reader.readLine();
                if (result == null) {
                    connectionClear(new Exception("Connection reseted by server"));
                }
            }
        } catch (Throwable t) {
            connectionClear(t);
        }
        return result;
    }

    protected void sendHeartbeatAndMetadata() {

        try {
            // With no socket, or one that has not finished its subscribe write, nothing is sent,
            // so heartbeats never open a connection.
            if (socket != null && handshakePackageSent) {
                socket.getOutputStream().write("\n".getBytes());
                socket.getOutputStream().flush();
                if (!isMapEquals(lastMetadataSent, globalMetadata)) {
                    socket.getOutputStream().write(getSubscribeMessage().getBytes("UTF-8"));
                    socket.getOutputStream().flush();
                    // A copy is stored so later edits to the live map still show up as a
                    // difference.
                    lastMetadataSent = new HashMap<String, String>(globalMetadata);
                }
            }

        } catch (Throwable t) {
            connectionClear(t);
        }
    }

    private void connectionHandshake() throws Throwable {
        // A new socket needs a new subscribe write, so the flag is reset before connecting; the
        // timeout goes from seconds to milliseconds, e.g. 30 becomes 30000.
        if (socket == null || socket.isClosed()) {
            handshakePackageSent = false;
            socket = SSLSocketFactory.getDefault().createSocket();
            socket.connect(new InetSocketAddress(configuration.getTcpHost(), configuration.getTcpPort()),
                    configuration.getConnectionTimeoutInSeconds() * 1000);

            // Replies are decoded as UTF-8, the same encoding used for writes.
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        }
        if (!handshakePackageSent) {
            socket.getOutputStream().write(getSubscribeMessage().getBytes("UTF-8"));
            socket.getOutputStream().flush();
            handshakePackageSent = true;
        }
    }

    private void connectionClear(final Throwable t) {
        // If another thread holds the permit, this call returns without clearing anything.
        if (semaphore.tryAcquire()) {
            try {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
                // Nulling the socket makes the next connectionHandshake open a fresh one.
                socket = null;
                handshakePackageSent = false;
                Log.d("PUSHLINK", "TcpHandler", t);
            } finally {
                this.semaphore.release();
            }
        }
    }

    /**
     * The trailing newline makes each message exactly one line, the same framing the reader uses
     * for replies.
     */
    private String getSubscribeMessage() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", configuration.getDeviceId());
        jsonObject.put("apiKey", configuration.getApiKey());
        jsonObject.put("package", configuration.getPackageName());
        jsonObject.put("hash", hashHandler.getCurrentInstalledApkHash());
        jsonObject.put("plVersion", configuration.getPushLinkVersion());
        jsonObject.put("pid", String.valueOf(android.os.Process.myPid()));
        // Needs a non-null socket; both callers reach this only after a socket exists.
        jsonObject.put("localAdress", socket.getLocalSocketAddress());
        jsonObject.put("brand", Build.BRAND);
        jsonObject.put("model", Build.MODEL);
        jsonObject.put("buildId", Build.ID);
        jsonObject.put("osVersion", Build.VERSION.RELEASE);
        jsonObject.put("androidId", configuration.getAndroidId());
        jsonObject.put("metadata", new JSONObject(globalMetadata));
        jsonObject.put("heartbeatIntervalInSeconds", configuration.getHeartbeatIntervalInSeconds());
        jsonObject.put("lastDownloadHash", hashHandler.getLastDownloadHash());
        jsonObject.put("currentStrategy", configuration.getCurrentStrategy().toString());
        return jsonObject.toString() + "\n";
    }

    /**
     * True when the sizes match and every key of oldMetadata has an equal value in newMetadata.
     * Two null values count as equal.
     */
    private boolean isMapEquals(Map<String, String> oldMetadata, Map<String, String> newMetadata) {

        if (oldMetadata.size() != newMetadata.size()) {
            return false;
        }

        // With sizes equal, looking up each old key in the new map catches renamed keys too: old
        // {a=1} and new {b=1} fail because the new map returns null for "a".
        for (String key : oldMetadata.keySet()) {
            if (oldMetadata.get(key) == null && newMetadata.get(key) == null) {
                continue;
            }
            if (oldMetadata.get(key) == null && newMetadata.get(key) != null) {
                return false;
            }
            if (oldMetadata.get(key) != null && newMetadata.get(key) == null) {
                return false;
            }
            if (!oldMetadata.get(key).equals(newMetadata.get(key))) {
                return false;
            }
        }

        return true;
    }
}
