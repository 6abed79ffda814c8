/*
 * Holds the push SDK's shared configuration: string keys for SharedPreferences entries, action
 * prefixes, channel and logging codes, and a mutable bean of per-client settings. The two static
 * helpers turn channel values into the numeric codes 0 (MPS) and 1 (GEXIN). The instance part is
 * plain getters and setters with no cross-field logic, so no call order is needed. Unset numeric
 * fields start at -1, which matches none of the code constants, so "never set" can be told apart
 * from a real value.
 */
package com.sina.push.datacenter;

public class Configration {
	

	/**
	 * Name of the private SharedPreferences file that DataBaseHelper.transferData opens when it
	 * copies old database values; the KEY_ constants below are keys inside it.
	 */
	public static final String PREFERENCES_NAME = "sina_push_pref";
	
	public static final String RECV_ACTION_PREFIX = "sina.push.action.msgreceive.";	
	public static final String SERVICE_ACTION_PREFIX = "sina.push.action.service.";
	
	/* Static Value of key */
	public static final String KEY_CHANNELID = "key.channnelid";
	/**
	 * DataBaseHelper writes KEY_AID, KEY_GSID, KEY_UID and KEY_GWID into the preferences file and
	 * reads KEY_GDID both from it and from old key/value tables, so renaming these strings breaks
	 * upgrades of existing data.
	 */
	public static final String KEY_WM = "key.wm";
	public static final String KEY_UID = "key.uid";
	public static final String KEY_PACKAGE_NAME = "key.package.name";
	public static final String KEY_COMMAND_LOGGABLE = "key.command.loggable";
	public static final String KEY_NORMAL_LOGGABLE = "key.normal.loggable";
	public static final String KEY_AID = "key.aid";
	public static final String KEY_GSID = "key.gsid";
	public static final String KEY_GWID = "key.gwid";
	public static final String KEY_GDID = "key.gdid";
	public static final String KEY_FROM = "key.from";
	public static final String KEY_CID = "key.cid";
	public static final String KEY_LANG = "key.lang";
	
	public static final String KEY_CLIENT_UA = "key.client.ua";		
	
	public static final String KEY_CONNTYPE = "key.conn.type";
	public static final String KEY_PUSH_ENABLE = "key.push.enable";
	public static final String KEY_CAN_PUSH = "key.can_push";
	
	public static final String SDK_VERSION = "240";
	
	/* 表明推送平台是否是适配版 */
	public static final boolean IS_ADAPTER_VERSION = false;
	
	
	/* Stat time Max/Min (ms) */
	public static final long STAT_TIME_MAX = 1000 * 60 * 60;
	/**
	 * Bounds in milliseconds: STAT_TIME_MAX is 1000 * 60 * 60 = 3,600,000 ms (one hour) and
	 * STAT_TIME_MIN is 1000 ms (one second).
	 */
	public static final long STAT_TIME_MIN = 1000;
	
	/**
	 * Command logging has three states (1 open, 0 close, 2 ignore), while normal logging below has
	 * only open and close.
	 */
	public static final int COMMAND_LOGGABLE_OPEN = 1;
	public static final int COMMAND_LOGGABLE_CLOSE = 0;
	public static final int COMMAND_LOGGABLE_IGNORE = 2;
	
		
	public static final int NORMAL_LOGGABLE_OPEN = 1;
	public static final int NORMAL_LOGGABLE_CLOSE = 0;
	
	/** SinaPush 服务端通知类型*/
	public static final int CHANNEL_CODE_MPS = 0;
	/**
	 * These are the only two codes isPushTypeValid accepts.
	 */
	public static final int CHANNEL_CODE_GEXIN = 1;
	
