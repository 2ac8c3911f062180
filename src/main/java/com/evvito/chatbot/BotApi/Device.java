/*
 * Exposes device and battery readings to scripts under the name Device. Model, brand and Android
 * version come straight from android.os.Build. Every battery function gets the sticky
 * ACTION_BATTERY_CHANGED intent from getBatteryIntent and reads one extra from it, with -1 as the
 * default when the extra is missing.
 */
package com.evvito.chatbot.BotApi;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Device extends ScriptableObject {

	@Override public String getClassName() {
		return "Device";
	}
	@JSStaticFunction public static String getModelName(){
		return Build.MODEL;
	}
	@JSStaticFunction public static String getPhoneModel(){
		return Build.MODEL;
	}
	@JSStaticFunction public static String getPhoneBrand(){
		return Build.BRAND;
	}
	@JSStaticFunction public static String getAndroidVersion(){
		return Build.VERSION.RELEASE;
	}
	@JSStaticFunction public static int getApiLevel(){
		return Build.VERSION.SDK_INT;
	}
	@JSStaticFunction public static String getAndroidVersionName(){
		return Build.VERSION.RELEASE;
	}
	@JSStaticFunction public static int getAndroidVersionCode(){
		return Build.VERSION.SDK_INT;
	}
	@JSStaticFunction public static int getBatteryLevel(){
		try{
			Intent intent = getBatteryIntent();
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            // The battery percentage is level divided by scale, rounded. For example, level 57
            // with scale 100 gives 57, and level 3 with scale 4 gives 75. A null intent lands in
            // the catch and yields -1.
            return (int) Math.round((double) level / (double) scale * 100);
		}catch(Exception e){
			return -1;
		}
	}
	@JSStaticFunction public static double getBatteryTemp(){
		try{
			Intent intent = getBatteryIntent();
            // Temperature is reported in tenths of a degree Celsius, so 315 becomes 31.5. A
            // missing extra gives -1/10, which is -0.1.
            return intent.getIntExtra("temperature", -1) / (double) 10;
		}catch(Exception e){
			return -1;
		}
	}
	@JSStaticFunction public static int getBatteryHealth(){
		// Unlike level and temperature, health, status and voltage have no try, so a null intent
		// throws NullPointerException to the script.
		Intent intent = getBatteryIntent();
        return intent.getIntExtra("health", -1);
	}
	@JSStaticFunction public static int getBatteryStatus(){
		Intent intent = getBatteryIntent();
        return intent.getIntExtra("status", -1);
	}
	@JSStaticFunction public static int getBatteryVoltage(){
		Intent intent = getBatteryIntent();
		return intent.getIntExtra("voltage", -1);
	}
	@JSStaticFunction public static boolean isCharging(){
		Intent intent = getBatteryIntent();
        int status = intent.getIntExtra("status", -1);
        // A full battery also counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}
	@JSStaticFunction public static Intent getBatteryIntent(){
		// Registering a null receiver registers nothing and returns the last sticky battery
		// broadcast.
		return com.evvito.chatbot.Bot.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	@JSStaticFunction public static Build getBuild(){
		return new Build();
	}
}
