/*
 * Shows a pop-up above the lock screen with the text from the launching intent's "msg" extra and
 * two buttons. View closes it and starts CandyPlayJpAndroid if isAppOpen finds no running task
 * whose top activity belongs to this package. Close closes it and sends the user to the home
 * screen. The dialog cannot be dismissed any other way, and onDestroy dismisses it.
 */
package com.selmerex.candyplay.jp.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selmerex.candyplay.jp.CandyPlayJpAndroid;

import java.util.List;

public class ServicePopUpActivity extends Activity {

	private TextView messageTextView;
	private Button viewButton;
	private Button cancelButton;
	
	private AlertDialog alertDialog;
	private final String TAG = "ServicePopupActivity";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Passing the same value as both flags and mask turns all four on: full screen, shown over
        // the lock screen, screen switched on and keyguard dismissed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        
        String viewString = "View";
        String closeString = "Close";
    		
    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setPositiveButton(viewString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
               // finish() only schedules the close, so start() still runs on the next line.
               finish();
               start();
            }
        });
        alt_bld.setNegativeButton(closeString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
              finish();

              // CATEGORY_HOME with FLAG_ACTIVITY_NEW_TASK opens the launcher as its own task.
              Intent intent = new Intent(Intent.ACTION_MAIN);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);       
              intent.addCategory(Intent.CATEGORY_HOME);
              startActivity(intent);
             }
        });        
        
        
		// The launching intent must carry extras: getExtras() returns null without any, and this
		// line then throws NullPointerException.
		String message = getIntent().getExtras().getString("msg");
	    alertDialog = alt_bld.create();
	    alertDialog.setTitle("アメウォーク");
	    alertDialog.setMessage(message);
	    // Neither a touch outside nor the back key closes the dialog, so only its two buttons can.
	    alertDialog.setCanceledOnTouchOutside(false);
	    alertDialog.setCancelable(false);
	    alertDialog.show();
    
    }
    
    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        alertDialog.dismiss();
    	super.onDestroy();
    }

    private void start() {
    	if (!isAppOpen()) {
    		Intent newIntent = new Intent(ServicePopUpActivity.this, CandyPlayJpAndroid.class);
    		newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(newIntent);
    	} 
    }

	/**
	 * Needed because getRunningTasks is deprecated.
	 */
	@SuppressWarnings("deprecation")
	public boolean isAppOpen() { 
		boolean isOpen = false;
		try {
	
	        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> taskInfos = manager.getRunningTasks(Integer.MAX_VALUE);
			int length = taskInfos.size();
	        for (int i = 0; i < length; i++) {
	            // Stops after the first match; an exception can only arise before a match is
	            // found, so a failure returns false.
	            if (isOpen) {
	            	break;
	            }
	            ComponentName componentInfo = taskInfos.get(i).topActivity;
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
