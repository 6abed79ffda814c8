/*
 * Keeps the push client's settings in one process-wide object. A Configration instance caches the
 * values in memory. Most keys are backed by the private SharedPreferences file, while appid and
 * gdid are backed by content-provider URIs through ProviderUtil. The constructor fills the cache
 * through initialize, so later getters reload from storage only while a string field is null or an
 * int field is -1. Setters compare against the cache and write with a blocking commit only when
 * the value changes. The channel type is parsed from the stored channel id and picks the provider
 * URI for the gdid, so initialize must load the channel id before calling getGdid.
 */
package com.sina.push.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.datacenter.Configration;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;

/**
 * 应用程序支持的配置参数,业务参数的管理类，一律以类似AppDataService[getXXX。setXXXX]的形式，用于全局参数管理
 * */
public final class PreferenceUtil {
    
    /**
     * Shared instance built on the first getInstance call; the Context given then is kept for as
     * long as the instance lives.
     */
    private static PreferenceUtil obj = null;
    /**
     * Every key.* entry read or written below lives in this one preferences file.
     */
    public static final String PREFERENCES_NAME = "sina_push_pref";
    private SharedPreferences mPref;
    private Context mContext;
    private ProviderUtil mProviderUtil;
    /**
     * In-memory copy of every setting; getters return it and setters update it before any storage
     * write.
     */
    private Configration config;
    
