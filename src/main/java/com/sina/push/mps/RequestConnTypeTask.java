/*
 * Performs one HTTP POST off the main thread and reports the outcome to a RequestListener.
 * doInBackground expects an API address in params[0] and a Bundle in params[1]. It posts them,
 * checks and parses the JSON, and returns a Result, an ErrMsg or null. onPostExecute maps these to
 * onSuccess, to onError with the server's code, or to onError with IO_ERR.
 */
package com.sina.push.mps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.ErrMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

@SuppressLint("NewApi")
class RequestConnTypeTask extends AsyncTask<Object, Integer, Object> {
	public static final String IO_ERR = "-1";
	public static final String IO_ERRMSG = "io err";

	private RequestListener mListener;
	private Context mContext;

	public RequestConnTypeTask(Context context, RequestListener listener) {
		super();
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Object result) {
		if (mListener != null) {
			if (result != null) {
				// A result that is neither a Result nor an ErrMsg produces no callback.
				if (result instanceof com.sina.push.response.Result) {
					mListener.onSuccess(((com.sina.push.response.Result) result).getData());
				} else {
					if (result instanceof ErrMsg) {
						ErrMsg err = (ErrMsg) result;
						mListener.onError(err.getErrno(), err.getErrmsg());

						// API errors are also written to the push log, tagged with this task's
						// name and the server's errno and errmsg.
						PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR),
								"Request ConnType Task", err.getErrno(), err.getErrmsg());
					}
				}

			} else {
				// A null result covers both IOException and PushParseException, so parse failures
				// are also reported as io err.
				mListener.onError(IO_ERR, IO_ERRMSG);
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// String.valueOf accepts any object as the address; params[1] must be a Bundle or the cast
		// throws.
		String api = String.valueOf(params[0]);
		Bundle bundle = (Bundle) params[1];
		try {
			String json = HttpManager.post(api, bundle, mContext);
			ResponseDataParser.checkResponse(json);
			return ResponseDataParser.parseResult(json);
		} catch (IOException e) {
			try { 
				// Only the part after the last slash is logged; for an address ending in /a/conn
				// the tag is conn. Any failure while logging is swallowed.
				PushLogMgr.getInstance(mContext).writeIOExLog(e, api.substring(api.lastIndexOf("/") + 1));
				LogUtil.error("RequestTask ioex:" + e.toString());
			} catch (Exception ne) {
			}
		} catch (PushApiException e) {
			e.printStackTrace();
			// API errors return the parsed ErrMsg so that onPostExecute can pass on its errno and
			// errmsg.
			return e.getErrMessage();
		} catch (PushParseException e) {
			e.printStackTrace();
		}
		return null;
	}
}
