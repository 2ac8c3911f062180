/*
 * Exposes bot-level helpers to scripts under the name Bot. reload, on and off delegate to Api, and
 * send makes the same reply call as Api.replyRoom. getJsVersion turns the stored language version
 * code into a display name. runOnUiThread lets a script queue a function on the main looper, where
 * it runs in a fresh Rhino context against the named bot's scope from KakaoTalkListener.data.
 */
package com.evvito.chatbot.BotApi;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.evvito.chatbot.KakaoTalkListener;
import com.evvito.library.PrimitiveWrapFactory;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Bot extends ScriptableObject{

	@Override public String getClassName() {
		return "Bot";
	}
	@JSStaticFunction public static boolean reload(String botName){
		return Api.reload(botName);
	}
	@JSStaticFunction public static void on(String botName){
		Api.on(botName);
	}
	@JSStaticFunction public static void off(String botName){
		Api.off(botName);
	}
	@JSStaticFunction public static String getJsVersion(){
		String[] versionNames = new String[]{ "Javascript 1.0", "Javascript 1.1", "Javascript 1.2", "Javascript 1.3"
		, "Javascript 1.4", "Javascript 1.5", "Javascript 1.6", "Javascript 1.7", "Javascript 1.8", "ECMA Script 6"};
		int[] versionCodes = new int[]{ 100, 110, 120, 130, 140, 150, 160, 170, 180, 200};
		// Without a saved jsVers the app's default, 200 (ECMA Script 6), applies.
		int ver = com.evvito.chatbot.Bot.getJsVersion();
		// The loop turns a version code into its index. For example, 180 becomes index 8 and
		// returns "Javascript 1.8". A code missing from the table leaves ver unchanged, and
		// versionNames[ver] then throws ArrayIndexOutOfBoundsException.
		for(int i=0; i<versionCodes.length; i++) if(versionCodes[i] == ver){
			ver = i;
			break;
		}
		return versionNames[ver];
	}
	@JSStaticFunction public static boolean send(String room, String msg, String packageName){
		return KakaoTalkListener.KakaoTalk.reply(room, msg, packageName);
	}
	@JSStaticFunction public static Context getContext(){
		return KakaoTalkListener.ctx;
	}
	@JSStaticFunction public static String getVersion(){
		return "3.10";
	}
	/**
	 * Runs func on the main looper with a fresh Rhino context, because Rhino contexts are per
	 * thread. The bot's scope serves as both scope and this.
	 */
	@JSStaticFunction public static void runOnUiThread(final String botName, final Function func){
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable(){
				public void run(){
					org.mozilla.javascript.Context ctx = org.mozilla.javascript.Context.enter();
					try {
						// Level -1 makes Rhino interpret scripts instead of generating JVM
						// bytecode, which Android cannot load.
						ctx.setOptimizationLevel(-1);
						String jsVers = com.evvito.chatbot.Bot.readData("jsVers");
						if(jsVers == null) jsVers = "200";
						// A stored jsVers that is not a number throws NumberFormatException inside
						// the posted runnable, not in the script that called runOnUiThread.
						ctx.setLanguageVersion(Integer.valueOf(jsVers));
						ctx.setWrapFactory(new PrimitiveWrapFactory());
						// func is called with no arguments, and its return value is discarded.
						func.call(ctx, KakaoTalkListener.data.get(botName), KakaoTalkListener.data.get(botName), new Object[]{});
					} finally {
						org.mozilla.javascript.Context.exit();
					}
				}
			}, 0);
	}
	private static final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
}
