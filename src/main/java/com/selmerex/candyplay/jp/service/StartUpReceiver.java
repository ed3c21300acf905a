/*
 * Receives broadcasts and does nothing with them, since onReceive is empty.
 */
package com.selmerex.candyplay.jp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
