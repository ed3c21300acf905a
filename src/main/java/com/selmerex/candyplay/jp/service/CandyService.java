/*
 * Schedules reminder pop-ups. Each start command reads a language code and a minute count from the
 * intent extras and cancels what is pending. It then posts seventeen Runnables at fixed day
 * offsets, plus an optional tournament one, on no-arg Handlers. When a Runnable fires, it checks
 * whether this app owns the top activity of the most recent task; only if not does it start
 * ServicePopUpActivity with a message picked by the shared language field. The callbacks are
 * removed again on stopService and onDestroy.
 */
package com.selmerex.candyplay.jp.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

public class CandyService extends Service {

	public static final String CANDYPLAY_SERVICE_IDENTIFIER = "com.selmerex.candyplay.jp.candyplayservice";
	/**
	 * Log tag used by onCreate and onBind; startPopUp logs under its own literal tag instead.
	 */
	private final String TAG = "CandyPlayService";
	/**
	 * Text for the tournament reminder, chosen by mTasksWeeklyCountDown using the same language
	 * code as the day-based messages.
	 */
	private static String _countDownMessageJp = "今週のトーナメントが開催中！より高いスコアを作ってあなたの友達にチャレンジしよう！";
	private static String _countDownMessageEn = "This week's tournament has started!" +
	" Get a high score and challenge your friends now.";
	private Runnable mTasks1, mTasks2, mTasks3, mTasks4, mTasks5, 
					 mTasks6, mTasks7, mTasks8, mTasks9, mTasks10, 
					 mTasks11, mTasks12, mTasks13, mTasks14, mTasks15, 
					 mTasks16, mTasks17, mTasksWeeklyCountDown;
	private Handler handler1, handler2, handler3, handler4,
					handler5, handler6, handler7, handler8, handler9,
					handler10, handler11, handler12, handler13, handler14, 
					handler15, handler16, handler17, handlerWeeklyCountDown;
	/**
	 * Language code from the "language" extra: 1 selects the English tables, 2 the Japanese ones.
	 * Every Runnable reads this field when it fires, not when it is posted, so the latest start
	 * command decides the text.
	 */
	private int _langTag;
	/**
	 * Minute count from the "weeklyminute" extra. Zero means no tournament reminder is posted, and
	 * it also gates the removal of that reminder in removeAllHandlerCallback.
	 */
	private long _weeklyMinute;
	private int counter = 0;
	private Calendar storedDate;
	
	/**
	 * Index i of msg_jp and msg_en is the text for the task posted after time[i] days; both tables
	 * and time hold 17 entries, matching mTasks1 to mTasks17.
	 */
	private String[] msg_jp = {"どこにいたの？アメウォークに戻ってきてよ！",
							"アメウォークにハマる人が増えてるよ！彼らと遊ぼう！",
							"もうアメ嫌いなの？アメウォークにおいでよ！",
							"どこにいたの？アメウォークはあなたに会いたいよ！",
							"今日友達とアメウォークを遊ぼう！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！",
							"ハロー！今日は友達とアメウォークのハピネスをシェアしよう\u306D！"}; 
    private String[] msg_en = {"Where are you, my candy buddy? Come back to \u201cCandy Play\u201d!", 
    							"More friends have joined \"Candy Play\"! Let's play together!",
    							"Don\u201a\u00c4\u00f4t you like candy? Come back to \"Candy Play\"!", 
    							"Where are you? \"Candy Play\" misses you!", 
    							"Play \"Candy Play\" with your friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!",
    							"Hello from \"Candy Play\"! Share the fun with friends today!"};
    
    /**
     * Delays in days, converted to milliseconds in onStartCommand; e.g. time[6] = 60 gives 60 *
     * 86,400,000 = 5,184,000,000 ms.
     */
    private int[] time = {3, 5, 10, 15, 20, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360};

