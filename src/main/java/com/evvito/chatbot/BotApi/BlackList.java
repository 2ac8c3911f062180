/*
 * Exposes the app's blacklist to scripts under the name BlackList. Each function forwards to the
 * static method of the same name on com.evvito.chatbot.BlackList, so every script shares that one
 * list.
 */
package com.evvito.chatbot.BotApi;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class BlackList extends ScriptableObject {

	@Override public String getClassName() {
		return "BlackList";
	}
	@JSStaticFunction public static void add(String str){
		com.evvito.chatbot.BlackList.add(str);
	}
	@JSStaticFunction public static void remove(String str){
		com.evvito.chatbot.BlackList.remove(str);
	}
	@JSStaticFunction public static boolean isBanned(String str){
		return com.evvito.chatbot.BlackList.isBanned(str);
	}
	@JSStaticFunction public static void clear(){
		com.evvito.chatbot.BlackList.clear();
	}
	@JSStaticFunction public static String[] getList(){
		return com.evvito.chatbot.BlackList.getList();
	}
}