	/** 1004 --> 效果等同 MPS  <br /> 1104 --> 效果等同 Getui */
	public static final String CHANNELID_MPS = "1004";
	/**
	 * parseChannelCode maps "1004" to CHANNEL_CODE_MPS (0) and "1104" to CHANNEL_CODE_GEXIN (1).
	 */
	public static final String CHANNELID_GEXIN = "1104";
	
	
	/* 1004: MPS ; 1104: GEXIN */
	private String wm = null;
	private String from = null;
	private String lang = null;
	private String aid = null;
	private String gsid = null;
	private String gwid = null;
	private String uid = null;
	private String appid = null;
	private String gdid = null;
	private String channelid = null;
	/**
	 * -1 means not yet set; isPushTypeValid(-1) is false, so an unset channel type fails that
	 * check.
	 */
	private  int channelType = -1;
	private int connType = -1;
	/**
	 * Unlike the other flags, push is enabled by default.
	 */
	private boolean pushEnable = true;
	private String packageName = null;
	private String clientua = null;	
	private String serviceAction = null;
	private String recvAction = null;
	private String deviceSerial = null;
	private String mac = null;
	/**
	 * -1 sits outside the 0/1/2 logging codes and marks these flags as unset.
	 */
	private int canPushFlag = -1;
	private int normalLoggable = -1;
	private int commandLoggable = -1;
	/**
	 * Starts as an empty string rather than null, so getCid returns null only if null is set
	 * explicitly.
	 */
	private String cid = "";
	
	/**
	 * Returns true only for 0 or 1; for example the default channelType of -1 gives false.
	 */
	public static boolean isPushTypeValid(int type){
		return (type == CHANNEL_CODE_MPS || type == CHANNEL_CODE_GEXIN);
	}
	
	public static int parseChannelCode(String channelId){
		// Falls back to MPS, so null, "1004" and any unknown id such as "9999" all give 0, and
		// only "1104" gives 1; calling equals on the constant means a null argument does not
		// throw.
		int channelCode = CHANNEL_CODE_MPS;
		if(CHANNELID_MPS.equals(channelId)){
			channelCode = CHANNEL_CODE_MPS;
		}else if(CHANNELID_GEXIN.equals(channelId)){
			channelCode = CHANNEL_CODE_GEXIN;
		}
		return channelCode;
	}
	
	/**
	 * The accessors below store and return values exactly as given, with no validation or defaults
	 * applied.
	 */
	public String getGdid() {
		return gdid;
	}
	public void setGdid(String gdid) {
		this.gdid = gdid;
	}
	public String getWm() {
		return wm;
	}
	public void setWm(String wm) {
		this.wm = wm;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getAid() {
		return aid;
	}
	public void setAid(String aid) {
		this.aid = aid;
	}
	public String getGwid() {
		return gwid;
	}
	public void setGwid(String gwid) {
		this.gwid = gwid;
	}
	public String getGsid() {
		return gsid;
	}
	public void setGsid(String gsid) {
		this.gsid = gsid;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	
	public String getChannelid() {
		return channelid;
	}
	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}
	
	public int getChannelType() {
		return channelType;
	}
	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}
	public int getConnType() {
		return connType;
	}
	public void setConnType(int connType) {
		this.connType = connType;
	}
	public boolean isPushEnable() {
		return pushEnable;
	}
	public void setPushEnable(boolean pushEnable) {
		this.pushEnable = pushEnable;
	}
	public int getNormalLoggable() {
		return normalLoggable;
	}
	public void setNormalLoggable(int normalLoggable) {
		this.normalLoggable = normalLoggable;
	}
	
	public int getCommandLoggable() {
		return commandLoggable;
	}
	public void setCommandLoggable(int commandLoggable) {
		this.commandLoggable = commandLoggable;
	}
	
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getClientua() {
		return clientua;
	}
	public void setClientua(String clientua) {
		this.clientua = clientua;
	}
	public String getServiceAction() {
		return serviceAction;
	}
	public void setServiceAction(String serviceAction) {
		this.serviceAction = serviceAction;
	}
	public String getRecvAction() {
		return recvAction;
	}
	public void setRecvAction(String recvAction) {
		this.recvAction = recvAction;
	}
	public String getDeviceSerial() {
		return deviceSerial;
	}
	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public int getCanPushFlag() {
		return canPushFlag;
	}
	public void setCanPushFlag(int canPushFlag) {
		this.canPushFlag = canPushFlag;
	}
}
