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
	@JSStaticFunction public static boolean reload(String roomName){
		return Api.reload(roomName);
	}
	@JSStaticFunction public static void on(String roomName){
		Api.on(roomName);
	}
	@JSStaticFunction public static void off(String roomName){
		Api.off(roomName);
	}
	/**
	 * Maps the stored numeric language version to a display name, e.g. 170 gives index 7,
	 * "Javascript 1.7".
	 */
	@JSStaticFunction public static String getJsVersion(){
		String[] jsVers1 = new String[]{ "Javascript 1.0", "Javascript 1.1", "Javascript 1.2", "Javascript 1.3"
		, "Javascript 1.4", "Javascript 1.5", "Javascript 1.6", "Javascript 1.7", "Javascript 1.8", "ECMA Script 6"};
		int[] jsVers2 = new int[]{ 100, 110, 120, 130, 140, 150, 160, 170, 180, 200};
		// Without a saved jsVers the app's default, 200 (ECMA Script 6), applies.
		int ver = com.evvito.chatbot.Bot.getJsVersion();
		for(int i=0; i<jsVers2.length; i++) if(jsVers2[i] == ver){
			ver = i;
			break;
		}
		// An unlisted number is left unchanged and is then used as the index, which can fall
		// outside the array.
		return jsVers1[ver];
	}
	@JSStaticFunction public static boolean send(String room, String msg, String room2){
		return KakaoTalkListener.KakaoTalk.reply(room, msg, room2);
	}
	@JSStaticFunction public static Context getContext(){
		return KakaoTalkListener.ctx;
	}
	@JSStaticFunction public static String getVersion(){
		return "3.10";
	}
	/**
	 * Runs func on the main looper with a fresh Rhino context, because Rhino contexts are per
	 * thread. The room's scope serves as both scope and this.
	 */
	@JSStaticFunction public static void runOnUiThread(final String roomName, final Function func){
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable(){
				public void run(){
					org.mozilla.javascript.Context ctx = org.mozilla.javascript.Context.enter();
					try {
						// Level -1 makes Rhino interpret instead of generate bytecode.
						ctx.setOptimizationLevel(-1);
						String jsVers = com.evvito.chatbot.Bot.readData("jsVers");
						// Falls back to 200 when no version is stored, matching ECMA Script 6 in
						// getJsVersion.
						if(jsVers == null) jsVers = "200";
						ctx.setLanguageVersion(Integer.valueOf(jsVers));
						ctx.setWrapFactory(new PrimitiveWrapFactory());
						func.call(ctx, KakaoTalkListener.data.get(roomName), KakaoTalkListener.data.get(roomName), new Object[]{});
					} finally {
						org.mozilla.javascript.Context.exit();
					}
				}
			}, 0);
	}
	private static final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
}
