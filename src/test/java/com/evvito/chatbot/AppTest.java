package com.evvito.chatbot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app after the permission guide: storage and notification access granted, the listener
 * created as Android creates a granted one. Tests play the messenger by posting notifications
 * shaped like its chat notifications.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String KAKAO = "com.kakao.talk";
    /**
     * Actions of the fake messenger's reply and read intents. replies() keeps only REPLY
     * broadcasts.
     */
    static final String REPLY = "test.messenger.REPLY", READ = "test.messenger.READ";

    Application app;
    KakaoTalkListener listener;
    String sdcard;
    private int notificationId;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        grant(app);
        // These are static and outlive a test, so they are emptied before the listener is created.
        KakaoTalkListener.data.clear();
        KakaoTalkListener.log.clear();
        KakaoTalkListener.globalLog.clear();
        KakaoTalkListener.LocalData.clear();
        KakaoTalkListener.GlobalData.clear();
        SessionManager.clearSession();
        listener = Robolectric.buildService(KakaoTalkListener.class).create().get();
        sdcard = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    static void grant(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The listener counts as enabled once its flattened component is in this secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, KakaoTalkListener.class).flattenToString());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) {
        // A 20 second limit. The 20 ms sleep gives other threads time to progress between checks.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs whatever the threads posted, such as toasts, before the condition
            // is checked.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Every view of type c under root, in layout order. */
    static <T extends View> ArrayList<T> find(View root, Class<T> c) {
        ArrayList<T> found = new ArrayList<>();
        if (c.isInstance(root)) found.add(c.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), c));
        return found;
    }

    static String texts(View root) {
        StringBuilder s = new StringBuilder();
        for (TextView t : find(root, TextView.class)) s.append(t.getText()).append('\n');
        return s.toString();
    }

    /** A bot's folder with its type and source, as MainActivity's 추가 and the editors leave it. */
    void bot(String name, int type, String file, String source) {
        Bot.saveData(name, "type", String.valueOf(type));
        Bot.saveSettings(name, "botOn", true);
        if (file != null) Bot.saveFile(sdcard + "/ChatBot/BotData/" + name + "/" + file, source);
    }

    /** A chat notification as the messenger posts it: no room for a one-to-one chat. */
    StatusBarNotification chat(String pack, String sender, String msg, String room) {
        // The id also serves as the request code, so each notification gets its own PendingIntents
        // and their room extras are not shared.
        int id = ++notificationId;
        RemoteInput input = new RemoteInput.Builder("reply_message").build();
        Notification.Action reply = new Notification.Action.Builder(null, "답장",
                PendingIntent.getBroadcast(app, id, new Intent(REPLY).putExtra("room", room == null ? sender : room), PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(input).build();
        Notification.Action read = new Notification.Action.Builder(null, "읽음",
                PendingIntent.getBroadcast(app, id, new Intent(READ).putExtra("room", room == null ? sender : room), PendingIntent.FLAG_IMMUTABLE)).build();
        Notification.Builder builder = new Notification.Builder(app, "chat").setSmallIcon(R.mipmap.icon)
                .setContentTitle(sender).setContentText(msg).addAction(reply).addAction(read);
        // Group chats carry the room as subtext. For a one-to-one chat, the extras use the sender
        // as the room.
        if (room != null) builder.setSubText(room);
        return new StatusBarNotification(pack, pack, id, null, 0, 0, builder.build(), Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The texts sent through the reply actions so far. */
    ArrayList<String> replies() {
        ArrayList<String> sent = new ArrayList<>();
        // Pool threads send while this runs: read a copy of the list.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (intent == null || !REPLY.equals(intent.getAction())) continue;
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            // A reply without a result shows up as "null".
            if (results != null) sent.add(String.valueOf(results.getCharSequence("reply_message")));
        }
        return sent;
    }

    /** A replier that keeps what the script said. */
    public static class Recorder {
        public final List<String> said = new ArrayList<>();

        /**
         * Synchronized because scripts may reply from threads other than the test's.
         */
        public synchronized void reply(String msg) {
            said.add(msg);
        }
    }

    static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Runs the action, waits for the threads it started (not pool threads) and runs what they posted. */
    static <T> T afterThreads(Supplier<T> action) {
        // Only threads started by the action and named "Thread-", the default for new Thread, are
        // joined. Pool threads are skipped.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        T result = action.get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (before.contains(thread) || !thread.getName().startsWith("Thread-")) continue;
            try {
                // Each thread gets up to 60 seconds; one still running after that fails the test.
                thread.join(60000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            assertFalse(thread.isAlive());
        }
        idle();
        return result;
    }
}
