/*
 * Manages Messenger-based IPC between push service instances arranged as master and slaves. A
 * slave binds to the master named by its service's master info and registers by sending its appId
 * with its own Messenger as replyTo. The master stores each such Messenger in mClients under the
 * appId. IncomingHandler runs every message that arrives on mMessenger: registration,
 * unregistration, unbind orders, forwarded push data, event actions and stop requests. The
 * disconnect methods send unbind orders to registered clients. The binding state in mIsBound and
 * masterMessenger is set in onServiceConnected and cleared by doUnbindMaster, so unbinding only
 * does work after a bind has completed.
 */
package com.sina.push.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sina.push.mps.MPSChannel;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.SimpleServiceMsg;
import com.sina.push.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServiceConnMgr {
	/** 客户端注册与卸载的消息 **/
	public static final int MSG_TYPE_REGISTER_CLIENT = 1;
	public static final int MSG_TYPE_UNREGISTER_CLIENT = 2;

	/** 卸载Slave的消息 **/
	public static final int MSG_TYPE_UNBIND_MASTER = 6;

	/** 停止Service */
	public static final int MSG_TYPE_STOPSELF = 8;

	/** 通用消息类型 **/
	public static final int MSG_TYPE_ACTIONS = 7;
	public static final int MSG_TYPE_STRING = 11;

	/**
	 * Client Messenger per appId, filled by REGISTER_CLIENT and emptied by UNREGISTER_CLIENT; a
	 * repeated registration with the same appId replaces the earlier Messenger.
	 */
	Map<String, Messenger> mClients = new HashMap<String, Messenger>();
	/**
	 * Set only while this instance is a slave connected to a master; used to send REGISTER and
	 * UNREGISTER messages to it.
	 */
	private Messenger masterMessenger = null;

	private final SinaPushService mService;
	/**
	 * Becomes true only after the registration message reached the master; doUnbindMaster does
	 * nothing while it is false.
	 */
	private boolean mIsBound;
	/**
	 * Its binder is what the service returns from onBind; the Handler uses the Looper of the
	 * thread that constructs this manager.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	public ServiceConnMgr(SinaPushService service) {
		this.mService = service;
	}

	public Messenger getMessenger() {
		return mMessenger;
	}

	/**
	 * Does nothing when no master info is known. setPackage makes the intent explicit, as Android
	 * requires for bindService. BIND_AUTO_CREATE starts the master if it is not running. mIsBound
	 * stays unchanged until onServiceConnected runs.
	 */
	protected void doBindMaster() {
		if (mService.getMasterServiceInfo() != null) {
			String action = mService.getMasterServiceInfo().getAction();
			LogUtil.debug("bind master action:" + action + " slave action:"
					+ mService.getServiceInfo().getAction());
			Intent intent = new Intent(action)
					.setPackage(mService.getMasterServiceInfo().getAppPackageName());
			mService.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Tells the master to drop this appId from its client map before unbinding, so the master does
	 * not later send UNBIND_MASTER to a Messenger that is gone.
	 */
	protected void doUnbindMaster() {
		if (mIsBound) {
			if (masterMessenger != null) {
				try {
					ServiceMsg sm = new SimpleServiceMsg();
					sm.setAppId(mService.getServiceInfo().getAppId());
					sm.setType(MSG_TYPE_UNREGISTER_CLIENT);
					Message msg = Message.obtain(null, sm.getType());
					msg.setData(sm.getParams());
					masterMessenger.send(msg);
				} catch (RemoteException e) {
					LogUtil.error("ServiceConnMgr doUnbindMaster err! "
							+ e.getMessage());
				}
			}
			// Runs even when the unregister send failed, so the binding is always released here.
			mService.unbindService(mConnection);
			mIsBound = false;
			masterMessenger = null;
		}
	}

	/**
	 * Sends UNBIND_MASTER to every registered client except the entry for this service's own
	 * appId. Entries are not removed here; each one leaves mClients when its client's
	 * UNREGISTER_CLIENT arrives.
	 */
	protected void disconnect() {
		Set<String> keys = mClients.keySet();
		for (String key : keys) {
			if (!isMyAppId(key)) {
				Messenger msgr = mClients.get(key);
				Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);

				try {
					msgr.send(msg);
				} catch (RemoteException e) {
					LogUtil.error("ServiceConnMgr disconnect err! "
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Same as disconnect, but also messages the entry registered under this service's own appId.
	 */
	protected void disconnectAll() {
		Set<String> keys = mClients.keySet();
		for (String key : keys) {
			LogUtil.verbose("disconnectAll key:" + key);
			Messenger msgr = mClients.get(key);
			Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);

			try {
				msgr.send(msg);
				LogUtil.verbose("disconnectAll msgr.send");
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr disconnect err! " + e.toString());
			}
		}
	}

	public boolean isMyAppId(String appId) {
		return mService.getServiceInfo().getAppId().equals(appId);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				masterMessenger = new Messenger(service);

				ServiceMsg sm = new SimpleServiceMsg();
				sm.setAppId(mService.getServiceInfo().getAppId());
				sm.setType(MSG_TYPE_REGISTER_CLIENT);

				Message msg = Message.obtain(null, sm.getType());
				// replyTo is the Messenger the master stores in mClients and later uses for
				// UNBIND_MASTER.
				msg.replyTo = mMessenger;
				msg.setData(sm.getParams());
				masterMessenger.send(msg);

				mIsBound = true;
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr connect err! " + e.getMessage());
				// mIsBound keeps its value: only a registered binding is unbound by doUnbindMaster.
				masterMessenger = null;
				// Clears the master info and restarts the detection window, so this instance
				// searches for a master again.
				mService.resetDetectMaster();
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			LogUtil.error("ServiceConnMgr Disconnection className:" + className);

			// Still bound: doUnbindMaster has to unbind.
			masterMessenger = null;
			mService.resetDetectMaster();
		}

	};

	protected class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The master side records the sender's reply Messenger under the appId parsed from the
			// bundle.
			case MSG_TYPE_REGISTER_CLIENT: {
				ServiceMsg sm = new SimpleServiceMsg();
				sm.parserFromBundle(msg.getData());
				String appId = sm.getAppId();

				mClients.put(appId, msg.replyTo);
				LogUtil.verbose("REGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId()
						+ " client-appid=" + appId + " client-size="
						+ mClients.size());
				break;
			}

			case MSG_TYPE_UNREGISTER_CLIENT: {
				ServiceMsg sm = new SimpleServiceMsg();
				sm.parserFromBundle(msg.getData());
				mClients.remove(sm.getAppId());
				LogUtil.verbose("UNREGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId()
						+ " client-appid=" + sm.getAppId() + " client-size="
						+ mClients.size());
				break;
			}

			// Sent by the master's disconnect methods; this slave unregisters, unbinds and then
			// restarts master detection.
			case MSG_TYPE_UNBIND_MASTER: {
				LogUtil.verbose("UNBIND_MASTER my-appid="
						+ mService.getServiceInfo().getAppId());

				doUnbindMaster();
				mService.resetDetectMaster();
				break;
			}

			case MPSChannel.MSG_TYPE_ON_PUSH_DATA: {
				try {

					ServiceMsg sm = new PushDataServiceMsg();
					Bundle b = msg.getData();
					// The bundle holds a parcelable payload, so the service's class loader is
					// needed to unmarshal it. Any failure is logged and the message is dropped
					// without stopping the handler.
					b.setClassLoader(mService.getClassLoader());
					sm.parserFromBundle(b);

					LogUtil.info("ON_PUSH_DATA my-appid=" + mService.getServiceInfo().getAppId()
							+ " from appid=" + sm.getAppId());
					mService.insertMessage(sm);
				} catch (Exception e) {
					LogUtil.error(e.getMessage());
				}
				break;
			}
			case MSG_TYPE_ACTIONS: {
				String key;
				try {
					// msg.obj must be a String event key; a ClassCastException is caught and
					// printed.
					key = (String) msg.obj;
					mService.getPushEventManager().handleEvent(key); // 分发此消息
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			} 
			case MSG_TYPE_STOPSELF:{
					mService.stopSelf();
					break;
			}
			default:
				super.handleMessage(msg);
			}

		}
	}
}
