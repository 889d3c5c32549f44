/*
 * The host's entry point into the plugin is a lazily created singleton, and its doMethod sends
 * each incoming action id to SnifferManager, to a callback registry or to a local handler.
 * setClient must run first so that SnifferApi has a context and an outbound proxy. A null client
 * is replaced by one that does nothing. Any Error or Exception thrown while dispatching is logged
 * through SnifferApi and turned into a null result. Request results feed a token flow that
 * switches on reqType and a stored boolean setting.
 */
package com.tencent.mtt.external.snifferconn.proxy;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mtt.browser.module.IModuleImpl;
import com.tencent.mtt.external.snifferconn.util.MessageCodec;
import com.tencent.mtt.external.snifferconn.core.IpcMessage;
import com.tencent.mtt.external.snifferconn.core.SnifferCallback;
import com.tencent.mtt.external.snifferconn.core.SnifferManager;
import com.tencent.mtt.external.snifferconn.core.SnifferState;
import com.tencent.mtt.external.snifferconn.core.StateCallback;
import com.tencent.mtt.external.snifferconn.csinterface.IPlugin;
import com.tencent.mtt.external.snifferconn.csinterface.IProxy;
import com.tencent.mtt.external.snifferconn.protocol.Message;

import org.json.JSONObject;

public class SnifferServerProxy implements IModuleImpl, IPlugin {
	private static IPlugin instance;

	private SnifferServerProxy() {
	}

	/**
	 * These incoming ids are numbered apart from SnifferApi's outgoing ids: 4 here starts the
	 * manager, while outgoing 4 reads a string setting. Void actions, unknown ids and failures all
	 * return null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <I, O> O doMethod(int actionId, I data) {
		try {
			switch (actionId) {
			case 0:// request result
				handleResult((Bundle) data);
				break;
			case 1:// callback by id
				dispatchCallbackById((JSONObject) data);
				break;
			case 2:
				return (O) SnifferManager.sharedData;
			case 3:// handle json
				// Messages tagged with snifferCallback are dialog results from
				// showDialogWithCallback, and everything else goes to the manager. A string that
				// isn't valid JSON throws, and the catch below logs it.
				JSONObject req = new JSONObject((String) data);
				if (req.has("snifferCallback")) {
					this.dispatchCallback(req);
				} else {
					SnifferManager.getInstance().handleJson(req);
				}
				break;
			case 4:
				SnifferManager.getInstance().start();
				break ;
			case 5:
				SnifferManager.getInstance().handleCommand((String)data);
				break;
			case 6:
				SnifferManager.getInstance().handleEvent((String)data);
				break ;
			case 7:
				SnifferManager.getInstance().handleData((byte[])data);
				break;
			case 8:// ipc message
				return (O)this.dispatchMessage((byte[])data);
			case 9:
				return (O) SnifferState.instance;
			case 10:// version
				return (O) this.getVersion() ;
			case 11:
				// Pending dialog callbacks are dropped first, so dispatchCallback ignores any
				// result for them that arrives later.
				SnifferApi.callbacks.clear();
				SnifferManager.getInstance().release();
				break;
			default:
				break;
			}
		} catch (Error e) {
			SnifferApi.log("AHNG950_Sniffer doMethod " + actionId + " err_" + e.toString());
		} catch (Exception e) {
			SnifferApi.log("AHNG950_Sniffer doMethod " + actionId + " err_" + e.toString());
		}
		return null;
	}
	
	/**
	 * Returns true only for eType 7, which asks the host to start sniffing, and eType 8, which
	 * logs its mode and is forwarded as an IpcMessage. An undecodable message or any other type
	 * returns false.
	 */
	private Boolean dispatchMessage(byte[] data){
		Message req = MessageCodec.decode(data);
		if(req != null){
			if( req.eType == 7){
				SnifferApi.startSniffing() ;
				return true ;
			}
			else if( req.eType == 8){
				if( req.eMode == 1 ){
					SnifferApi.log("AHNG12_UIN");
				}
				else {
					SnifferApi.log("AHNG12_QR");
				}
				
				IpcMessage ipc = new IpcMessage(req) ;
				SnifferManager.getInstance().onIpcMessage(ipc);
				return true ;
			}
		}
		
		return false;
	}
	
	/**
	 * Only reqType 6 and 7 are handled. If 6 succeeds with ret 1014 (the default -1 counts as no
	 * match), the token flag is set and a token is requested. If 7 succeeds, the flag is cleared.
	 * A failure of either one calls onRequestFailed.
	 */
	private void handleResult(Bundle data){
		byte reqType=data.getByte("reqType") ;
		if(data.getBoolean("suc"))
		{
			switch(reqType)
			{
			case 6:
				int ret=data.getInt("ret", -1);
				if( ret==1014)
				{
					SnifferApi.setBooleanSetting("key_need_device_sniffer_token_feature",true) ;
					SnifferManager.getInstance().requestToken();
				}
				break ;
			case 7:
				SnifferApi.setBooleanSetting("key_need_device_sniffer_token_feature",false) ;
				// The flag is read back with the default true, so start runs only when the host's
				// setting store returns false for it.
				if( !SnifferApi.getBooleanSetting("key_need_device_sniffer_token_feature", true)){
					SnifferManager.getInstance().start();
				}
				break;
			}
		}
		else
		{
			switch (reqType)
			{
			case 6:
				SnifferManager.getInstance().onRequestFailed();
				break ;
			case 7:
				SnifferManager.getInstance().onRequestFailed() ;
				break ;
			}
		}
	}

	@Override
	public String getVersion() {
		return "5.7";
	}

	@Override
	public void setClient(IProxy client, Context cxt) {
		SnifferApi.setContext(cxt);

		if (client == null) {
			SnifferApi.setProxy(new IProxy() {
				public <I, O> O doMethod(int actionId, I data) {
					return null;
				}
			});
		} else {
			SnifferApi.setProxy(client);
		}
	}
	
	/**
	 * A callback fires once and is then removed, so a second result with the same key is ignored;
	 * if onResult throws, the entry stays.
	 */
	private void dispatchCallback(JSONObject result) {
		if (SnifferApi.callbacks.containsKey(result.optString("snifferCallback"))) {
			SnifferCallback call = SnifferApi.callbacks.get(result.optString("snifferCallback"));
			call.onResult(result);
			SnifferApi.callbacks.remove(result.optString("snifferCallback"));
		}
	}
	
	/**
	 * optLong gives 0 when "callbackid" is missing. The listener isn't removed here, and state 5
	 * also hands it to the manager with the result.
	 */
	private void dispatchCallbackById(JSONObject result) {
		StateCallback call = StateCallback.listeners.get(result.optLong("callbackid"));
		if (call != null) {
			call.onResult(result);
			if ( result.optInt("state") == 5 ) {
				 SnifferManager.getInstance().onTaskFinished(result, call) ;
			}
		}
	}

	/**
	 * Lazy creation without synchronization, so the first call should come from a single thread.
	 */
	public static IPlugin getInstance() {
		if (instance == null) {
			instance = new SnifferServerProxy();
		}
		return instance;
	}
}
