/*
 * Delivers incoming service messages to client apps from a background dispatch thread, drops
 * repeated push ids, and retries failed deliveries after a delay. insertMessage queues a message
 * and starts the thread if it is not running. handleMessages blocks on the queue and lets onHandle
 * consume push-data messages the service handles itself; any other message goes to the client's
 * Messenger, found by app id. When there is no Messenger or sending fails, checkAndRetry starts
 * the target service and may re-queue the message after RETRY_INTERVAL through mHandler. The id
 * cache pushMsgList is loaded from the pushdata table and cleared from it at construction, then
 * written back by stopHandle.
 */
package com.sina.push.service;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sina.push.datacenter.DataBaseHelper;
import com.sina.push.mps.MPSChannel;
import com.sina.push.net.HttpManager;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageReceiveHandler {
		
	/**
	 * Unbounded queue filled by insertMessage and RetryRunable and drained by the dispatch thread,
	 * whose take() blocks until a message arrives.
	 */
	private LinkedBlockingQueue<ServiceMsg> mMsgQueue = new LinkedBlockingQueue<ServiceMsg>();
	private SinaPushService mService = null;
	private volatile boolean mIsRunning = false;
	private Thread mThread = null;
	private static final int CACHE_MAX = 100;
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that builds this
	 * object; retries are posted and re-queued on that thread.
	 */
	private Handler mHandler = new Handler();
	final private int RETRY_INTERVAL = 1000;
	final private int MAX_RETRY_NUM = 20;
	/**
	 * Recent msgids in arrival order, oldest first, capped at CACHE_MAX by cachePushMsg and kept
	 * across restarts through the pushdata table.
	 */
	private List<String> pushMsgList=new ArrayList<String>();
	/**
	 * Re-read from the connection manager on each pass of handleMessages and keyed by app id;
	 * entries are removed when a send fails or retries give up.
	 */
	private Map<String, Messenger> clients;
	private DataBaseHelper dbHelper; 
	public MessageReceiveHandler(SinaPushService service) {
		mService = service;
		dbHelper=new DataBaseHelper(service);
		// Must run after dbHelper is assigned, since the table is read through it.
		initPushList();
		LogUtil.debug("Cached Push list.size="+this.pushMsgList.size());
	}
	
	/**
	 * Loads every saved msgid into the cache, then deletes all rows so stopHandle can write the
	 * current cache back without duplicates. Exceptions are swallowed, keeping whatever ids were
	 * read before the failure; if the query itself fails, the table is not cleared.
	 */
	private void initPushList(){
		Cursor cursor = null;
		try {
			cursor = this.dbHelper.getReadableDatabase().query("pushdata",
					new String[] { "msgid" },null, null, null, null, null);
			while (cursor.moveToNext()) {
				String msgID = cursor.getString(0);
				this.pushMsgList.add(msgID);
			}
			
			this.dbHelper.getWritableDatabase().delete("pushdata", null,
					null);
		} catch (Exception e) {
			// cached ids are optional; ignore read failures
		} finally {
			if(cursor!=null)
			cursor.close();
		}
	}
	/**
	 * Each call spawns a new dispatch thread. handleMessages returns when take() is interrupted or
	 * the client map is null; the loop then sleeps 500 ms and re-enters while mIsRunning holds. An
	 * interrupt during the sleep ends the thread through the catch, and finally clears the flag so
	 * insertMessage starts a fresh thread for the next message.
	 */
	public void startHandle() {

		mIsRunning = true;

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					while (mIsRunning) {
						handleMessages();

						Thread.sleep(500);
					}

				} 
				catch (Exception e)
				{
					e.printStackTrace();
					LogUtil.error("handleMessages ex:"+e.toString());
					
				}
				finally
				{
					mIsRunning = false;
				}
			}
		});

		mThread.setName("Dispatch-message");
		mThread.start();
	}

	/**
	 * The interrupt wakes a blocked take(). After it, each cached id is inserted into pushdata as
	 * its own row, for initPushList to reload.
	 */
	public void stopHandle() {
		mIsRunning = false;
 
		mThread.interrupt();
		for(int k=0;k<pushMsgList.size();k++){
			ContentValues values = new ContentValues();
			values.put("msgid", this.pushMsgList.get(k));
			this.dbHelper.getWritableDatabase().insert("pushdata", null, values);
		}
	}

	boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * The message is queued before the running check, so a newly started thread finds it waiting.
	 */
	void insertMessage(ServiceMsg sm) {
		
		if (mMsgQueue == null || sm == null)
			return;
		LogUtil.debug("MessageReceiveHandler->insertMessage:[type="+sm.getType()+"]");
		mMsgQueue.add(sm);

		if (!isRunning()) {
			startHandle();
		}
	}
	
	/** 通过 msgid 过滤重复推送 */
	public boolean isMsgExist(String msgid){
		// Returns true only for a non-empty id that is already cached. An unseen id is recorded as
		// a side effect, so a second call with the same id returns true. Empty or null ids are
		// never filtered.
		if(!TextUtils.isEmpty(msgid)){
			if(pushMsgList.contains(msgid))
				return true;
			else{
				cachePushMsg(msgid);
			}
		}
		return false;
	}
	/**
	 * Synchronized so concurrent callers do not interleave the trim and the add; an exception
	 * leaves the id unrecorded.
	 */
	private synchronized void cachePushMsg(String msgid){
		if (!TextUtils.isEmpty(msgid)) {
			try {
				int cachedCount = pushMsgList.size();
				// Trims the list so it holds at most CACHE_MAX ids after the add. With 100 ids
				// cached, delete = 1, so the oldest id is dropped before adding. With 99 or fewer
				// cached, delete is not positive and nothing is removed.
				int delete = (cachedCount - CACHE_MAX) + 1;
				for (int i = 0; i < delete; i++) {
					pushMsgList.remove(0);
				}
				pushMsgList.add(msgid);
			} catch (Exception e) {}
		}
	}
	/**
	 * Loops until interrupted while waiting or until the client map is null. Each message is
	 * dropped on shutdown or consumed by onHandle. Otherwise it is sent as an android Message
	 * whose what is the message type and whose data is its params bundle.
	 */
	private void handleMessages() {

		while (true) {

			clients = mService.getServiceConnMgr().mClients;

			if (mMsgQueue == null || clients == null)
				break;
			LogUtil.debug("--MessageReceiveHandler(" + mMsgQueue.size()
					+ ")->handleMessages---waiting");

			ServiceMsg sm = null;
			try {

				sm = mMsgQueue.take();

			} catch (InterruptedException ee) {
				LogUtil.debug("mMsgQueue take interrupt : "
						+ ee.getMessage());

				break;
			}

			LogUtil.debug("Handler dispatch ServiceMsg:[type="+sm.getType()+"]");
			// 忽略所有消息，当ShutDown
			if (mService.isShutDown()) {
                
				LogUtil.warning("ignore messages when ShutDown");
				continue;
			}

			boolean handle = onHandle(sm);
			//不由APP处理，在此直接将Message发送至APP
			if (!handle) {

				String appid = sm.getAppId();
				Messenger messenger = clients.get(appid);

				if (messenger == null) {
					LogUtil.error("ReceiverService(appid="+appid+").messager is null");
					// No bound client for this app id: try to start its service and schedule a
					// retry.
					checkAndRetry(sm);
					continue;
				}

				try {
						Message msg = Message.obtain(null, sm.getType());
						msg.setData(sm.getParams());

						messenger.send(msg);
					
					LogUtil.info("SDK Transport messages to client...");
				} catch (RemoteException e) {

					LogUtil.error("dispatchMessage ERR! "+e.getMessage());

					// 移除Client
					clients.remove(appid);
					checkAndRetry(sm);

				}
			}
		}
	}
	/**
	 * Runs on mHandler's thread after RETRY_INTERVAL and raises the retry count before re-queuing,
	 * so each attempt counts toward checkAndRetry's limit. Example: a first failure at count 0
	 * re-queues with count 1; after the twentieth re-queue the count is 20, the limit check fails,
	 * and the client entry is removed instead.
	 */
	private class RetryRunable implements Runnable{
		private final ServiceMsg mServiceMsg;
		public RetryRunable(ServiceMsg sm)
		{
			mServiceMsg=sm;
		}
		@Override
		public void run() 
		{
			mServiceMsg.addRetryCount();
			
			mMsgQueue.add(mServiceMsg);
			
			
			LogUtil.debug("retry appid:"+mServiceMsg.getAppId()+" retrycount: "+mServiceMsg.getRetryCount());
		}
		
	}	
	/**
	 * The service's own app id is restarted through bootApp and any other app through bootSlave. A
	 * retry is scheduled only when the start succeeded and fewer than MAX_RETRY_NUM retries were
	 * made; otherwise the client is removed and the message dropped. The boot call runs before the
	 * count check, so the service is started even on the final attempt.
	 */
	private void checkAndRetry(ServiceMsg sm)
	{
		final String appid = sm.getAppId();
		if(mService.getServiceConnMgr().isMyAppId(appid))
		{
			if(bootApp("sina.push.action.msgreceive."+sm.getAppId())&&sm.getRetryCount()<MAX_RETRY_NUM)
			{
				mHandler.postDelayed(new RetryRunable(sm), RETRY_INTERVAL);	
			}
			else
			{
				clients.remove(appid);
			}
		}
		else
		{
			if(bootSlave("sina.push.action.service."+sm.getAppId())
					&&sm.getRetryCount()<MAX_RETRY_NUM)
			{
				mHandler.postDelayed(new RetryRunable(sm), RETRY_INTERVAL);	
			}
			else
			{
				clients.remove(appid);
			}	
		}
	}
	/**
	 * Returns true only for a push-data message whose app id is this service's own and whose
	 * payload is not marked for app handling. That payload goes to the packet process manager
	 * instead of to a client.
	 */
	private boolean onHandle(ServiceMsg sm) {

		boolean handle = false;
		int type = sm.getType();
		// 1002: push data message
		if(type==MPSChannel.MSG_TYPE_ON_PUSH_DATA)
		{ 
			PushDataServiceMsg pdsm=(PushDataServiceMsg) sm;
			boolean isHandleByApp = pdsm.getPayload().isHandleByApp();
			boolean isMyAppId=mService.getServiceConnMgr().isMyAppId(pdsm.getAppId());
			if (!isHandleByApp&&isMyAppId) {
				this.mService.getPacketProcessManager().addPushEvent(pdsm.getPayload());
				LogUtil.debug("SDK onHandle...serviceMsg [type="+type+"]");
				handle=true;
			} 
		}
		return handle;
	}



	/**
	 * Finds services for the action in any package and starts the first match by explicit class
	 * name. With no match it reports the app id as unregistered and returns false, so
	 * checkAndRetry removes the client.
	 */
	private boolean bootSlave(String action)
	{
		boolean ret = true;

		LogUtil.verbose("boot slave action:"+action);
		
		Intent service = new Intent(action);

		PackageManager pm = mService.getPackageManager();

		// 匹配此名称的所有服务
		List<ResolveInfo> services = pm
				.queryIntentServices(service, PackageManager.GET_ACTIVITIES);

		// 判断是否存在目标服务
		if (services.size() > 0) {
			LogUtil.debug("boot startService");
			service.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
			mService.startService(service);
		} else {
			LogUtil.warning("can't find slave service");

			reportUnRegister(action);

			ret = false;
		}
		
		return ret;
	}

	/**
	 * Unlike bootSlave, the intent is limited to this package and started as it is, and nothing is
	 * reported when no service matches.
	 */
	private boolean bootApp(String action)
	{
		boolean ret = true;

		LogUtil.verbose("boot app action:"+action);
		
		Intent service = new Intent(action).setPackage(mService.getPackageName());

		PackageManager pm = mService.getPackageManager();

		// 匹配此名称的所有服务
		List<ResolveInfo> services = pm
				.queryIntentServices(service, PackageManager.GET_ACTIVITIES);

		// 判断是否存在目标服务
		if (services.size() > 0) {
			LogUtil.debug("boot app msgrecv service");
			mService.startService(service);
		} else {
			LogUtil.warning("can't find app msg recv service");
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Gets the app id back by stripping the service action prefix that checkAndRetry added, then
	 * posts it with the device identifiers to the unregister endpoint. A failure is only logged.
	 */
	private void reportUnRegister(String action)
	{
		try
		{
			final String OPEN_API_HOST="api.weibo.cn";

			String appid = action.replace("sina.push.action.service.", "");

			Bundle params = new Bundle();
			params.putString("app_id", appid);
			params.putString("device_id", this.mService.getPreferenceUtil().getGdid());
			params.putString("device_serial", this.mService.getPreferenceUtil().getDeviceSerial());
			params.putString("ua", this.mService.getPreferenceUtil().getClient_ua());
			
			HttpManager.post("https://"+OPEN_API_HOST+"/2/push/unregister", params, mService);
		} 
		catch (Exception e)
		{
			LogUtil.debug("reportUnRegister ex:"+e.toString());
		}
	}
}
