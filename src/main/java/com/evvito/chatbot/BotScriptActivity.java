/*
 * An activity that passes its lifecycle events to the scripts of the bot named by the "name"
 * intent extra, using KakaoTalkListener.callScriptsMethod. onCreate passes the saved state and the
 * activity, and the other hooks pass only the activity.
 */
package com.evvito.chatbot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BotScriptActivity extends AppCompatActivity {

    private String name = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String botName = getIntent().getStringExtra("name");
        if (botName != null)
            KakaoTalkListener.callScriptsMethod("onCreate", new Object[]{savedInstanceState, this}, botName);
        // Each later hook is skipped while name is null, so an activity opened without the extra
        // runs no script code.
        name = botName;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (name != null)
            KakaoTalkListener.callScriptsMethod("onPause", new Object[]{this}, name);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (name != null)
            KakaoTalkListener.callScriptsMethod("onResume", new Object[]{this}, name);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (name != null)
            KakaoTalkListener.callScriptsMethod("onStop", new Object[]{this}, name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (name != null)
            KakaoTalkListener.callScriptsMethod("onDestroy", new Object[]{this}, name);
    }
}
