/*
 * Keeps one lazily created instance per process that stores the application context, starts the
 * QoS broadcast manager and tags reports with the "play" method and a fixed components version
 * string. Message and intent sends are silently dropped until init has received a non-null
 * context.
 */
package com.pili.pldroid.player.qos;

import android.content.Context;
import android.content.Intent;

import com.qiniu.pili.droid.report.QosBroadcastManager;
import com.qiniu.pili.droid.report.QosEnv;
import com.qiniu.pili.droid.report.core.QosReporter;

public class QosManager {
    /**
     * INSTANCE is built only when getInstance first loads this holder class, and the JVM's
     * class-initialisation locking makes it a single instance without explicit synchronisation.
     */
    private static class InstanceHolder {
        public static final QosManager INSTANCE = new QosManager();
    }

    private QosManager() {
    }

    public static QosManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Context appContext;

    public void init(Context context) {
        if (null != context) {
            appContext = context.getApplicationContext();
            QosBroadcastManager.getInstance().init(appContext);

            setVersionInfo("ffmpeg-2.8"
                    + ";" + "PLDroidPlayer-1.3.2");
        } else {
            // A null context only clears appContext, which turns both send methods into no-ops;
            // the broadcast manager and QosEnv settings from an earlier init are not touched.
            appContext = null;
        }
    }

    public int getSampleInterval() {
        return QosReporter.getSampleIntervalPlay();
    }

    public void setVersionInfo(String versionInfo) {
        QosEnv.setComponentsVersion(versionInfo);
        QosEnv.setBaseMethod("play");
    }

    public void sendMessageType(int msgType) {
        if (null != appContext) {
            Intent intent = new Intent("pldroid-qos-filter");
            intent.putExtra("pldroid-qos-msg-type", msgType);
            QosBroadcastManager.getInstance().sendBroadcast(intent);
        }
    }

    public void sendIntent(Intent intent) {
        if (null != appContext) {
            QosBroadcastManager.getInstance().sendBroadcast(intent);
        }
    }
}
