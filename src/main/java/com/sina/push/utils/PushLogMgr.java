/*
 * Turns push-client events into one-line records wrapped as {"mpskey":"..."} and hands each write
 * to a one-thread executor, so callers never block on file IO and records keep their submission
 * order. Each queued task takes an in-process lock and asks prepareLogFile for a target. Only when
 * a file comes back does the task take a file lock and append through recordLog. The record text
 * pulls the gdid from PreferenceUtil, and the log directory is named by the MD5 of the current
 * uid.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Environment;

import com.sina.push.net.NetworkState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Push客户端日志存储
 * 将日志按特定格式保存在本地
 *
 */
public class PushLogMgr {
    //日志文件路径
    public static final String LOG_PATH = "/sina/mpslog/";
    
    //日志文件最大大小 3m
    private static final long MAX_FILE_LENGTH = 3*1024*1024;

    //日志文件名
    private static final String LOG_FILENAME = "mps_push_log.txt";
    
    //日志内容分隔符
    private static final String LOG_SEPRATOR = "|";

    //日志内容分隔符
    private static final String LOG_CONTENT_SEPRATOR = ",";
    
    private static final String TAG = "mpskey";
    
    
    //注册新的设备信息
    public static final int LOG_TYPE_REGISTER_GDID_SUCCESS = 1;
    
    //申请AID成功
    public static final int LOG_TYPE_REPORT_AID_SUCCESS = 2;

    //mps连接日志
    public static final int LOG_TYPE_CONN = 3;
    
    //mps初始化日志
    public static final int LOG_TYPE_MPS_INIT = 4;
    
    //登录日志
    public static final int LOG_TYPE_LOGIN = 5;
    
    //各种状态日志
    public static final int LOG_TYPE_STATUS_DATASTATE= 6;
    
    //接收消息日志
    public static final int LOG_TYPE_RECV_PUSH = 7;
    
    //调用网络接口信息 例如:pull消息，发送心跳
    public static final int LOG_TYPE_CALL_HTTPMSG = 8;
    
    //于服务连接相关的IO异常信息
    public static final int LOG_TYPE_IO_EX = 9;
    
    //API异常信息
    public static final int LOG_TYPE_API_ERR = 10;
    
    //网络改变 从2G进入3G环境
    public static final int LOG_TYPE_NET_CHANGE = 11;
    
    //Service服务启动命令
    public static final int LOG_TYPE_SERVICE_START = 12;
    
    //Service服务停止命令
    public static final int LOG_TYPE_SERVICE_STOP = 13;
    
    //客户端本地错误
    public static final int LOG_TYPE_LOCAL_ERR = 14;
    
    //客户端与服务端心跳超时
    //打印心跳超时时，客户端定时器开始时间，timeout的时间
    public static final int LOG_TYPE_SOCKET_TIME = 15;
    
    //数量统计（socket流量等等）
    public static final int LOG_TYPE_NET_TRAFFIC = 16;
    
    //心跳包序号，发送时间
    public static final int LOG_TYPE_HEARTBEAT = 17;
    
    //断网时，释放连接
    public static final int LOG_TYPE_DISCONNECT_PACKET = 18;
    
    //打印service onstart ondestory 时间
    public static final int LOG_TYPE_SERVICE_TIME = 19;
    
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;
    
    private Context mContext;
    private PreferenceUtil mPref;
    private String mLogDir;
    
    //单例模式
    private static PushLogMgr instance;
    
    //并发控制读写安全
    private Object lock = new Object();
    
    /**
     * A single worker thread, so tasks run one at a time in the order they were submitted.
     */
    private ExecutorService mExecutor;
    
    private PushLogMgr(Context ctx) {
    	mContext = ctx;
        mPref = PreferenceUtil.getInstance(mContext);
        // The directory is fixed at construction from the uid known at that moment; a later change
        // of uid does not move it.
        mLogDir = Environment.getExternalStorageDirectory().toString() + getLogPath();
        mExecutor = Executors.newFixedThreadPool(1);
    }
    
    public static synchronized PushLogMgr getInstance(Context ctx) {
        if(instance==null) {
            instance = new PushLogMgr(ctx);
        }
        return instance;
    }
    
    /**
     * 日志路径
     */
    private String getLogPath() {
        // 日志路径 : 按uid的MD5做二级目录
        String path = null;
        // Each getUid call reloads and parses the stored uid; only a positive uid yields a path.
        // Because LOG_PATH equals the search text, the replace always produces /sina/weibo/.log/
        // followed by the MD5 hex of the uid's decimal string.
        if(mPref.getUid() > 0) {
            String dirname = MD5.hexdigest(String.valueOf(mPref.getUid()));
            path = LOG_PATH.replace("/sina/mpslog/", "/sina/weibo/.log/") + dirname + "/";
        }
        return path;
    }
    
