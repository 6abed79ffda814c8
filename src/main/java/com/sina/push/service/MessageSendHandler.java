/*
 * Forwards upload messages to the channel manager from a background thread fed by a blocking
 * queue. insertMessage starts the thread if needed and queues the message. The thread's
 * handleMessages blocks on take() and sends each upload-type message via MPS, ignoring other types
 * and anything taken while the service is shut down. stopHandle clears the running flag and
 * interrupts the thread, which then exits whether it was waiting on the queue or sleeping.
 */
package com.sina.push.service;

import com.sina.push.mps.MPSChannel;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.UploadServiceMsg;
import com.sina.push.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class MessageSendHandler {
		
	private LinkedBlockingQueue<ServiceMsg> mMsgQueue = new LinkedBlockingQueue<ServiceMsg>();
	private SinaPushService mService = null;
	private volatile boolean mIsRunning = false;
	private Thread mThread = null;
	
	public MessageSendHandler(SinaPushService service){
		mService = service;
	}
	
	/**
	 * handleMessages returns only when interrupted; the outer loop then sleeps 500 ms and resumes
	 * while mIsRunning holds, and finally clears the flag so the next insertMessage starts a new
	 * thread.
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

				} catch (InterruptedException e) {
					// exit thread
				} catch (Exception e) { 
					e.printStackTrace();
					LogUtil.error("handleMessages ex:"+e.toString());
					
				}
				finally{ 
					mIsRunning = false;
				}
			}
		});

		mThread.setName("Dispatch-message");
		mThread.start();
	}

	public void stopHandle() {
		mIsRunning = false;
		mThread.interrupt();
	}

	boolean isRunning() {
		return mIsRunning;
	}

	void insertMessage(ServiceMsg sm) {
		LogUtil.debug("--MessageSendHandler->insertMessage---");
		if (mMsgQueue == null || sm == null)
			return;

		if (!isRunning()) {
			startHandle();
		}
		// A just-started thread blocks in take() until this add arrives, so queuing after the
		// start loses nothing.
		mMsgQueue.add(sm);
	}

	private void handleMessages() {

		if(mMsgQueue!=null){

			while (true) { 

				LogUtil.debug("--MessageSendHandler(" + mMsgQueue.size()+ ")--->handleMessages---waiting");

				ServiceMsg sm = null;
				try {

					sm = mMsgQueue.take();

				} catch (InterruptedException ee) {
					LogUtil.debug("mMsgQueue take interrupt : "+ ee.getMessage());
					break;
				}
				
				if(mService.isShutDown()){
					
					LogUtil.warning("ignore message when ShutDown");
					continue;
				}
				
				if(sm != null){
					LogUtil.debug("MessageSendHandler dispatch messages!");
					// 1003: upload message
					if(sm.getType()== MPSChannel.MSG_TYPE_UPLOAD_DATA){
						mService.getChannelManager().sendUploadMessageViaMPS(((UploadServiceMsg)sm).getMessage());
					}
				}
				
			}
		}
	}
}