    //不对外提供访问，单例模式
    private PreferenceUtil(Context ctx) {
        this.mContext = ctx;
        mPref = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);//MODE_PRIVATE
        mProviderUtil = new ProviderUtil(ctx);
        config = new Configration();
        initialize();
    }
    
    /**
     * Synchronized so that two threads racing on first use cannot build two instances; on later
     * calls ctx is ignored.
     */
    public static synchronized PreferenceUtil getInstance(Context ctx) {
        if(obj == null) {
            obj = new PreferenceUtil(ctx);
        }
        return obj;
    }
    
    /**
     * Package name, UA, language, MAC and serial are computed from the device, not read from
     * preferences, so the key.lang value written by setLang is not what gets loaded here.
     */
    public void initialize(){
    	config.setPackageName(mContext.getPackageName());
    	config.setClientua(SinaPushUtil.createMpsUA(mContext));
    	config.setLang(SinaPushUtil.getLangue(mContext));
    	config.setMac(SinaPushUtil.getDeviceMac(mContext));
    	config.setDeviceSerial(SinaPushUtil.getDeviceSerial(mContext));
    	
    	// Set to 0 rather than read from key.can_push, so getCanPushFlag reloads only if the cache
    	// is later set to -1.
    	config.setCanPushFlag(0);
    	config.setChannelid(mPref.getString("key.channnelid", ""));
    	// The channel type is not stored; it is derived again from the stored channel id each time
    	// an instance is created.
    	config.setChannelType(Configration.parseChannelCode(config.getChannelid()));
    	config.setCid(mPref.getString("key.cid", ""));;
    	config.setCommandLoggable(mPref.getInt("key.command.loggable", Configration.COMMAND_LOGGABLE_IGNORE));
    	config.setConnType(mPref.getInt("key.conn.type", 0));
    	config.setFrom(mPref.getString("key.from", ""));
    	config.setNormalLoggable(mPref.getInt("key.normal.loggable", Configration.NORMAL_LOGGABLE_CLOSE));
    	config.setPushEnable(mPref.getBoolean("key.push.enable", true));
    	// The appid comes from the content provider, and both action names are built from it; for
    	// example, appid 1001 gives sina.push.action.service.1001 and
    	// sina.push.action.msgreceive.1001.
    	config.setAppid(mProviderUtil.getProviderValue(Const.get_URI_APPID(mContext)));
    	config.setServiceAction("sina.push.action.service."+config.getAppid());
    	config.setRecvAction("sina.push.action.msgreceive."+config.getAppid());
    	config.setWm(mPref.getString("key.wm", ""));
    	config.setGsid(mPref.getString("key.gsid", ""));
    	config.setGwid(mPref.getString("key.gwid", ""));
    	config.setUid(mPref.getString("key.uid", ""));
    	config.setAid(mPref.getString("key.aid", ""));
    	
    	// Loaded from the provider of the channel type parsed above.
    	getGdid();
    }
    
    /**
     * @param enable: true 服务中的相关功能全部启动
     *                false 服务中的相关功能全部关闭
     */
	public void setPushServiceEnabled(boolean enable) {
        // Updates the cache and the preference together; commit blocks until the write is done, so
        // a following isPushServiceEnabled, which reads the file, sees the new value.
        LogUtil.verbose("PreferenceUtil.isPushServiceEnabled=" + enable);
        config.setPushEnable(enable);
		mPref.edit().putBoolean("key.push.enable", enable).commit();
	}
	
	/**
	 * 业务中是否允许使用Push服务，默认是true
	 * @return
	 */
	public boolean isPushServiceEnabled() {
        LogUtil.verbose("PreferenceUtil.isPushServiceEnabled="+config.isPushEnable());
		// Reads the preference file rather than the cache, and defaults to true when the key was
		// never written.
		return mPref.getBoolean("key.push.enable", true);
	}

    /**
     * 获取微博注册申请Push返回的设备唯一标识
     * @return String
     */
    public String getGdid() {
    	// Only a null cached gdid triggers a provider read. MPS maps to the gdid URI and GEXIN to
    	// the GX one; any other type leaves uri null and passes it on as is.
    	if(config.getGdid()==null){
    		Uri uri = null;
	    	switch(config.getChannelType()){
	    	case Configration.CHANNEL_CODE_MPS:
	    		uri = Const.get_URI_GDID(mContext);
	    		break;
	    	case Configration.CHANNEL_CODE_GEXIN:
	    		uri = Const.get_URI_GX_GDID(mContext);
	    		break;
	    	}
	        config.setGdid(mProviderUtil.getProviderValue(uri));
    	}
    	return config.getGdid();
    }

    /**
     * 写入微博注册申请Push返回的设备唯一标识
     * @param gdid
     */
    public void setGdid(String gdid) {
        // Null or the value already cached does nothing, so the provider is written only on a real
        // change; "" clears only the cached gdid, since setProviderValue ignores empty values.
        if (gdid != null && !gdid.equals(config.getGdid())) {
        	// The cache is updated first, then the same channel-to-URI mapping that getGdid reads
        	// from picks where the value is written.
        	config.setGdid(gdid);
        	Uri uri = null;
	    	switch(config.getChannelType()){
	    	case Configration.CHANNEL_CODE_MPS:
	    		uri = Const.get_URI_GDID(mContext);
	    		break;
	    	case Configration.CHANNEL_CODE_GEXIN:
	    		uri = Const.get_URI_GX_GDID(mContext);
	    		break;	
	    	}
	        mProviderUtil.setProviderValue(
	        		uri, gdid);
        }
    }
    
    /**
     * 从contentprovider获取GDID
     */
    public void refreshGdid(int channelCode){
        // Unlike getGdid, this reads the provider even when a gdid is cached, and it uses the
        // given channel code rather than the stored type. Any exception during the lookup is
        // swallowed, and the cached gdid is left as it was.
        LogUtil.debug("PreferenceUtil.refreshGdid: channel=" + channelCode);
        
        try {
            Uri uri = null;
	    	switch(channelCode){
	    	case Configration.CHANNEL_CODE_MPS:
	    		uri = Const.get_URI_GDID(mContext);
	    		break;
	    	case Configration.CHANNEL_CODE_GEXIN:
	    		uri = Const.get_URI_GX_GDID(mContext);
	    		break;	
	    	}
	    	// Channel codes other than MPS and GEXIN leave uri null, so nothing happens.
	    	if(uri != null) {
	            String tokenGdid = mProviderUtil.getProviderValue(uri);
	            
	            if (!tokenGdid.equals(config.getGdid())) {
	            	config.setGdid(tokenGdid);
	            }
	    	}
        } catch (Exception e) { }
    }
    
    public void setAppid(String appid) {
        // Empty values are ignored, so a stored appid can never be cleared through this setter.
        if(!TextUtils.isEmpty(appid) && !appid.equals(config.getAppid())) {
        	config.setAppid(appid);
            mProviderUtil.setProviderValue(
            		Const.get_URI_APPID(mContext), config.getAppid());
        }
    }

    /**
     * Already loaded in initialize, so the provider is read again only while the cache is null.
     */
    public String getAppid() {
    	if(config.getAppid()==null)
    		config.setAppid(mProviderUtil.getProviderValue(
            		Const.get_URI_APPID(mContext)));
        return config.getAppid();
    }
    
    public void setChannelId(String id) {
        // The cached channel type is not recomputed here; getPushChannelType parses the id again
        // only while the type is -1.
        if(!TextUtils.isEmpty(id) && !id.equals(config.getChannelid())) {
            config.setChannelid(id);
            mPref.edit().putString("key.channnelid", id).commit();;
        }
    }
    
    public String getChannelId() {
        if(config.getChannelid()==null){
        	config.setChannelid(mPref.getString("key.channnelid", ""));
        }
        return config.getChannelid();
    }
    
    public void setGsid(String gsid) {
        // Empty values are ignored, so a stored gsid cannot be cleared through this setter; an
        // equal value skips the disk write.
        if(!TextUtils.isEmpty(gsid) && !gsid.equals(config.getGsid())) {
            config.setGsid(gsid);
            mPref.edit().putString("key.gsid", gsid).commit();
        }
    }
    
    /**
     * When nothing is stored, this returns the preference default rather than null.
     */
    public String getGwid() {
        if(config.getGwid() == null){//还未初始化GWID
        	config.setGwid(mPref.getString("key.gwid", ""));
        }
        
        return config.getGwid();
    }

    public void setGwid(String gwid) {
        if(!TextUtils.isEmpty(gwid) && !gwid.equals(config.getGwid())) {
            config.setGwid(gwid);
            mPref.edit().putString("key.gwid", gwid).commit();
        }
    }

    public String getGsid() {
    	if(config.getGsid()==null)
    		config.setGsid(mPref.getString("key.gsid", ""));
        return config.getGsid();
    }
    
    /**
     * 获取token，仅通道类型0返回AID，其余返回null
     */
    public String getToken() {
        String token = null;
        // The type is loaded lazily through getPushChannelType, so this works before any
        // setPushChannelType call.
        switch(getPushChannelType()) {
        case Configration.CHANNEL_CODE_MPS:
            token = getAid();
            break;
        }
        return token;
    }
    
    public void setUid(String uid) {
        if(!TextUtils.isEmpty(uid) && !uid.equals(config.getUid())) {
        	config.setUid(uid);//当前用户
        	mPref.edit().putString("key.uid", uid).commit();
        }
    }
    
    /**
     * Reloads whenever the cached uid is empty, not only when it is null, then parses it. Empty
     * text gives 0; non-numeric text such as "abc" is logged as a parse error and also gives 0.
     */
    public long getUid() {
        long uid = 0;
        try {
        	if(TextUtils.isEmpty(config.getUid())){
        		config.setUid(mPref.getString("key.uid", ""));//当前用户
        	}
        	if(!TextUtils.isEmpty(config.getUid())){
        		uid = Long.parseLong(config.getUid());
        	}
        } catch (NumberFormatException e) {
            LogUtil.error("parse uid error" + e.getMessage());
        }
        return uid;
    }

    /**
     * 检查当前用户的Gsid是否存在
     * @return boolean
     */
    public boolean isUserExisted() {
        // Reads through the static instance rather than this. A user counts only with a non-empty
        // gsid and a uid above 0, so uid "0" or "-5" fails.
        return !TextUtils.isEmpty(obj.getGsid()) && obj.getUid() > 0;
    }
    
    /**
     * 获取当前应用的包名
     * @return String
     */
    public String getPackageName() {
    	if(config.getPackageName() == null)
    		config.setPackageName(mContext.getPackageName());
    	return config.getPackageName();
    }
    
    /**
     * 获得在mps中注册的UA
     */
    public String getClient_ua() {
    	if(config.getClientua() == null)
    		config.setClientua(SinaPushUtil.createMpsUA(mContext));
        return config.getClientua();
    }
    
    /**
     * 设置语言格式
     * @param lang
     */
    public void setLang(String lang) {
        // Persists key.lang, but initialize and getLang take the language from the device, so this
        // class never reads the stored value back.
        if(!TextUtils.isEmpty(lang) && !lang.equals(config.getLang())) {
        	config.setLang(lang);
            mPref.edit().putString("key.lang", lang).commit();
        }
    }
    
    /**
     * 缓存的语言编码
     * @return String
     */
    public String getLang() {
    	if(config.getLang() == null)
    		config.setLang(SinaPushUtil.getLangue(mContext));
        return config.getLang();
    }
    
    /**
     * 获取设备串号
     * @return String
     */
    public String getDeviceSerial() {
    	if(config.getDeviceSerial() == null)
    		config.setDeviceSerial( SinaPushUtil.getDeviceSerial(mContext));
        return config.getDeviceSerial();
    }
    
    /**
     * 用于注册使用的短设备号，返回串号前20位，串号不足20位时返回空串
     * @return String
     */
    public String getShortDeviceID() {
        // A serial shorter than 20 characters makes substring throw; the exception is logged and
        // result stays empty. For example, a 15-character serial gives "", and a 32-character one
        // gives its first 20 characters.
        String result = "";
        String device_serial = getDeviceSerial();
        if(!TextUtils.isEmpty(device_serial)) {
            try{
                result = device_serial.substring(0, 20);
            }catch(Exception e) {
                LogUtil.error("getShortDeviceID: " + e.getMessage());
            }
        }
        return result;
    }
    
    /**
     * 网关ID，如果没有缓存，使用前20位串号
     * @return String
     */
    public String getGateWay_ID() {
        // Falls back to the short device id and stores it, so later calls return the same gateway
        // id; if the fallback is empty, setGwid ignores it and the next call repeats the fallback.
        String result = getGwid();
        if(TextUtils.isEmpty(result)){//没有初始化空ID
            result = getShortDeviceID();
            setGwid(result);
        }
        return result;
    }
    
    /**
     * 设备MAC地址
     */
    public String getDevice_Mac() {
    	if(config.getMac() == null)
            config.setMac(SinaPushUtil.getDeviceMac(mContext));
        return config.getMac();
    }
    
    /**
     * 设置Push服务的Action
     * @param action
     */
    public void setServiceAction(String action) {
        // Only the cache changes and nothing is persisted, so a new instance rebuilds the action
        // from the appid.
        if(!TextUtils.isEmpty(action) && !action.equals(config.getServiceAction())) {
            config.setServiceAction(action);
        }
    }
    
    /**
     * Push服务的Action，默认为规定Action+应用appid
     * @return String
     */
    public String getServiceAction() {
    	// Built from whatever appid is cached at that moment; a later setAppid does not rebuild an
    	// action already set.
    	if(config.getServiceAction() == null)
    		config.setServiceAction("sina.push.action.service."+config.getAppid());
        return config.getServiceAction();
    }
    
    /**
     * Push消息接收广播，构造方式为规定Action+应用appid
     * @return String
     */
    public String getMsgRecvAction() {
    	if(config.getRecvAction() == null)
    		config.setRecvAction("sina.push.action.msgreceive."+config.getAppid());
    	
        return config.getRecvAction();
    }

    /**
     * 存储一个包名与AppID对应关系，当前不做任何处理
     * @param name - App Package
     * @param id - push appid
     */
    public void putPackageAppID(String name, int id) {
    }
    
    /**
     * 通过包名换取当前的pushAppID 
     * @param packagename
     * @return pushAppId
     */
    public String getAppIDByPackage(String packagename) {
    	// The package name is ignored; the single cached appid is returned.
    	return config.getAppid();
    }
 
    /**
     * 获取当前应用关联的Push消息ID
     */
    public String getRunningAppID(Context context) {
    	// The context argument is unused; this returns the same value as getAppIDByPackage.
    	return config.getAppid();
    }
    
    
    /**
     * 是否写客户端日志：命令开关为0关闭，1开启，2时由普通开关决定
     * @return boolean
     */
    public boolean isClientLoggable() {
        // The normal flag is evaluated even when the command flag decides alone. A command flag
        // outside the three constants leaves loggable false. For example, IGNORE with normal OPEN
        // gives true, and CLOSE gives false whatever the normal flag is.
        boolean loggable = false;
        int commandFlag = getCommandLoggableFlag();
        boolean normalFlag = isNormalFlagLoggable();
        switch(commandFlag) {
        case Configration.COMMAND_LOGGABLE_CLOSE:
            loggable = false;
            break;
        case Configration.COMMAND_LOGGABLE_OPEN:
            loggable = true;
            break;
        case Configration.COMMAND_LOGGABLE_IGNORE:
            loggable = normalFlag;
            break;
        }
        return loggable;
    }
    
    /**
     * 设置写日志文件，开关
     * @param flag
     */
    public void setNormalLoggableFlag(boolean flag) {
    	// Maps the boolean onto the two stored int constants and writes only when the mapped value
    	// differs from the cache.
    	int log = flag ? Configration.NORMAL_LOGGABLE_OPEN : Configration.NORMAL_LOGGABLE_CLOSE;
        if(config.getNormalLoggable() != log) {
        	config.setNormalLoggable(log);
            mPref.edit().putInt("key.normal.loggable", log).commit();
        }
    }
    
    /**
     * 未初始化时从Preferences中读取normalLoggable的值
     */
    private boolean isNormalFlagLoggable() {
        // -1 marks a value not yet loaded; when no value is stored, the default CLOSE keeps normal
        // logging off.
        if(config.getNormalLoggable() == -1) {
        	config.setNormalLoggable(mPref.getInt("key.normal.loggable", Configration.NORMAL_LOGGABLE_CLOSE));
        }
        return config.getNormalLoggable() == Configration.NORMAL_LOGGABLE_OPEN;
    }

    /**
     * 设置daemon后台程序写日志文件的开关
     * @param flag
     */
    public void setCommandLoggableFlag(int flag) {
        // Values other than the three command constants are dropped without notice, which keeps
        // the stored flag within the cases isClientLoggable switches on.
        if((flag == Configration.COMMAND_LOGGABLE_CLOSE || flag == Configration.COMMAND_LOGGABLE_OPEN || flag == Configration.COMMAND_LOGGABLE_IGNORE) && config.getCommandLoggable() != flag) {
            config.setCommandLoggable(flag);
            mPref.edit().putInt("key.command.loggable", flag).commit();
        }
    }
    
    /**
     * @return int
     */
    public int getCommandLoggableFlag() {
        if(config.getCommandLoggable() == -1) {
            config.setCommandLoggable(mPref.getInt("key.command.loggable", Configration.COMMAND_LOGGABLE_IGNORE));
        }
        return config.getCommandLoggable();
    }
    
    /**
     * 获取令牌WM
     * @return String
     */
    public String getWM() {
        if(config.getWm() == null) {//只第一次从Preferences中读取原值，后面每次使用内存
        	config.setWm(mPref.getString("key.wm", ""));
        }
        return config.getWm();
    }
    
    /**
     * 设置媒体令牌WM, 注册Push后需要持久化
     * @param wm
     */
    public void setWM(String wm) {
        if(!TextUtils.isEmpty(wm) && !wm.equals(config.getWm())) {
            config.setWm(wm);
            mPref.edit().putString("key.wm", wm).commit();
        }
    }
    
    /**
     * @return String
     */
    public String getFrom() {
        if(config.getFrom() == null) {
        	config.setFrom(mPref.getString("key.from", ""));
        }
        return config.getFrom();
    }
    
    /**
     * @param from
     */
    public void setFrom(String from) {
        if(!TextUtils.isEmpty(from) && !from.equals(config.getFrom())) {
        	config.setFrom(from);
            mPref.edit().putString("key.from", from).commit();
        }
    }
    
    /**
     * APP独立的唯一标志ID
     * @param aid
     */
    public void setAid(String aid) {
        if(!TextUtils.isEmpty(aid) && !aid.equals(config.getAid())) {
            config.setAid(aid);
            mPref.edit().putString("key.aid", aid).commit();
        }
    }
    
    /**
     * @return String
     */
    public String getAid() {
        if(config.getAid()==null)
        	config.setAid(mPref.getString("key.aid", ""));
        return config.getAid();
    }

    /**
     * 当前是否可以接收push
     * @return int
     */
    public int getCanPushFlag() {
        if(config.getCanPushFlag() == -1) {
        	// Reads key.can_push, with default 0, only while the cache holds -1.
        	config.setCanPushFlag(mPref.getInt("key.can_push", 0));
        }
        return config.getCanPushFlag();
    }
    
    /**
     * 
     * @param canPush
     */
    public void setCanPushFlag(int canPush) {
        // There is no range check: any int is cached and persisted, including -1, after which
        // getCanPushFlag reads it back from the file.
        if(config.getCanPushFlag() != canPush) {
            config.setCanPushFlag(canPush);
            mPref.edit().putInt("key.can_push", canPush).commit();
        }
    }
    
    
    /**
     * 已废弃，始终返回false
     * @return boolean
     */
    @Deprecated
    public boolean isNeedReportAid() {
        return false;
    }
    @Deprecated
    public void setNeedReportAid(String aid) {
    }

    /**
     * 设置当前应用的网络接入类型
     * @param type
     */
    public void setConnectionType(int type) {
        // Any int is accepted; it is written only when it differs from the cached type.
        if(config.getConnType() != type) {
            config.setConnType(type);
            mPref.edit().putInt("key.conn.type", type).commit();
        }
    }
    
    /**
     * @return int
     */
    public int getConnectionType() {
        if(config.getConnType() == -1) {
        	
            // Reached only while the cache holds -1; an absent key then yields 1.
            config.setConnType(mPref.getInt("key.conn.type", 1));
        }
        return config.getConnType();
    }
    
    /**
     * @param pushType
     */
    public void setPushChannelType(int pushType) {
        // Only the cache changes; the type is not persisted, so a new instance derives it again
        // from the stored channel id.
        if (config.getChannelType() != pushType) {
        	config.setChannelType(pushType);
        }
    }
    
    /**
     * @return int
     */
    public int getPushChannelType() {
        if (config.getChannelType() == -1) {
        	config.setChannelType(Configration.parseChannelCode(config.getChannelid()));
        }
        return config.getChannelType();
    }

    /**
     * 检查给定的通道类型是否合法
     * @param type
     * @return boolean
     */
    public boolean isPushTypeValid(int type) {
        // Delegates entirely to Configration; this class keeps no list of valid types itself.
        return Configration.isPushTypeValid(type);
    }
}