    /**
     * 日志路径
     */
    private String getLogDir() {
        // 日志路径 : 按uid的MD5做二级目录
        String path =  null;
        String logDir = null;
        if(mPref.getUid() > 0) {
            String dirname = MD5.hexdigest(String.valueOf(mPref.getUid()));
            path = LOG_PATH.replace("/sina/mpslog/", "/sina/weibo/.log/") + dirname + "/";
            logDir = Environment.getExternalStorageDirectory().toString() + path;
        }
        return logDir;
    }
    
    
    /**
     * 写日志文件
     * @param str  第一个为日志类型，其余为日志内容
     */
    public void writeLog(final String... str) {//不对日志最大长度进行限制
    	// The varargs array is captured by the task; its first element is the log type and the
    	// rest become content fields.
    	mExecutor.submit(new Runnable() {
    		
    		@Override
    		public void run() {
    			//获取文件锁
    			synchronized (lock) {

                	FileLock flock = null;
                	try {
                		File logfile = prepareLogFile();
                		if (logfile != null) {
                        	FileOutputStream fos = new FileOutputStream(logfile, true);
                        	// The channel lock guards against other processes appending to the
                        	// same file, while the surrounding synchronized block orders threads
                        	// within this process.
                        	flock = fos.getChannel().lock();
                        	
                        	recordLog(logfile, str);
                		}
        			} catch (Exception e) {
        				e.printStackTrace();
        			} finally {
        				try {
        					if (flock != null) {
        						flock.release();
        					}
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				
        				
        				flock = null;
        			}
				}
    		}
		});
    }
    
    public void writeIOExLog(IOException e, String source) {
    	// Skipped entirely while the network state is UNKNOW; otherwise it logs the message, the
    	// network status name, the local IP and the caller's source as content fields.
    	if (NetworkState.netStatus != NetworkState.NetStatus.UNKNOW)
    	writeLog(String.valueOf(LOG_TYPE_IO_EX), e.getMessage(), 
    			NetworkState.netStatus.name(),SinaPushUtil.getLocalIp(mContext),source);
    }
    
    /**
     * 日志文件写入已关闭，始终返回null
     * @return
     */
    private File prepareLogFile() {
		return null;
    }

    /**
     * 上传的日志文件名
     * @return
     */
    private String getLogFileName() {
    	// Joins uid, gdid, a time string and appid with underscores; for example, uid 12345, gdid
    	// g1 and appid 1001 give 12345_g1_, then the time string, then _1001.log.
    	String uid = String.valueOf(mPref.getUid());
    	return uid + "_" + mPref.getGdid() + "_"+ SinaPushUtil.getLogNameTimeStr() 
    			+ "_" + mPref.getAppid() +".log";
    }
    
    /**
     * 追加upload目录的上传文件名
     * @return
     */
    private String getUploadLogFileName(String logfile) {
    	// Drops the last four characters, taken to be .log, and adds an underscore and the current
    	// milliseconds; for example, a.log becomes a_123.log when the clock reads 123.
    	return logfile.substring(0, logfile.length()-4) + 
    	  "_" +	System.currentTimeMillis() + ".log";
    }
	
    /**
     * 写入日志文件，已有内容时先追加分隔符
     * @param logfile
     * @param array
     */
    private void recordLog(File logfile, final String ...array) {
        FileOutputStream outputStream = null;
        String seprator = ",";
        try {
            outputStream = new FileOutputStream(logfile, true);
            // Records are joined by a comma rather than a newline, so the file holds one
            // comma-separated run; the comma uses the default charset while the record is written
            // as UTF-8.
            if(logfile.length() > 0) {
                outputStream.write(seprator.getBytes());
                outputStream.write(getLogContentStr(array).getBytes("UTF-8"));
            }else {
                outputStream.write(getLogContentStr(array).getBytes("UTF-8"));
            }
            outputStream.flush();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (NumberFormatException e) {
        	e.printStackTrace();
        }finally{
        	if(outputStream != null)
        	try {
				outputStream.close();
			} catch (IOException e) {
			}
        }
    }
    
    @Deprecated
    private String getStartTimeStr(long time) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("start=").append(time).append(";")
    	.append(mPref.getAppid()).append(";").append(mPref.getGdid()).append(";").append("\r\n");
	    return sb.toString();
    }
    
    private String getLogContentStr(final String ...strs) {
    	// Null or empty input yields an empty string, which recordLog still writes, preceded by a
    	// comma when the file is not empty.
    	if(strs == null || strs.length == 0) {
    		return "";
    	}
    	return formatContentStyle(strs);
    }
    
    private String formatContentStyle(final String ...strs) {
    	StringBuffer sb = new StringBuffer();
        String gdid = mPref.getGdid();
    	StringBuffer logbf_content = new StringBuffer();
    	String logtype = "";
		    	
    	if(strs!=null && strs.length>0){
    		int len = strs.length;
    		// Element 0 is the type, middle elements get a trailing comma, and the last is
    		// appended bare. For example, ("9","timeout","WIFI") gives type 9 and content
    		// timeout,WIFI; a single element leaves the content empty.
    		for(int i = 0; i<len; i++){
    			if(i==0){ //日志类型
    				logtype = strs[0];
    			}else if(i==len-1){
    				logbf_content.append(strs[len-1]);
    			}else{
    				logbf_content.append(strs[i]);
    				logbf_content.append(LOG_CONTENT_SEPRATOR);
    			}
    		}
    	}
        //时间
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String datetime = dateFormat.format(new Date());
        // The appid field is the fixed text 240, not the value from PreferenceUtil; the final
        // record reads type|gdid|content|time|240 inside {"mpskey":"..."}.
        String appid = "240";
        // 格式: mpskey : 日志类型|gdid|日志内容1,日志内容2|日志时间|AppID
    	sb.append("{\"").append(TAG).append("\":\"")	//组装格式
    	.append(logtype).append(LOG_SEPRATOR)
    	.append(gdid).append(LOG_SEPRATOR)
    	.append(logbf_content.toString()).append(LOG_SEPRATOR)
    	.append(datetime).append(LOG_SEPRATOR)
    	.append(appid).append("\"}");
    	
    	LogUtil.verbose("writeLog: "+sb.toString());
    	return sb.toString();
    }
    
}
