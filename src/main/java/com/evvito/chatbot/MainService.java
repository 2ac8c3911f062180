/*
 * Started service that shows the "toast" intent extra as a short toast when present, refuses
 * binding, and asks not to be restarted if killed.
 */
package com.evvito.chatbot;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

public class MainService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tt = intent.getStringExtra("toast");
        if(tt != null) Toast.makeText(this, tt, Toast.LENGTH_SHORT).show();
        return START_NOT_STICKY;
    }
}
