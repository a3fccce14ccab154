/*
 * Caches the battery charge fraction and charging state in static fields, which a broadcast
 * receiver updates on each battery-changed broadcast. Regist starts these updates and UnRegist
 * stops them. Until the first broadcast arrives, the getters return 1.0 and 0.
 */
package com.valvirio.android_googleplay.dq8j.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryAPIAndroid
{
	static float s_BatteryLevel = 1.0f;

	public static float GetBatteryLevel() {
		return s_BatteryLevel;
	}

	static int s_BatteryStatus = 0;

	public static int GetBatteryStatus() {
		return s_BatteryStatus;
	}

	static BroadcastReceiver s_BatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action.equals( Intent.ACTION_BATTERY_CHANGED ) ) {
				int level 	= intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
				int scale 	= intent.getIntExtra( BatteryManager.EXTRA_SCALE, 0 );

				// A zero scale keeps the previous level; otherwise, for example, level 45 of scale
				// 100 gives 0.45.
				if ( 0 != scale ) {
					s_BatteryLevel = (float)level / scale;
				}

				int status 	= intent.getIntExtra( BatteryManager.EXTRA_STATUS, 0 );
				// Maps to 1 for charging; to 0 for discharging, full or not charging; and to -1
				// for anything else, including a missing extra read as 0.
				switch( status ) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
						s_BatteryStatus = 1;
						break;

					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_FULL:
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						s_BatteryStatus = 0;
						break;

					default:
						s_BatteryStatus = -1;
						break;
				}
			}
		}
	};

	public static void Regist( Activity activity ) {
		IntentFilter filter = new IntentFilter();
		filter.addAction( Intent.ACTION_BATTERY_CHANGED );
		activity.registerReceiver( s_BatteryReceiver, filter );
	}

	public static void UnRegist( Activity activity ) {
		activity.unregisterReceiver( s_BatteryReceiver );
	}

}
