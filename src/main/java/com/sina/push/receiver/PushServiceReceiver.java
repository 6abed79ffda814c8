/*
 * Connects an app to its push service over Messenger IPC. startReceive binds to the service whose
 * action ends in the appid. Once connected, it sends a register message carrying mMessenger as
 * replyTo, after which the service's messages arrive in LocalHandler and are passed through a
 * MessageDispatcher to the registered listener. stopReceive sends an unregister message and
 * unbinds, and an unbind-master message from the service runs stopReceive itself. startReceive
 * must run before any message can be dispatched, because it creates the dispatcher.
 */
package com.sina.push.receiver;

import android.annotation.SuppressLint;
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

import com.sina.push.channel.MessageDispatcher;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;
import com.sina.push.service.ServiceConnMgr;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.SimpleServiceMsg;
import com.sina.push.utils.LogUtil;

public class PushServiceReceiver extends Receiver {
    private MessageDispatcher messageDispatcher;
    private Context mContext;
    private String appid;
    /**
     * Built during field initialisation, so its Handler uses the Looper of the thread that
     * constructs this receiver; it is the replyTo through which the service reaches LocalHandler.
     */
    private final Messenger mMessenger = new Messenger(new LocalHandler());

    private Messenger mServiceMessenger;

    public PushServiceReceiver(Context context) {
        mContext = context;
        ProviderUtil pUtil = new ProviderUtil(context);
        // Read once here; if the provider returns null, the action strings built from appid end in
        // the text null.
        appid = pUtil.getProviderValue(Const.get_URI_APPID(context));
    }

    @Override
    public void startReceive() {
        // Replaced on every start; while it is still null, LocalHandler logs other messages but
        // dispatches none of them.
        messageDispatcher = new MessageDispatcher(mContext);

        String action = "sina.push.action.service." + appid;
        Intent it = new Intent(action).setPackage(mContext.getPackageName());

        // The service action carries the appid, so each app binds only to the service registered
        // for its own id. The binding holds from here until unbindService, connected or not.
        mBound = mContext.bindService(it, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void stopReceive() {
        // unregister this client (type 2) from the push service
        ServiceMsg sm = new SimpleServiceMsg();
        sm.setAppId(appid);
        sm.setType(ServiceConnMgr.MSG_TYPE_UNREGISTER_CLIENT);

        // The unregister code goes in both the Message what and the ServiceMsg type, and the
        // ServiceMsg holding the appid is sent as the message data.
        Message msg = Message.obtain(null, ServiceConnMgr.MSG_TYPE_UNREGISTER_CLIENT);
        msg.setData(sm.getParams());
        try {
            // Null before the first connect and after a disconnect; the unregister is then
            // skipped, but the unbind below still runs.
            if (null != mServiceMessenger) {
                mServiceMessenger.send(msg);
                LogUtil.debug("stopReceive MSG_TYPE_UNREGISTER_CLIENT");
            }
        } catch (RemoteException e) {
            LogUtil.error("PushServiceReceiver stop! " + e.getMessage());
        }

        // mBound keeps a second stopReceive, such as one from the unbind-master message followed
        // by one from the app, from unbinding twice.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }

        LogUtil.debug("PushServiceReceiver stopReceive! ");
    }

    /**
     * Written in startReceive, the service-connection callbacks and stopReceive; these all run on
     * the main thread.
     */
    boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBound = true;

            mServiceMessenger = new Messenger(service);

            // register this client (type 1) with the push service
            ServiceMsg sm = new SimpleServiceMsg();
            sm.setAppId(appid);
            sm.setType(ServiceConnMgr.MSG_TYPE_REGISTER_CLIENT);

            Message msg = Message.obtain(null, ServiceConnMgr.MSG_TYPE_REGISTER_CLIENT);
            // The replyTo hands the service mMessenger so that it can send messages back to
            // LocalHandler.
            msg.replyTo = mMessenger;
            msg.setData(sm.getParams());

            try {
                mServiceMessenger.send(msg);

            } catch (RemoteException e) {
                LogUtil.error("PushServiceReceiver connect err! " + e.getMessage());
            }

            LogUtil.debug("appid=" + appid + " receiver register succ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.warning("PushServiceReceiver onServiceDisconnected!");

            // The binding stays, so stopReceive still unbinds. Clearing the messenger makes it skip
            // the send rather than call a dead binder.
            mServiceMessenger = null;
        }
    };


    @SuppressLint("HandlerLeak")
    private class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // This tells the client to let go: unregister and unbind first, then stop the app's
                // receive service.
                case ServiceConnMgr.MSG_TYPE_UNBIND_MASTER:
                    try {
                        LogUtil.debug("PushServiceReceiver MSG_TYPE_UNBIND_MASTER");

                        stopReceive();

                        Intent intent = new Intent("sina.push.action.msgreceive." + appid).setPackage(mContext.getPackageName());
                        mContext.stopService(intent);
                    } catch (Exception e) {
                        LogUtil.error("PushServiceReceiver stopService err:" + e.toString());
                    }
                    break;
                default:
                    LogUtil.debug("ReceiverService.handler:message[type=" + msg.what + "] to dispatch");
                    if (messageDispatcher != null) {
                        Bundle bundle = msg.getData();
                        // Setting the app's class loader lets Parcelable values in the bundle be
                        // rebuilt from this app's classes when the dispatcher reads them.
                        bundle.setClassLoader(mContext.getClassLoader());
                        // mListener is whatever Receiver.registerListener last stored, or null if
                        // none was set or after unregisterListener.
                        messageDispatcher.onDispatchMessage(msg.what, bundle, mListener);

                    }
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
