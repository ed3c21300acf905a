/*
 * Shows a push message as a modal dialog that wakes the screen and appears over the lock screen,
 * then either opens the app or just closes. onCreate builds the dialog from the static title and
 * text held in GCMMessage. The View button calls start(), which launches the main activity only
 * when isAppOpen() finds no running task topped by this package.
 */
package com.google.gcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.selmerex.candyplay.jp.CandyPlayJpAndroid;

import java.util.List;

public class GCMPopUpActivity extends Activity {
	private AlertDialog alertDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing the same set as both flags and mask turns all four bits on without clearing any
		// other bits already set on the window.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		String viewString="View";
		String closeString="Close";
		
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setPositiveButton(viewString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						finish();
						start();
						
					}
				});
		alt_bld.setNegativeButton(closeString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				});
		
		alertDialog = alt_bld.create();
		alertDialog.setTitle(GCMMessage.gcmTitle);
		alertDialog.setMessage(GCMMessage.gcmMsg);
		alertDialog.setCanceledOnTouchOutside(false);
		// Neither back nor an outside touch closes the dialog, so one of the two buttons is the
		// only way to finish the activity.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity window that owns it.
		alertDialog.dismiss();
		
		super.onDestroy();
	}
	
	private void start() {
		if (!isAppOpen()) {
        	Intent newIntent = new Intent (this, CandyPlayJpAndroid.class);
        	newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivity(newIntent);
        } 
	}
	
	private boolean isAppOpen() {
		boolean isOpen = false;
		try {
		
		ActivityManager activityManager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
		
		// get the info from the currently running tasks
		List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks( Integer.MAX_VALUE );
		int size = taskInfo.size();
		// Stops at the first task whose top activity belongs to this package. Any exception leaves
		// the result false, so start() goes on to launch the app.
		for(int i = 0; i < size && !isOpen; i++) {
			ComponentName componentInfo = taskInfo.get(i).topActivity;
			String myPackage = getApplication().getPackageName();
			String currentPackage = componentInfo.getPackageName();
			if (currentPackage.equals(myPackage)) {
				isOpen = true;
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return isOpen;
	}
}
