/*
 * Accepts PCs on a TCP port, with one thread accepting and one reading thread per socket. Each
 * line read is decrypted with key into a JSON request, the socket is remembered under the
 * request's uuid, and the request is posted to handler as message what 0. Replies go back through
 * send, which finds the socket by uuid, adds or removes the PC in the shared hostMap, and writes
 * one encrypted line on its own thread. start sets key, so it must run before any line is read or
 * sent. stop closes every socket and forgets every binding.
 */
package com.tencent.mtt.external.snifferconn.core;

import android.os.Handler;

import com.tencent.mtt.external.snifferconn.proxy.SnifferApi;
import com.tencent.mtt.external.snifferconn.util.CryptoUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TCP server that PCs bind through. Each line either way is one JSON object, encrypted.
 */
public class MessagePusher {
    /**
     * The bound PCs: uuid to address.
     */
    public static final Map<String, String> hostMap = new ConcurrentHashMap<String, String>();

    private final Handler handler;
    /**
     * Maps each uuid to the socket its last request came on; several uuids may share one socket.
     */
    private final Map<String, Socket> connections = new ConcurrentHashMap<String, Socket>();
    private ServerSocket server;
    private String key;

    public MessagePusher(Handler handler) {
        this.handler = handler;
    }

    public void start(int port, String key) {
        this.key = key;
        try {
            server = new ServerSocket(port);
        } catch (IOException e) {
            SnifferApi.log("AHNG950_err_" + e.toString());
            return;
        }
        // Held in a final local so the accept loop keeps the socket it started with, even if
        // server is later reassigned.
        final ServerSocket listening = server;
        new Thread("messagePusher") {
            @Override
            public void run() {
                try {
                    // Ends only when accept throws, as it does once stop closes the server socket.
                    while (true) {
                        read(listening.accept());
                    }
                } catch (IOException e) {
                }
            }
        }.start();
    }

    /**
     * Each line of the PC is a request with its "uuid", handed to the handler.
     */
    private void read(final Socket socket) {
        new Thread("messagePusherRead") {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        try {
                            JSONObject request = new JSONObject(CryptoUtil.decrypt(line, key));
                            // A line without "uuid" throws here and is skipped like an
                            // undecryptable one, so nothing is posted for it.
                            connections.put(request.getString("uuid"), socket);
                            handler.obtainMessage(0, request).sendToTarget();
                        } catch (Exception e) {
                        }
                    }
                } catch (IOException e) {
                }
                // On end of stream or on an error, removes every uuid mapped to this socket before
                // closing it.
                connections.values().remove(socket);
                close(socket);
            }
        }.start();
    }

    /**
     * Writes report, with rsp's fields, to the PC of rsp's uuid. "ok" binds that PC, anything
     * else unbinds it.
     */
    public void send(String ret, BindResponse rsp, JSONObject report)
            throws JSONException, GeneralSecurityException {
        final Socket socket = connections.get(rsp.uuid);
        if (socket == null) {
            return;
        }
        if ("ok".equals(ret)) {
            hostMap.put(rsp.uuid, socket.getInetAddress().getHostAddress());
        } else {
            hostMap.remove(rsp.uuid);
        }
        rsp.writeTo(report);
        // The newline ends the line, matching the one-line-per-message framing that read uses.
        final String line = CryptoUtil.encrypt(report.toString(), key) + "\n";
        // Writing on a new thread keeps socket output off the caller's thread.
        new Thread("messagePusherWrite") {
            @Override
            public void run() {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(line.getBytes("UTF-8"));
                    out.flush();
                } catch (IOException e) {
                }
            }
        }.start();
    }

    public void stop() {
        close(server);
        for (Socket socket : connections.values()) {
            close(socket);
        }
        connections.clear();
        hostMap.clear();
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }
}