	/**
	 * The Runnables are built once per service instance, and each start command reposts these same
	 * objects. This is what lets removeCallbacks find and cancel them later, since removal matches
	 * by Runnable identity.
	 */
	public CandyService() {
		mTasks1 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					// Any language code other than 1 or 2 leaves msg as the empty string, and the
					// pop-up is still started with it.
					if(_langTag == 1) {
						msg = msg_en[0];
					} else if(_langTag == 2) {
						msg = msg_jp[0];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks2 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[1];
					} else if(_langTag == 2) {
						msg = msg_jp[1];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks3 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[2];
					} else if(_langTag == 2) {
						msg = msg_jp[2];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks4 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[3];
					} else if(_langTag == 2) {
						msg = msg_jp[3];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks5 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[4];
					} else if(_langTag == 2) {
						msg = msg_jp[4];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks6 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[5];
					} else if(_langTag == 2) {
						msg = msg_jp[5];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks7 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[6];
					} else if(_langTag == 2) {
						msg = msg_jp[6];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks8 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[7];
					} else if(_langTag == 2) {
						msg = msg_jp[7];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks9 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[8];
					} else if(_langTag == 2) {
						msg = msg_jp[8];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks10 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[9];
					} else if(_langTag == 2) {
						msg = msg_jp[9];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks11 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[10];
					} else if(_langTag == 2) {
						msg = msg_jp[10];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks12 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[11];
					} else if(_langTag == 2) {
						msg = msg_jp[11];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks13 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[12];
					} else if(_langTag == 2) {
						msg = msg_jp[12];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks14 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[13];
					} else if(_langTag == 2) {
						msg = msg_jp[13];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks15 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[14];
					} else if(_langTag == 2) {
						msg = msg_jp[14];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks16 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[15];
					} else if(_langTag == 2) {
						msg = msg_jp[15];
					}
					startPopUp(msg);
				}
			}
		};
		
		mTasks17 = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = msg_en[16];
					} else if(_langTag == 2) {
						msg = msg_jp[16];
					}
					startPopUp(msg);
				}
			}
		};
		
		// Same pattern as the numbered tasks, but the text comes from the static tournament
		// strings rather than the indexed tables.
		mTasksWeeklyCountDown = new Runnable() {
			@Override
			public void run() {
				if(!isAppOpen()) {
					String msg = "";
					if(_langTag == 1) {
						msg = _countDownMessageEn;
					} else if(_langTag == 2) {
						msg = _countDownMessageJp;
					}
					startPopUp(msg);
				}
			}
		};
	}
	
    /**
     * Returns true if the top activity of the most recent task belongs to this app
     */
    public boolean isAppOpen() {
        boolean isOpen = false;
        String myPackage = getApplication().getPackageName();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the most recent task is asked for, and its top activity's package is compared
        // case-insensitively with this app's package name. An activity of this app sitting lower
        // in the stack or in another task does not count as open.
        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
        if (componentInfo.getPackageName().equalsIgnoreCase(myPackage)) {
            isOpen = true;
        }
        return isOpen;
    }

    public void startPopUp(String aMessage) {
        // Start an activity that pops up and looks like a dialog
        Log.d("local push", "Will pop alert");
        // A Service is not an Activity context, so FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from it. SINGLE_TOP makes a pop-up already at the top receive the intent
        // instead of stacking a second copy.
        Intent intent = new Intent(this, ServicePopUpActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
         Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle b = new Bundle();
        // The popup activity reads the text back under the key "msg".
        b.putString("msg", aMessage);
        intent.putExtras(b);
        startActivity(intent);
    }
    
    /**
     * Counts whole-day steps from startDate until the copy is no longer before endDate, so any
     * partial day counts as a full one. For example, an end 47 hours after the start gives 2. An
     * end at or before the start gives 0. The clone keeps the caller's startDate unchanged.
     */
    public long daysBetween(Calendar startDate, Calendar endDate) {  
        Calendar date = (Calendar) startDate.clone();
        long daysBetween = 0; 
        while (date.before(endDate)) { 
            date.add(Calendar.DAY_OF_MONTH, 1); 
            daysBetween++; 
        }
        return daysBetween; 
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// All three are milliseconds, the unit postDelayed expects, e.g. dayInMillis = 86,400,000.
    	// Each product still fits in an int, and time[i] * dayInMillis is computed as a long: 360
    	// days gives 31,104,000,000.
    	final long dayInMillis = 1000 * 60 * 60 * 24;
    	final long minuteInMillis = 1000 * 60;
    	final long tenHours = 1000 * 60 * 60 * 10;
    	// This runs before the new extras are read, so the _weeklyMinute check inside still sees
    	// the previous command's value. That is how a tournament reminder posted earlier gets
    	// cancelled even if this command passes zero.
    	removeAllHandlerCallback();
    	Bundle b = intent.getExtras();
    	// The extras must carry a Bundle; "language" and "weeklyminute" default to 0 when absent.
    	_langTag = b.getInt("language");
    	_weeklyMinute = b.getLong("weeklyminute");
    	handler1 = new Handler();
    	// new Handler() binds to the calling thread's Looper, here the main thread, so all pop-up
    	// checks run on the main thread.
    	handler1.postDelayed(mTasks1, time[0] * dayInMillis);
    	handler2 = new Handler();
    	handler2.postDelayed(mTasks2, time[1] * dayInMillis);
    	handler3 = new Handler();
    	handler3.postDelayed(mTasks3, time[2] * dayInMillis);
    	handler4 = new Handler();
    	handler4.postDelayed(mTasks4, time[3] * dayInMillis);
    	handler5 = new Handler();
    	handler5.postDelayed(mTasks5, time[4] * dayInMillis);
    	handler6 = new Handler();
    	handler6.postDelayed(mTasks6, time[5] * dayInMillis);
    	handler7 = new Handler();
    	handler7.postDelayed(mTasks7, time[6] * dayInMillis);
    	handler8 = new Handler();
    	handler8.postDelayed(mTasks8, time[7] * dayInMillis);
    	handler9 = new Handler();
    	handler9.postDelayed(mTasks9, time[8] * dayInMillis);
    	handler10 = new Handler();
    	handler10.postDelayed(mTasks10, time[9] * dayInMillis);
    	handler11 = new Handler();
    	handler11.postDelayed(mTasks11, time[10] * dayInMillis);
    	handler12 = new Handler();
    	handler12.postDelayed(mTasks12, time[11] * dayInMillis);
    	handler13 = new Handler();
    	handler13.postDelayed(mTasks13, time[12] * dayInMillis);
    	handler14 = new Handler();
    	handler14.postDelayed(mTasks14, time[13] * dayInMillis);
    	handler15 = new Handler();
    	handler15.postDelayed(mTasks15, time[14] * dayInMillis);
    	handler16 = new Handler();
    	handler16.postDelayed(mTasks16, time[15] * dayInMillis);
    	handler17 = new Handler();
    	handler17.postDelayed(mTasks17, time[16] * dayInMillis);
    	// With a non-zero minute count the delay is minutes plus ten hours. For example, 30 gives
    	// 30 * 60,000 + 36,000,000 = 37,800,000 ms, which is 10.5 hours.
    	if(_weeklyMinute != 0) {
    		handlerWeeklyCountDown = new Handler();
    		handlerWeeklyCountDown.postDelayed(mTasksWeeklyCountDown, _weeklyMinute * minuteInMillis + tenHours);
    	}
        // If the process is killed, the system restarts the service and redelivers the last
        // intent. onStartCommand then reposts every task with its full delay, counted from the
        // restart.
        return Service.START_REDELIVER_INTENT;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate status");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind status");
	    return null;
	}
	
	/**
	 * Each handler is null until the first onStartCommand, hence the checks; removal is keyed on
	 * the same Runnable instances that were posted.
	 */
	private void removeAllHandlerCallback() {
		if(handler1 != null) {
			handler1.removeCallbacks(mTasks1);
		}
		
		if(handler2 != null) {
			handler2.removeCallbacks(mTasks2);
		}
		
		if(handler3 != null) {
			handler3.removeCallbacks(mTasks3);
		}
		
		if(handler4 != null) {
			handler4.removeCallbacks(mTasks4);
		}
		
		if(handler5 != null) {
			handler5.removeCallbacks(mTasks5);
		}
		
		if(handler6 != null) {
			handler6.removeCallbacks(mTasks6);
		}
		
		if(handler7 != null) {
			handler7.removeCallbacks(mTasks7);
		}
		
		if(handler8 != null) {
			handler8.removeCallbacks(mTasks8);
		}
		
		if(handler9 != null) {
			handler9.removeCallbacks(mTasks9);
		}
		
		if(handler10 != null) {
			handler10.removeCallbacks(mTasks10);
		}
		
		if(handler11 != null) {
			handler11.removeCallbacks(mTasks11);
		}
		
		if(handler12 != null) {
			handler12.removeCallbacks(mTasks12);
		}
		
		if(handler13 != null) {
			handler13.removeCallbacks(mTasks13);
		}
		
		if(handler14 != null) {
			handler14.removeCallbacks(mTasks14);
		}
		
		if(handler15 != null) {
			handler15.removeCallbacks(mTasks15);
		}
		
		if(handler16 != null) {
			handler16.removeCallbacks(mTasks16);
		}
		
		if(handler17 != null) {
			handler17.removeCallbacks(mTasks17);
		}
		
		// After a command with zero minutes no tournament task is pending, so skipping removal
		// then loses nothing.
		if(_weeklyMinute != 0) {
			if(handlerWeeklyCountDown != null) {
				handlerWeeklyCountDown.removeCallbacks(mTasksWeeklyCountDown);
			}
		}
	}

	@Override
	public boolean stopService(Intent name) {
		// The pending Runnables are removed before the request is passed on, so none can fire a
		// pop-up afterwards.
		removeAllHandlerCallback();
		return super.stopService(name);
	}

	@Override
	public void onRebind(Intent intent) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Posted Runnables would otherwise stay queued on the main Looper and could start pop-ups
		// after the service is gone.
		removeAllHandlerCallback();
	}
}
