package com.tencent.mtt.external.snifferconn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.taf.JceStruct;
import com.tencent.mtt.external.snifferconn.core.DeviceSnifferManager;
import com.tencent.mtt.external.snifferconn.core.HostBroadcaster;
import com.tencent.mtt.external.snifferconn.core.SnifferState;
import com.tencent.mtt.external.snifferconn.csinterface.IPlugin;
import com.tencent.mtt.external.snifferconn.protocol.DeviceCtrlMsg;
import com.tencent.mtt.external.snifferconn.proxy.SnifferServerProxy;
import com.tencent.mtt.external.snifferconn.util.CryptoUtil;
import com.tencent.mtt.host.HostStandIn;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's side: the stand-in on a device whose Wi-Fi address is 127.0.0.1, and a PC on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SnifferTestBase {
    /** The JSON fields of a PC's request: its uuid and where its datagrams go. */
    protected static final String PC = "\"uuid\":\"pc-1\",\"host\":\"127.0.0.1:" + HostBroadcaster.port + "\"";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    protected HostStandIn host;
    /**
     * One plug-in instance serves the whole JVM: setUpHost rebinds it to each test's host, and
     * tearDownHost clears what it left running.
     */
    protected IPlugin plugin = SnifferServerProxy.getInstance();
    /**
     * These are closed in tearDownHost so the fixed ports are free again. pcPort binds
     * HostBroadcaster.port, and a second bind fails while the first socket is open.
     */
    private final List<AutoCloseable> pcSockets = new ArrayList<AutoCloseable>();

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        joinWifi("02:00:00:00:00:01");
        // The plug-in sees an active, connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // Identifier 10001 is the account an IPC bind must match, the GUID bytes reach the device
        // request as sGUID, and the temporary folder is where the device info file goes.
        host = new HostStandIn("10001", "guid-1", "qua", new byte[] { 1, 2, 3 }, folder.getRoot());
        plugin.setClient(host, app);
    }

    /** Joins the Wi-Fi network of that gateway MAC, getting the address 127.0.0.1. */
    protected void joinWifi(String gatewayMac) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The BSSID serves as the gateway MAC, distinct from the device's own MAC set next.
        shadowOf(wifi).setBSSID(gatewayMac);
        shadowOf(wifi).setMacAddress("02:00:00:00:00:02");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void tearDownHost() throws Exception {
        for (AutoCloseable socket : pcSockets) {
            socket.close();
        }
        // The singletons outlive a test, so they are torn down here. started is cleared on the
        // shared SnifferState so the next test's start begins from stopped.
        DeviceSnifferManager.getInstance().destroy();
        SnifferState.instance.started = false;
    }

    /** Starts the plug-in and answers as a host does: a token, and its report's success. */
    protected void startWithToken() {
        plugin.doMethod(4, null);
        plugin.doMethod(6, "token-1");
        plugin.doMethod(0, result(7, true));
    }

    /**
     * Builds a host's answer to the plug-in's request of that type: reqType as a byte and whether
     * it succeeded. Extra fields, such as ret 1014, are added by the caller.
     */
    protected static Bundle result(int reqType, boolean suc) {
        Bundle b = new Bundle();
        b.putByte("reqType", (byte) reqType);
        b.putBoolean("suc", suc);
        return b;
    }

    /**
     * Java-serializes the struct, the form that plug-in actions 7 and 8 take. JceStruct being
     * Serializable is what allows this.
     */
    protected static byte[] serialize(JceStruct struct) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(struct);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Sends a device control message through action 7. The tests use cmd 1 to start and 0 to stop,
     * with mask 1 for the broadcaster, 2 for the push server and 3 for both.
     */
    protected void control(int cmd, int mask, long timestamp) throws Exception {
        DeviceCtrlMsg msg = new DeviceCtrlMsg();
        msg.iCmd = cmd;
        msg.mask = mask;
        msg.iTimestamp = timestamp;
        plugin.doMethod(7, serialize(msg));
    }

    /** The data of the host calls of that action id. */
    protected List<Object> calls(int actionId) {
        List<Object> found = new ArrayList<Object>();
        // A synchronized list must be locked by hand while it is iterated, since plug-in threads
        // may add calls meanwhile.
        synchronized (host.calls) {
            for (Object[] call : host.calls) {
                if ((Integer) call[0] == actionId) {
                    found.add(call[1]);
                }
            }
        }
        return found;
    }

    /** The requests sent to the host's server through action 11 under that function name. */
    protected List<Object> requests(String funcName) {
        List<Object> found = new ArrayList<Object>();
        for (Object data : calls(11)) {
            if (funcName.equals(((Bundle) data).getString("funcName"))) {
                // Each request travels in its bundle under req, with funcName naming its server
                // function.
                found.add(((Bundle) data).getSerializable("req"));
            }
        }
        return found;
    }

    /** Runs the main looper for that long, its clock keeping pace. */
    protected static void runLooper(long millis) throws InterruptedException {
        // Works in steps of 20 ms: the looper clock advances and the thread sleeps the same real
        // time, so socket threads keep pace with posted timers. A length not divisible by 20
        // rounds up, so 30 gives two steps, or 40 ms.
        for (long i = 0; i < millis; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected Socket connectPc() throws Exception {
        Socket socket = new Socket("127.0.0.1", DeviceSnifferManager.port);
        // The 5 s read timeout makes readLine fail rather than hang when no reply comes.
        socket.setSoTimeout(5000);
        pcSockets.add(socket);
        return socket;
    }

    /** Whether the push server's port takes connections; a server that is closing gets a second to go. */
    protected static boolean pushServerListens() throws Exception {
        // Makes up to 50 tries 20 ms apart, about a second. The first refused connection answers
        // false, and only 50 accepted ones answer true.
        for (int i = 0; i < 50; i++) {
            try {
                new Socket("127.0.0.1", DeviceSnifferManager.port).close();
            } catch (ConnectException e) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Sends a PC's request and lets the plug-in handle it once it reaches the main looper. */
    protected void sendLine(Socket socket, String json) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running pending work first leaves the looper idle, so a busy looper below can only mean
        // this line's work.
        looper.idle();
        String line = CryptoUtil.encrypt(json, DeviceSnifferManager.cryptKey) + "\n";
        socket.getOutputStream().write(line.getBytes("UTF-8"));
        // Waits up to 500 × 10 ms, 5 s, for the plug-in to post work for the line. If none comes,
        // it goes on without failing.
        for (int i = 0; i < 500 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        looper.idle();
    }

    protected static JSONObject readLine(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        return new JSONObject(CryptoUtil.decrypt(in.readLine(), DeviceSnifferManager.cryptKey));
    }

    /** A PC's UDP port, where the device's datagrams arrive. */
    protected DatagramSocket pcPort() throws Exception {
        // Binds the fixed port named in the PC's host field, so datagrams the device sends to that
        // address land here.
        DatagramSocket socket = new DatagramSocket(HostBroadcaster.port);
        socket.setSoTimeout(5000);
        pcSockets.add(socket);
        return socket;
    }

    protected static JSONObject receive(DatagramSocket socket) throws Exception {
        // A 65536-byte buffer holds any UDP payload, so no datagram is cut short.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        socket.receive(packet);
        String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        return new JSONObject(CryptoUtil.decrypt(text, DeviceSnifferManager.cryptKey));
    }
}
