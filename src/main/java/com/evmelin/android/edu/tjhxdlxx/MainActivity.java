package com.evmelin.android.edu.tjhxdlxx;

import android.app.Activity;
import android.os.Bundle;

import com.evmelin.android.edu.tjhxdlxx.push.Push;

/**
 * The launcher; starting it starts the app's push service. Notifications open it with B_N_* extras.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each launch starts the service again, which reruns onStartCommand and so restarts
		// receiving.
		Push.hello(this);
	}
}
