package com.tencent.mtt.external.snifferconn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mtt.external.snifferconn.util.BytesCodec;
import com.tencent.mtt.external.snifferconn.util.CryptoUtil;
import com.tencent.mtt.external.snifferconn.util.DeviceInfo;
import com.tencent.mtt.external.snifferconn.util.FileUtil;
import com.tencent.mtt.external.snifferconn.util.MessageCodec;
import com.tencent.mtt.external.snifferconn.util.NetUtil;
import com.tencent.mtt.external.snifferconn.util.NetworkUtils;
import com.tencent.mtt.external.snifferconn.util.PackageUtil;
import com.tencent.mtt.external.snifferconn.util.StorageUtil;
import com.tencent.mtt.external.snifferconn.proxy.SnifferApi;
import com.tencent.mtt.external.snifferconn.protocol.DeviceCtrlMsg;
import com.tencent.mtt.external.snifferconn.protocol.DeviceSnifferRequest;
import com.tencent.mtt.external.snifferconn.protocol.ReportDeviceTokenRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSnifferManager {
    public static final Integer port = 8786;
    public static String cryptKey = SnifferHelper.createCryptKey();

    private static DeviceSnifferManager instance;
    private boolean scannerStarted = false;
    private boolean pushStarted = false;

    SensorManager sensorManager = null;
    SensorEventListener sensorListener = null;
    int shakeCount = 0;
    int shakeTimes = 1;
    JSONObject pendingRequest;
    private int pushCmd = -1;
    private int pushMask = -1;
    private String pushTimestamp = null;
    private int batteryLevel = -1;
    private int batteryScale = -1;

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            pendingRequest = null;
            if (sensorManager != null) {
                try {
                    sensorManager.unregisterListener(sensorListener);
                } catch (Exception e) {
                }
            }
        }
    };
    private DeviceSnifferRequest lastRequest = null;
    Handler handler = new SnifferHandler(this);
    public HostBroadcaster scanner = new HostBroadcaster(handler);
    private MessagePusher notifier = new MessagePusher(handler);

    public static synchronized DeviceSnifferManager getInstance() {
        if (instance == null) {
            instance = new DeviceSnifferManager();
        }
        return instance;
    }

    public static JSONObject packageToJson(PackageInfo pi)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("pkgName", pi.packageName);
        json.put("appName", pi.applicationInfo.loadLabel(SnifferApi.getContext().getPackageManager()).toString());
        json.put("versionCode", pi.versionCode);
        json.put("versionName", pi.versionName);
        json.put("signedMd5", PackageUtil.getSignedMd5(pi));
        json.put("isSystemApp", PackageUtil.isSystemApp(pi));

        return json;
    }

    public static JSONArray getInstalledPackages() throws JSONException {
        List<PackageInfo> packages = PackageUtil.getInstalledPackages(
                SnifferApi.getContext(), 0);

        JSONArray arr = new JSONArray();
        for (PackageInfo pi : packages) {
            arr.put(packageToJson(pi));
        }
        return arr;
    }

    private synchronized void stopScanner() {
        if (scannerStarted) {
            scanner.stop();
            scannerStarted = false;
        }
    }

    private synchronized void stopNotifier() {
        if (pushStarted) {
            notifier.stop();
            pushStarted = false;

            SnifferApi.postPushStarted(false);
        }
    }

    /**
     * 检查是否有未完成的确认或绑定
     */
    private void checkPendingFiles() {
        new Thread() {
            private void confirmPendingDownload(File file) {
                final String content = FileUtil.readFile(file.getAbsolutePath());
                if (content != null) {
                    try {
                        JSONObject config = new JSONObject();
                        config.put("message", "有未完成的软件下载，是否继续？");
                        config.put("positiveButton", "继续");
                        config.put("negativeButton", "取消");
                        config.put("cancelable", "false");

                        SnifferApi.showDialogWithCallback(config,
                                new DialogCallback() {
                                    @Override
                                    public void onResult(JSONObject result) {
                                        try {
                                            if ("positive".equals(result.optString("ret"))) {
                                                JSONObject js = new JSONObject(CryptoUtil.decrypt(content, cryptKey));
                                                js.put("bindName", "USB");
                                                SnifferListener task = new ConfirmTask(js);
                                                runTask(task);
                                            }
                                            file.delete();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                    } catch (Exception e) {
                    }
                }
            }

            private void bindFromFile(File file) {
                final String content = FileUtil.readFile(file.getAbsolutePath());
                if (content != null) {
                    JSONObject js = new JSONObject();
                    try {
                        SnifferApi.log("AHNG11");

                        js.put("BusinessType", "fastSpread");
                        js.put("action", "bind");
                        js.put("bindUrl", CryptoUtil.decrypt(content, cryptKey));
                        js.put("ip", NetUtil.getLocalIp(SnifferApi.getContext()));
                        js.put("port", port);
                        js.put("connectType", NetUtil.getConnectType(SnifferApi.getContext()));
                        SnifferApi.showDialogJson(js);
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }

            public void run() {
                File file = new File(SnifferApi.getSnifferFile(), ".tmp536482");
                if (file.exists()) {
                    confirmPendingDownload(file);
                }

                file = new File(SnifferApi.getSnifferFile(), ".temp050225");
                if (file.exists()) {
                    bindFromFile(file);
                }
            }
        }.start();
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    try {
                        batteryLevel = intent.getIntExtra("level", 0);
                        batteryScale = intent.getIntExtra("scale", 100);
                    } catch (Exception e) {
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    new Thread("deviceSnifferHandle") {
                        public void run() {
                            super.run();
                            sendSnifferRequest();
                        }
                    }.start();
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    if (SnifferHelper.pendingInstalls.containsKey(pkgName)) {
                        try {
                            SnifferListener listener = SnifferHelper.pendingInstalls.get(pkgName);
                            if (listener != null) {
                                SnifferApi.log("AHNG10");
                                JSONObject js = new JSONObject();
                                if (listener.getJson() != null) {
                                    js = listener.getJson();
                                }
                                js.put("reqtype", "install");
                                js.put("pkgName", pkgName);
                                js.put("ret", true);
                                js.put("state", 7);
                                listener.onResult(js);
                                SnifferHelper.pendingInstalls.remove(pkgName);
                                SnifferListener.pendingTasks.remove(listener.getId());
                            }
                        } catch (JSONException e) {
                        }
                    }
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    try {
                        if (notifier != null && !notifier.hostMap.isEmpty()) {
                            String host;
                            JSONObject js;
                            String pkgName;
                            for (Map.Entry<String, String> entry : notifier.hostMap.entrySet()) {
                                host = entry.getValue();
                                pkgName = intent.getData().getSchemeSpecificPart();
                                js = new JSONObject();
                                js.put("host", host + ":" + HostBroadcaster.port);
                                js.put("reqtype", "uninstall");
                                js.put("pkgName", pkgName);
                                SnifferHelper.sendMessage(js);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
    };

    public DeviceSnifferManager() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        SnifferApi.getContext().registerReceiver(statusReceiver, filter);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");
        SnifferApi.getContext().registerReceiver(statusReceiver, packageFilter);

        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isNetworkAvailable(SnifferApi.getContext())) {
                    sendSnifferRequest();
                }
            }
        }, 5000);

    }

    /**
     * 执行任务
     */
    public void runTask(SnifferListener task) {
        try {
            task.execute();
        } catch (Exception e) {
        }
    }

    /**
     * 确认框
     */
    public void showConfirmDialog(final SnifferListener listener, JSONObject options) {
        SnifferApi.showDialogWithCallback(options, new DialogCallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    if ("positive".equals(result.optString("ret"))) {
                        result.put("ret", "positive");
                        listener.onResult(result);
                    } else if ("negative".equals(result.optString("ret"))) {
                        result.put("ret", "negative");
                        listener.onResult(result);
                    } else if ("cancel".equals(result.optString("ret"))) {
                        result.put("ret", "cancel");
                        listener.onResult(result);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 取消对应uuid的任务
     */
    public void cancelByUuid(Object task) {
        try {
            SnifferApi.cancelTask(((JSONObject) task).optString("uuid"));
            SnifferApi.log("AHNG902");
        } catch (Exception e) {
        }
    }

    public void reportToken(String sToken) {
        if (!isEnabled() || TextUtils.isEmpty(sToken)) {
            return;
        }
        try {
            ReportDeviceTokenRequest tokenRequest = new ReportDeviceTokenRequest();
            tokenRequest.sGUID = SnifferApi.getGuidBytes();
            tokenRequest.sUin = "0";
            tokenRequest.sToken = sToken;
            SnifferApi.sendRequest(tokenRequest, (byte) 7, "devicesniffer", "ReportDeviceToken");
        } catch (NoClassDefFoundError e) {
            SnifferApi.log("AHNG950_err_" + e.toString());
        }
    }

    public void sendBindResult(String ret, Object task) {
        if (task == null) return;
        try {
            try {
                JSONObject report = new JSONObject();
                report.put("reqtype", "bind");
                report.put("ret", ret);
                if ("ok".equals(ret)) {
                    report.put("comet_port", port);

                    List<File> list = StorageUtil.getStorageFiles(SnifferApi.getContext());
                    ArrayList<String> paths = new ArrayList<String>();
                    for (File item : list) {
                        paths.add(item.getAbsolutePath());
                    }
                    StorageUtil.StorageInfo info = StorageUtil.getStorageInfo(paths);

                    report.put("available_space", info.availableSpace);
                    report.put("total_space", info.totalSpace);
                    report.put("battery_Level", batteryLevel);
                    report.put("battery_Scale", batteryScale);

                    //注意：报告已安装的软件
                    report.put("obj", getInstalledPackages());
                }

                notifier.send(ret, new BindResponse(((JSONObject) task).optString("uuid"), 100, 100), report);
            } catch (JSONException e) {
            }
        } catch (Exception e) {
        }
    }

    public void handleCommand(JSONObject json) {
        try {
            String type = json.getString("type");
            if ("cmd".equals(type)) {
                if (!isEnabled()) {
                    stopScanner();
                    stopNotifier();
                    SnifferApi.requestStop();
                }
            } else if ("setting_pref".equals(type)) {
                lastRequest = null;
                sendSnifferRequest();
            } else if ("sendBindRsp".equals(type)) {
                dismissPending();
            } else if ("qb_state".equals(type)) {
                String state = json.optString("state");
                if ("boot".equals(state)) {
                    checkPendingFiles();
                } else if ("shut".equals(state)) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 处理弹窗式分发请求
     */
    public void handleAutoOpen(JSONObject request, SnifferListener task) {
        if (request.optBoolean("autoOpen")) {
            if (task != null) {
                try {
                    request.put("state", 3);
                    task.onResult(request);
                } catch (Exception e) {
                }
            }
            SnifferHelper.startAutoOpen(request, task);
        } else {
            if (request.optBoolean("playSound")) {
                SnifferHelper.playSound();
            }
            SnifferApi.showDialogJson(request);
        }
        SnifferApi.log("AHNG905");
    }

    public void handlePlaySound(int cmd, JSONObject json) {
        if (json.optBoolean("playSound")) {
            SnifferHelper.playSound();
        }
        SnifferApi.showDialogJson(json);
        SnifferApi.log("AHNG906");
    }

    public void handleControlMessage(byte[] message) {
        if (!isEnabled()) return;

        DeviceCtrlMsg received = MessageCodec.decode(DeviceCtrlMsg.class, message);
        if (received == null) return;

        DeviceCtrlMsg old = null;
        String saved = SnifferApi.getStringSetting("key_sniffer_state", null);

        byte[] savedBytes = null;
        if (saved != null) {
            savedBytes = BytesCodec.decodeBytes(saved);
        }

        if (savedBytes != null) {
            old = MessageCodec.decode(DeviceCtrlMsg.class, savedBytes);
        }

        if (old == null || received.iTimestamp > old.iTimestamp) {
            SnifferApi.setStringSetting("key_sniffer_state", BytesCodec.encodeBytes(message));
            old = received;
        }

        pushCmd = old.iCmd;
        pushMask = old.mask;

        if ("0".equals(SnifferApi.getStringSetting("key_preference_down_key_MultiScreen", ""))) {
            pushTimestamp = String.valueOf(received.iTimestamp);
        } else {
            if(old != null) {
                if ((old.mask & 1) != 0) {
                    if ((old.iCmd & 1) != 0) {
                        startScanner();
                    } else {
                        stopScanner();
                    }
                }

                if ((old.mask & 2) != 0) {
                    if ((old.iCmd & 1) != 0) {
                        startNotifier();
                    } else {
                        stopNotifier();
                    }
                }
            }
        }
    }

    public void dismissPending() {
        if (pendingRequest != null) {
            handler.removeCallbacks(timeoutTask);
            SnifferHelper.sendMessage(pendingRequest);

            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            pendingRequest = null;
            shakeCount = 0;
        }
    }

    public void handleAuthRequest(Object data) {
        try {
            JSONObject request = new JSONObject((String) data);
            if (SnifferApi.getIdentifier().equals(request.optString("qq")) || !TextUtils.isEmpty(request.optString("code"))) {
                sendBindResult("ok", request);
            } else {
                sendBindResult("refuse", request);
            }
        } catch (JSONException e) {
        }
    }

    public void writeDeviceInfo(final String dir) {
        new Thread("saveGuid") {
            @Override
            public void run() {
                super.run();
                ByteArrayInputStream inStream = null;
                OutputStream outStream = null;
                try {
                    File file = new File(dir, ".temp256314896");
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    inStream = new ByteArrayInputStream(buildDeviceInfo().getBytes());
                    outStream = new FileOutputStream(file);

                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = inStream.read(buffer, 0, 256)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }.start();
    }

    public synchronized void startScanner() {
        if (!scannerStarted) {
            try {
                scanner.start();
                scannerStarted = true;
            } catch (Exception e) {
            }
        }
    }

    public void handleConfirmRequest(Object request) {
        try {
            pendingRequest = (JSONObject) request;
            if (!pendingRequest.optBoolean("needConfirm")) {
                dismissPending();
            } else {
                if (!TextUtils.isEmpty(pendingRequest.optString("code"))) {
                    handler.removeCallbacks(timeoutTask);

                    int timeout = pendingRequest.optInt("timeout", -1);
                    if (timeout != -1) {
                        handler.postDelayed(timeoutTask, timeout);
                    }

                    int mode = pendingRequest.optInt("mode");
                    if (Mode.eScanQR.getValue() == mode) {
                        //二维码模式不做任何处理
                    } else if (Mode.eShakePhone.getValue() == mode) {
                        shakeTimes = pendingRequest.optInt("times", 1);
                        shakeCount = 0;
                        if (sensorManager == null) {
                            sensorManager = (SensorManager) SnifferApi.getContext().getSystemService(Context.SENSOR_SERVICE);
                            sensorListener = new SensorEventListener() {
                                int threshold = 14;

                                @Override
                                public void onSensorChanged(SensorEvent event) {
                                    int sensorType = event.sensor.getType();
                                    float[] values = event.values;
                                    if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                                        if ((Math.abs(values[0]) > threshold || Math.abs(values[1]) > threshold ||
                                                Math.abs(values[2]) > threshold)) {
                                            shakeCount++;
                                            if (shakeCount == shakeTimes) {
                                                dismissPending();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                }
                            };
                        }
                        try {
                            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                        } catch (Exception ignore) {
                        }
                    } else {
                        SnifferApi.reportEvent(pendingRequest.optString("name"), pendingRequest.optString("code"), pendingRequest.optString("uuid"));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public synchronized void startNotifier() {
        if (!pushStarted) {
            notifier.start(port, cryptKey);
            pushStarted = true;
            SnifferApi.postPushStarted(true);
        }
    }

    public String buildDeviceInfo() throws Exception {
        JSONObject json = new JSONObject();
        json.put("reqtype", "devinfo");
        json.put("devtype", "Android");
        json.put("ip", NetUtil.getLocalIp(SnifferApi.getContext()));
        json.put("port", port);
        json.put("name", DeviceInfo.getDeviceName());
        json.put("imei", DeviceInfo.getImei(SnifferApi.getContext()));
        json.put("version", "5.7");
        json.put("pushCmd", pushCmd);
        json.put("pushMask", pushMask);
        json.put("pushTimestamp", pushTimestamp);
        json.put("gatewayMac", NetUtil.getGatewayMac(SnifferApi.getContext()));
        json.put("mac", DeviceInfo.getMacAddress(SnifferApi.getContext()));
        json.put("forceSniffer", SnifferApi.getStringSetting("key_preference_down_key_MultiScreen", ""));
        json.put("qq", SnifferApi.getIdentifier());
        json.put("guid", SnifferApi.getGuid());
        json.put("qua", SnifferApi.getQua());

        return CryptoUtil.encrypt(json.toString(), cryptKey);
    }

    public void refreshNetworkState() {
        if (!isEnabled()) return;

        if (NetworkUtils.isNetworkAvailable(SnifferApi.getContext())) {
            startNotifier();
            startScanner();
        } else {
            pushCmd = -1;
            pushMask = -1;
            stopScanner();
            stopNotifier();
        }
    }

    public boolean requestTokenIfNeeded() {
        if (isEnabled() && SnifferApi.getBooleanSetting(
                "key_need_device_sniffer_token_feature", true)) {
            SnifferApi.refreshConfig();
            return true;
        }
        return false;
    }

    public synchronized void sendSnifferRequest() {
        if (!isEnabled()) return;

        if (requestTokenIfNeeded()) return;

        try {
            DeviceSnifferRequest dsr = new DeviceSnifferRequest();
            dsr.sGUID = SnifferApi.getGuidBytes();
            dsr.sUin = "0";
            dsr.sIp = NetUtil.getLocalIp(SnifferApi.getContext());
            dsr.sGatewayMac = NetUtil.getGatewayMac(SnifferApi.getContext());
            dsr.sDeviceName = DeviceInfo.getDeviceName();
            dsr.iStatus = NetworkUtils.isNetworkAvailable(SnifferApi.getContext()) ? 1 : 0;

            try {
                dsr.exArg = new JSONObject().put("devtype", "Android").toString();
            } catch (Throwable e) {
            }
            if (dsr.equals(lastRequest)) {
                return;
            }
            lastRequest = dsr;
            SnifferApi.sendRequest(dsr, (byte) 6, "devicesniffer", "DeviceSnifferHandle");
        } catch (NoClassDefFoundError e) {
            stopScanner();
            stopNotifier();
            SnifferApi.log("AHNG950_err_" + e.toString());
        }

        if ("0".equals(SnifferApi.getStringSetting("key_preference_down_key_MultiScreen", ""))) {
            refreshNetworkState();
        } else {
            stopScanner();
            stopNotifier();
        }
    }

    public Boolean isEnabled() {
        return SnifferApi.getBooleanSetting("key_enable_sniffer", true);
    }

    public void destroy() {
        SnifferApi.getContext().unregisterReceiver(statusReceiver);
        stopScanner();
        stopNotifier();
        instance = null;
    }

    private enum Mode {
        eInputCode(0),
        eScanQR(1),
        eShakePhone(2);

        private int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
