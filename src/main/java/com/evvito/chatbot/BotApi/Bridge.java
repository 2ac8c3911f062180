package com.evvito.chatbot.BotApi;

import com.evvito.chatbot.KakaoTalkListener;
import com.evvito.library.PrimitiveWrapFactory;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Bridge extends ScriptableObject{

	@Override public String getClassName() {
		return "Bridge";
	}
	/**
	 * Bridge access defaults to allowed when the room has no saved setting.
	 */
	@JSStaticFunction public static boolean isAllowed(String roomName){
		return com.evvito.chatbot.Bot.loadSettings(roomName, "bridgeAllowed", true);
	}
	/**
	 * Returns null when the room disallows bridging or has no loaded scope.
	 */
	@JSStaticFunction public static ScriptableObject getScopeOf(String roomName){
		if(!isAllowed(roomName)) return null;
		return KakaoTalkListener.data.get(roomName);
	}
	@JSStaticFunction public static boolean evaluateStringIn(String roomName, String code){
		if(!isAllowed(roomName)) return false;
		ScriptableObject scope = KakaoTalkListener.data.get(roomName);
		if(scope == null) return false;
		// Context.enter binds a context to the current thread and must be paired with exit, which
		// runs even when evaluateString throws.
		Context ctx = Context.enter();
		try {
			ctx.setOptimizationLevel(-1);
			ctx.setLanguageVersion(com.evvito.chatbot.Bot.getJsVersion());
			ctx.setWrapFactory(new PrimitiveWrapFactory());
			ctx.evaluateString(scope, code, "JavaScript", 1, null);
		} finally {
			Context.exit();
		}
		return true;
	}
	@JSStaticFunction public static String getVariable(String roomName, String name){
		// Per-room string variables; the room's map is created lazily on the first set.
		if(KakaoTalkListener.LocalData.get(roomName) == null) return null;
		return KakaoTalkListener.LocalData.get(roomName).get(name);
	}
	@JSStaticFunction public static void setVariable(String roomName, String name, String value){
		if(KakaoTalkListener.LocalData.get(roomName) == null){
			KakaoTalkListener.LocalData.put(roomName, new HashMap<String, String>());
		}
		KakaoTalkListener.LocalData.get(roomName).put(name, value);
	}
	/**
	 * Global variables are shared by all rooms, unlike the per-room map above.
	 */
	@JSStaticFunction public static String getGlobalVariable(String name){
		return KakaoTalkListener.GlobalData.get(name);
	}
	@JSStaticFunction public static void setGlobalVariable(String name, String value){
		KakaoTalkListener.GlobalData.put(name, value);
	}
}
