package com.evvito.chatbot.BotApi;

import android.widget.Toast;

import com.evvito.chatbot.KakaoTalkListener;

import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.annotations.JSFunction;

public class BasicApi extends ImporterTopLevel{

	/**
	 * Exposed to scripts as a global print function that shows a long toast.
	 */
	@JSFunction public void print(final String msg){
		KakaoTalkListener.UiThread(new Runnable(){
				public void run(){
					Toast.makeText(KakaoTalkListener.ctx, msg, Toast.LENGTH_LONG).show();
				}
			});
	}
}
