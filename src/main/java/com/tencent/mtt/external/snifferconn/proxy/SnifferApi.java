/*
 * A static facade that forwards each plugin request to a host-supplied IProxy, using a numeric
 * action id together with either a JSONObject or String passed as is, or a Bundle packed under
 * fixed keys. SnifferServerProxy.setClient fills in the proxy and context through the
 * package-private setters. Until then, getProxy installs a proxy that does nothing, so getters
 * return null and sends are dropped. The callbacks map holds pending dialog callbacks, which
 * SnifferServerProxy finds by key and removes.
 */
package com.tencent.mtt.external.snifferconn.proxy;

import android.content.Context;
import android.os.Bundle;

import com.taf.JceStruct;
import com.tencent.mtt.external.snifferconn.core.SnifferCallback;
import com.tencent.mtt.external.snifferconn.csinterface.IProxy;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class SnifferApi {
	/**
	 * Shared by every call; replaced only through setProxy.
	 */
	private static IProxy proxy;
	private static Context context;
	/**
	 * Keyed by callback.toString(); showDialogWithCallback fills it, SnifferServerProxy removes an
	 * entry once its result is delivered, and action 11 clears it. It has no synchronization.
	 */
	static HashMap<String,SnifferCallback> callbacks=new HashMap<String,SnifferCallback>();

	static final void setContext(Context cxt) {
		context = cxt;
	}

	public static final Context getContext() {
		return context;
	}

	static void setProxy(IProxy client) {
		proxy = client;
	}

	/**
	 * Lazily installs a no-op proxy whose doMethod returns null for every action, so the casting
	 * getters below then return null.
	 */
	private static IProxy getProxy() {
		if (proxy == null) {
			proxy = new IProxy() {
				public <I, O> O doMethod(int actionId, I data) {
					return null;
				}
			};
		}
		return proxy;
	}

	public static void sendJsonNotify(final JSONObject js) {
		getProxy().doMethod(17, js);
	}

	public static void sendJsonRequest(final JSONObject js) {
		getProxy().doMethod(16, js);
	}

	public static void sendJsonEvent(final JSONObject js) {
		getProxy().doMethod(14, js);
	}

	public static void showDialogJson(JSONObject param) {
		getProxy().doMethod(19, param);
	}

	/**
	 * The snifferCallback tag lets SnifferServerProxy.dispatchCallback find this callback again
	 * when the host returns a JSON result. If tagging throws, for example on a null callback, the
	 * exception is swallowed and the dialog is still sent, carrying only the fields already put.
	 */
	public static void showDialogWithCallback(JSONObject data, SnifferCallback callback) {
		try {
			data.put("BusinessType", "ui");
			data.put("action", "showDialog");
			data.put("snifferCallback", callback.toString());
			callbacks.put(callback.toString(), callback);
		} catch (Exception e) {

		}
		getProxy().doMethod(19, data);
	}

	public static String getIdentifier() {
		return (String) getProxy().doMethod(1, null);
	}
	
	public static void cancelTask(String uuid) {
		getProxy().doMethod(21,uuid);
	}



	public static void postPushStarted(Boolean started){
		getProxy().doMethod(23,started);
	}

	/**
	 * 记录日志
	 */
	public static void log(String log) {
		getProxy().doMethod(0, log);
	}

	/**
	 * Settings travel as Bundles with "key" plus either "value" or "default", and setting and
	 * getting use different action ids (6/4 for strings, 8/7 for booleans).
	 */
	public static void setStringSetting(String key, String value) {
		Bundle param = new Bundle();
		param.putString("key", key);
		param.putString("value", value);
		getProxy().doMethod(6, param);
	}

	public static String getStringSetting(String key, String defValue) {
		Bundle param = new Bundle();
		param.putString("key", key);
		param.putString("default", defValue);
		return (String) getProxy().doMethod(4, param);
	}

	public static void setBooleanSetting(String key, boolean value) {
		Bundle param = new Bundle();
		param.putString("key", key);
		param.putBoolean("value", value);
		getProxy().doMethod(8, param);
	}

	/**
	 * Returns null, not defValue, while the no-op proxy is in place.
	 */
	public static Boolean getBooleanSetting(String key, boolean defValue) {
		Bundle param = new Bundle();
		param.putString("key", key);
		param.putBoolean("default", defValue);
		return (Boolean) getProxy().doMethod(7, param);
	}

	public static String getGuid() {
		return (String) getProxy().doMethod(2, null);
	}

	public static String getQua() {
		return (String) getProxy().doMethod(3, null);
	}

	public static void startSniffing() {
		getProxy().doMethod(18, null);
	}

	public static void requestStop() {
		getProxy().doMethod(13, null);
	}

	public static void reportEvent(String name, String code,
			String uuid) {
		Bundle b = new Bundle();
		b.putString("name", name);
		b.putString("code", code);
		b.putString("uuid", uuid);
		getProxy().doMethod(20, b);
	}

	public static void refreshConfig() {
		getProxy().doMethod(9, null);
	}
	
	public static byte [] getGuidBytes () {
		return (byte[])getProxy().doMethod(10, null);
	}
	
	public static File getSnifferFile() {
		return (File)getProxy().doMethod(22, null);
	}
	
	public static JceStruct requestStruct(Bundle data){
		return (JceStruct)getProxy().doMethod(24, data);
	}
	
	/**
	 * SnifferServerProxy.handleResult switches on a "reqType" byte read from the result Bundle it
	 * receives for action 0.
	 */
	public static void sendRequest(JceStruct req, byte reqType, String serverName, String funcName){
		Bundle b=new Bundle();
		b.putSerializable("req", req);
		b.putByte("reqType", reqType);
		b.putString("serverName", serverName);
		b.putString("funcName", funcName);
		getProxy().doMethod(11, b);
	}

}
