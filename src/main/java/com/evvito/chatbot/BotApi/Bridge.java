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
	 * Bridge access defaults to allowed when the bot has no saved setting.
	 */
	@JSStaticFunction public static boolean isAllowed(String botName){
		return com.evvito.chatbot.Bot.loadSettings(botName, "bridgeAllowed", true);
	}
	/**
	 * Returns null when the bot disallows bridging or has no loaded scope.
	 */
	@JSStaticFunction public static ScriptableObject getScopeOf(String botName){
		if(!isAllowed(botName)) return null;
		return KakaoTalkListener.data.get(botName);
	}
	@JSStaticFunction public static boolean evaluateStringIn(String botName, String code){
		if(!isAllowed(botName)) return false;
		ScriptableObject scope = KakaoTalkListener.data.get(botName);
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
	@JSStaticFunction public static String getVariable(String botName, String name){
		// Per-bot string variables; the bot's map is created lazily on the first set.
		if(KakaoTalkListener.LocalData.get(botName) == null) return null;
		return KakaoTalkListener.LocalData.get(botName).get(name);
	}
	@JSStaticFunction public static void setVariable(String botName, String name, String value){
		if(KakaoTalkListener.LocalData.get(botName) == null){
			KakaoTalkListener.LocalData.put(botName, new HashMap<String, String>());
		}
		KakaoTalkListener.LocalData.get(botName).put(name, value);
	}
	/**
	 * Global variables are shared by all bots, unlike the per-bot map above.
	 */
	@JSStaticFunction public static String getGlobalVariable(String name){
		return KakaoTalkListener.GlobalData.get(name);
	}
	@JSStaticFunction public static void setGlobalVariable(String name, String value){
		KakaoTalkListener.GlobalData.put(name, value);
	}
}
