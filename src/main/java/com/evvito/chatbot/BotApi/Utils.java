package com.evvito.chatbot.BotApi;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

/**
 * Script-facing "Utils" object of IceBlock.js bots.
 */
public class Utils extends ScriptableObject {

	@Override public String getClassName() {
		return "Utils";
	}
	@JSStaticFunction public static String getWebText(String url) throws IOException {
		// Returns the parsed page's HTML, not just its visible text. Network failures reach the
		// script as IOException.
		return Jsoup.connect(url).get().html();
	}
	/**
	 * 500 zero-width spaces: the messenger folds what follows them behind 전체보기.
	 */
	@JSStaticFunction public static String compress(){
		// A new char[500] holds 500 '\0' characters, and each one becomes U+200B.
		return new String(new char[500]).replace('\0', '\u200b');
	}
}
