/*
 * Runs as the notification listener. Each chat notification from an enabled messenger package is
 * parsed into sender, message and room. Its reply action is wrapped in a Replier and stored with
 * SessionManager, and the chat is logged. Unless the sender is blacklisted, each bot folder
 * switched on for that package gets its own task on the shared pool, and the all-chat reply runs
 * as one more task. answer picks the path by the bot's saved type: the simple keyword bot, a Lua
 * bot, or a Rhino scope loaded earlier by load. Scopes, Lua globals, logs and variables sit in
 * static maps, so they last as long as the process and every call shares them.
 */
package com.evvito.chatbot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvito.chatbot.BotApi.Api;
import com.evvito.chatbot.BotApi.BasicApi;
import com.evvito.chatbot.BotApi.Bridge;
import com.evvito.chatbot.BotApi.Device;
import com.evvito.chatbot.BotApi.Time;
import com.evvito.library.PrimitiveWrapFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.RequireBuilder;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider;

/**
 * Reads the messenger's chat notifications and hands each chat to the bots that are on; also
 * loads and calls the script bots.
 */
public class KakaoTalkListener extends NotificationListenerService {

    /**
     * Set in onCreate; Replier sends its intents and showWindow gets the window service through
     * it.
     */
    public static Context ctx;
    /**
     * Each bot's answer runs as its own task here, so answers for one chat, and for different
     * chats, can overlap.
     */
    public static ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Bot name to the Rhino scope of that bot's last successful load; callScriptsMethod looks up
     * functions here.
     */
    public static HashMap<String, ScriptableObject> data = new HashMap<>();
    public static HashMap<String, HashMap<String, String>> LocalData = new HashMap<>();
    public static HashMap<String, String> GlobalData = new HashMap<>();
    /**
     * Per-bot log lines keyed by bot name; addLog guards both this map and globalLog with the lock
     * on this map.
     */
    public static HashMap<String, ArrayList<String>> log = new HashMap<>();
    public static ArrayList<String> globalLog = new ArrayList<>();

    private static final String DEFAULT_PACKAGE = "com.kakao.talk";
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday picks the first character; dayInfo is matched
     * against these characters.
     */
    private static final String DAYS = "일월화수목금토";
    // The last message of each room, for 도배 방지.
    private static final HashMap<String, String> lastChats = new HashMap<>();
    private static final Random random = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        Bot.initSettings(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system restarts the sticky service, and there is nothing to
        // act on.
        if (intent == null) return START_STICKY;
        String foreground = intent.getStringExtra("foreground");
        // Goes to the foreground only when botOn4 is on and useForeground isn't switched off; any
        // other foreground value, or start with those settings off, drops the foreground state.
        if ("start".equals(foreground) && Bot.loadSettings("botOn4") && Bot.loadSettings("useForeground", true)) {
            Notification.Builder builder = Utils.createNotifation(this, "chat_bot_foreground", "Chat Bot Service");
            builder.setSmallIcon(R.mipmap.icon);
            builder.setContentTitle("채팅 자동응답 봇");
            builder.setContentText("채팅 자동응답 봇이 작동 중입니다.");
            builder.setOngoing(true);
            startForeground(1, builder.build());
        } else if (foreground != null) {
            stopForeground(true);
        }
        // The extras are checked independently, so one intent can change the foreground state,
        // clear data and run a debug chat.
        if (intent.getBooleanExtra("clearData", false)) {
            LocalData.clear();
            GlobalData.clear();
            Bot.toast("봇이 만든 변수들이 초기화되었습니다.");
        }
        if (intent.getBooleanExtra("debug_room_request", false)) {
            // The debug room runs the simple bot whether it is on or not.
            for (String reply : simpleReplies(intent.getStringExtra("bot_name"), intent.getStringExtra("room"), intent.getStringExtra("msg"),
                    intent.getStringExtra("sender"), intent.getBooleanExtra("is_group_chat", false), intent.getStringExtra("msg_pre"))) {
                // Each reply goes to both debug room screens.
                DebugRoom.reply(reply);
                DebugRoomLegacy.reply(reply);
            }
        }
        return START_STICKY;
    }

    /**
     * A chat notification: title is the sender, text the message, sub text the room of a group
     * chat (none in a one-to-one chat, where the room is the sender).
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        final String pack = sbn.getPackageName();
        // Everything is ignored while botOn4 is off or the package isn't in the app-wide list;
        // with no list saved, only DEFAULT_PACKAGE counts.
        if (!Bot.loadSettings("botOn4") || !hasPackage(Bot.readData("kakaoTalkPack"), pack)) return;
        Bundle extras = sbn.getNotification().extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        // A notification without a title or text carries no chat to answer.
        if (title == null || text == null) return;
        final String sender = title.toString(), msg = text.toString();
        final boolean isGroupChat = subText != null;
        // A one-to-one room is keyed by the sender's name, so the same name always maps to the
        // same room key.
        final String room = isGroupChat ? subText.toString() : sender;
        final Replier replier = Replier.of(sbn.getNotification(), pack, room);
        // Without a reply action no bot could answer, so the chat isn't logged or stored as a
        // session either.
        if (replier == null) return;
        // Storing the session lets scripts reply to this room later through the stored session,
        // without waiting for a new chat.
        SessionManager.addSession(pack, room, replier);
        addLog(null, "[" + room + "] " + sender + " : " + msg);
        // Blacklisted chats still reach the log and the session store, but no bot sees them and
        // lastChats keeps the earlier message.
        if (BlackList.isBanned(sender)) return;
        final String preMsg;
        synchronized (lastChats) {
            // put records this message and returns the room's previous one, null for the first
            // chat, and every bot handling this chat compares against that same value. For
            // example, two chats 'hi' then 'hi' in one room give preMsg 'hi' for the second.
            preMsg = lastChats.put(room, msg);
        }
        // Each folder under BotData is one bot; plain files there are skipped by isDirectory.
        File[] bots = new File(Bot.root() + "/BotData/").listFiles();
        if (bots != null) for (File bot : bots) {
            final String name = bot.getName();
            // A bot needs its own botOn and its own package list, which defaults to
            // DEFAULT_PACKAGE like the app-wide one.
            if (bot.isDirectory() && Bot.loadSettings(name, "botOn") && hasPackage(Bot.readData(name, "kakaoTalkPack"), pack)) {
                run(new Runnable() {
                    public void run() {
                        // forBot copies the shared reply action with the bot's name, so this bot's
                        // replies are logged under it.
                        answer(name, room, msg, sender, isGroupChat, pack, replier.forBot(name), preMsg);
                    }
                });
            }
        }
        // The all-chat reply is scheduled even when no bot folder matched.
        run(new Runnable() {
            public void run() {
                allChat(room, msg, sender, isGroupChat, pack, replier, preMsg);
            }
        });
    }

    private static void answer(String name, String room, String msg, String sender, boolean isGroupChat, String pack, final Replier replier, String preMsg) {
        addLog(name, "[" + room + "] " + sender + " : " + msg);
        // Type 0 is the simple keyword bot and 3 is Lua; other positive types call the JavaScript
        // function response, and -1 from a missing type file does nothing.
        int type = Bot.getBotType(name);
        if (type == 0) {
            for (String reply : simpleReplies(name, room, msg, sender, isGroupChat, preMsg)) replier.reply(reply);
        } else if (type == 3) {
            LuaBot.callScriptMethodDebug(room, msg, sender, isGroupChat, name, new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue text) {
                    replier.reply(text.tojstring());
                    return text;
                }
            });
        } else if (type > 0 && !(type == 6 && msg.equals(preMsg) && Bot.loadSettings(name, "preventCover", true))) {
            // The arguments of response are room, msg, sender, isGroupChat, the replier, a null
            // slot, then the package.
            callScriptsMethod("response", new Object[]{room, msg, sender, isGroupChat, replier, null, pack}, name);
        }
    }

    /**
     * The answers of a simple bot: the first record of botData.txt that matches answers, with the
     * chance its rate gives. A record is trigger::::replies::::roomCheck::::room::::matchMode::::
     * roomKind::::flag:::sender::::rate::::0, as SimpleActivity writes it.
     */
    static ArrayList<String> simpleReplies(String name, String room, String msg, String sender, boolean isGroupChat, String preMsg) {
        ArrayList<String> replies = new ArrayList<>();
        String records = Bot.readFile(Bot.root() + "/BotData/" + name + "/botData.txt");
        String rooms = Bot.readData(name, "roomList");
        // Nothing is answered without botData.txt, when the message repeats the room's last one
        // with preventCover on, or when a non-empty roomList doesn't name this room.
        if (records == null || (msg.equals(preMsg) && Bot.loadSettings(name, "preventCover", true))
                || (rooms != null && !rooms.trim().equals("") && !Arrays.asList(rooms.split("\n")).contains(room))) return replies;
        for (String record : records.split("\n")) {
            String[] field = record.split("::::");
            // Records with fewer than nine fields are skipped rather than treated as errors.
            if (field.length < 9) continue;
            int mode = Integer.parseInt(field[4]);
            // Match mode 0 is exact, 1 is contains, and any other value is starts-with.
            boolean matched = mode == 0 ? msg.equals(field[0]) : mode == 1 ? msg.contains(field[0]) : msg.startsWith(field[0]);
            // Field 2 set to true limits the record to the room in field 3, and field 6 of the
            // form true:::name limits it to that sender; substring(7) drops the seven characters
            // of true:::.
            if (!matched || (field[2].equals("true") && !field[3].equals(room)) || !roomKind(Integer.parseInt(field[5]), isGroupChat)
                    || (field[6].startsWith("true:::") && !field[6].substring(7).equals(sender))) continue;
            // The first record that passes every condition ends the search even when the chance
            // roll fails, so no later record answers instead; rate 30 answers about three chats in
            // ten.
            if (chance(Integer.parseInt(field[7]))) addReplies(replies, field[1], room, msg, sender);
            break;
        }
        return replies;
    }

    /**
     * AllChatActivity's reply to every chat: allChat is reply::::roomKind::::0::::0::::0.
     */
    private static void allChat(String room, String msg, String sender, boolean isGroupChat, String pack, Replier replier, String preMsg) {
        // allChatOn must read exactly true, with no surrounding whitespace, unlike the trimmed
        // check in loadSettings.
        if (!"true".equals(Bot.readData("allChatOn"))) return;
        String record = Bot.readData("allChat"), prob = Bot.readData("prob2");
        // Repeats are always skipped here, with no preventCover switch; with no allChatPack saved,
        // only DEFAULT_PACKAGE counts.
        if (record == null || !hasPackage(Bot.readData("allChatPack"), pack) || msg.equals(preMsg)) return;
        String[] field = record.split("::::");
        Calendar now = Calendar.getInstance();
        String days = Bot.readData("dayInfo"), times = Bot.readData("checkTimeData");
        // A missing prob2 means 100, and chance also treats 0 as 100.
        if (!roomKind(Integer.parseInt(field[1]), isGroupChat) || !chance(prob == null ? 100 : Integer.parseInt(prob))) return;
        // With dayCheck on, today's character from DAYS must appear in dayInfo, and a missing
        // dayInfo blocks every day.
        if ("true".equals(Bot.readData("dayCheck")) && (days == null || !days.contains("" + DAYS.charAt(now.get(Calendar.DAY_OF_WEEK) - 1)))) return;
        if ("true".equals(Bot.readData("timeCheck")) && times != null) {
            // checkTimeData holds startHour::startMinute::endHour::endMinute; both ends are
            // inclusive and compared as minutes since midnight, so 9::0::18::30 allows 540 through
            // 1110.
            String[] t = times.split("::");
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            if (minute < Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]) || minute > Integer.parseInt(t[2]) * 60 + Integer.parseInt(t[3])) return;
        }
        ArrayList<String> replies = new ArrayList<>();
        addReplies(replies, field[0], room, msg, sender);
        // This Replier carries no bot name, so these replies are logged in globalLog.
        for (String reply : replies) replier.reply(reply);
    }

    /**
     * Room kind 0 answers every chat, 1 one-to-one chats only, 2 group chats only.
     */
    private static boolean roomKind(int kind, boolean isGroupChat) {
        return kind == 0 || (kind == 1 && !isGroupChat) || (kind == 2 && isGroupChat);
    }

    private static boolean chance(int rate) {
        // nextInt(100) gives 0 to 99, so rate 30 passes on 30 of the 100 values; 0 counts as 100,
        // and 100 or more always passes.
        return random.nextInt(100) < (rate == 0 ? 100 : rate);
    }

    private static boolean hasPackage(String packages, String pack) {
        // The saved list holds one package name per line.
        return packages == null ? DEFAULT_PACKAGE.equals(pack) : Arrays.asList(packages.split("\n")).contains(pack);
    }

    /**
     * Each ":::" part is its own message; a stored "\n" is a line break.
     */
    private static void addReplies(ArrayList<String> replies, String text, String room, String msg, String sender) {
        // Splitting on ::: comes first, then the stored two-character backslash-n becomes a real
        // newline before tags runs, so a stored a\nb:::c sends two lines, a and b, then c.
        for (String part : text.split(":::")) replies.add(tags(part.replace("\\n", "\n"), room, msg, sender));
    }

    private static String tags(String text, String room, String msg, String sender) {
        StringBuilder result = new StringBuilder();
        boolean window = false;
        // Works through [[...]] tags left to right; after each tag the text is cut past it, so
        // indexOf finds the next tag in what remains.
        for (int start = text.indexOf("[["); start != -1; start = text.indexOf("[[")) {
            // end serves as the tag's length: the tag is the end characters after [[, and the cut
            // at start + 4 + end also skips two closing characters. For 'hi [[방]]!', start is 3,
            // end is 1 and the remaining text is '!'. When end is -1 the rest stays unexpanded.
            int end = Utils.getEnd(text.substring(start + 2));
            if (end == -1) break;
            String tag = text.substring(start + 2, start + 2 + end), value;
            switch (tag) {
                case "내용": value = msg; break;
                case "보낸사람": value = sender; break;
                case "방": value = room; break;
                case "시간": value = new SimpleDateFormat("HH:mm", Locale.KOREA).format(new Date()); break;
                case "전체보기": value = com.evvito.chatbot.BotApi.Utils.compress(); break;
                // The tag itself disappears from the reply; the window shows the reply text once
                // every tag is filled.
                case "알림창": value = ""; window = true; break;
                // An unknown tag is put back unchanged, and scanning goes on after it.
                default: value = "[[" + tag + "]]";
            }
            result.append(text, 0, start).append(value);
            text = text.substring(start + 4 + end);
        }
        result.append(text);
        if (window) showWindow(result.toString());
        return result.toString();
    }

    /**
     * [[알림창]]: the reply also shows in a window over other apps until it is tapped.
     */
    private static void showWindow(final String text) {
        // Views may only be added on the main thread, while tags runs on a pool thread.
        UiThread(new Runnable() {
            public void run() {
                try {
                    final WindowManager manager = (WindowManager) ctx.getSystemService(WINDOW_SERVICE);
                    final TextView view = new TextView(ctx);
                    view.setText(text);
                    view.setTextSize(17);
                    view.setTextColor(Color.BLACK);
                    view.setBackgroundColor(Color.parseColor("#E8F5E9"));
                    view.setPadding(30, 30, 30, 30);
                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            manager.removeView(view);
                        }
                    });
                    // The window spans the screen width at the top and is not focusable, so the
                    // app underneath keeps key input; if adding it fails, for example without
                    // overlay permission, the catch reports the error.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP;
                    manager.addView(view, params);
                } catch (Exception e) {
                    Bot.toast("알림창 띄우기 실패\n" + e.toString());
                }
            }
        });
    }

    static void addLog(String name, String text) {
        String line = new SimpleDateFormat("[HH:mm:ss] ", Locale.KOREA).format(new Date()) + text;
        synchronized (log) {
            // A null name means globalLog; a bot's list is created with its first line.
            ArrayList<String> list = name == null ? globalLog : log.get(name);
            if (list == null) log.put(name, list = new ArrayList<>());
            list.add(line);
        }
    }

    public static void UiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs the task on pool; after Settings has shut the pool down, a fresh one takes the work.
     */
    static synchronized void run(Runnable task) {
        // synchronized so two callers that both find the pool shut down don't each create a new
        // one.
        if (pool.isShutdown()) pool = Executors.newCachedThreadPool();
        pool.execute(task);
    }

    public static String loadScript(Context context, String source, String name) {
        return loadScript(context, source, name, 1);
    }

    /**
     * Runs the source in a new scope that replaces the bot's old one when it ran without error.
     * Null on success, else the error text. Type 6 (IceBlock.js) also gets Time and Utils.
     */
    public static String loadScript(Context context, String source, String name, int type) {
        return load(source, name, type, Bot.getJsVersion());
    }

    /**
     * LacoScript's output declares its loop counters with let, so it always runs as ES6.
     */
    public static String loadLacoScript(Context context, String js, String name) {
        return load(js, name, 4, org.mozilla.javascript.Context.VERSION_ES6);
    }

    private static org.mozilla.javascript.Context enter(int version) {
        org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
        // Level -1 makes Rhino interpret scripts instead of generating Java classes, which
        // Android's runtime can't load.
        rhino.setOptimizationLevel(-1);
        rhino.setLanguageVersion(version);
        rhino.setWrapFactory(new PrimitiveWrapFactory());
        return rhino;
    }

    private static String load(String source, String name, int type, int version) {
        org.mozilla.javascript.Context rhino = enter(version);
        try {
            BasicApi scope = new BasicApi();
            // false leaves the standard objects unsealed, so scripts can change them.
            scope.initStandardObjects(rhino, false);
            scope.defineFunctionProperties(new String[]{"print"}, BasicApi.class, ScriptableObject.DONTENUM);
            Scriptable packages = (Scriptable) scope.get("Packages", scope);
            // Gives scripts the Java android package under the name android, hidden from
            // enumeration.
            scope.defineProperty("android", packages.get("android", packages), ScriptableObject.DONTENUM);
            ArrayList<Class<? extends ScriptableObject>> apis = new ArrayList<>(Arrays.asList(Api.class, com.evvito.chatbot.BotApi.Bot.class,
                    Bridge.class, Device.class, com.evvito.chatbot.BotApi.BlackList.class));
            // The File API is added unless libFile is switched off.
            if (Bot.loadSettings("libFile", true)) apis.add(com.evvito.chatbot.BotApi.File.class);
            if (type == 6) apis.addAll(Arrays.asList(Time.class, com.evvito.chatbot.BotApi.Utils.class));
            for (Class<? extends ScriptableObject> api : apis) ScriptableObject.defineClass(scope, api);
            // require(name) loads ChatBot/module/<name>, with or without .js, and gives module.exports.
            new RequireBuilder().setSandboxed(true).setModuleScriptProvider(new SoftCachingModuleScriptProvider(new UrlModuleSourceProvider(
                    Collections.singletonList(new File(Bot.root() + "/module/").toURI()), null))).createRequire(rhino, scope).install(scope);
            // The bot's old scope stays in data until this evaluation finishes without throwing,
            // so a failed reload leaves the previous scope answering.
            rhino.evaluateString(scope, source, name, 1, null);
            data.put(name, scope);
            return null;
        } catch (Throwable e) {
            return error(name, e);
        } finally {
            // Context.exit pairs with enter and runs on every path, so the thread is never left in
            // a Rhino context.
            org.mozilla.javascript.Context.exit();
        }
    }

    private static String error(String name, Throwable e) {
        // With showStackTrace on, the full stack trace replaces the one-line message, both in the
        // log and in the returned text.
        String text = Bot.loadSettings("showStackTrace") ? Log.getStackTraceString(e) : e.toString();
        addLog(name, "오류 : " + text);
        return text;
    }

    /**
     * Calls the bot's function with the arguments made JavaScript values; false when the bot has
     * no scope, the function is missing, or it threw.
     */
    public static boolean callScriptsMethod(String method, Object[] args, String name) {
        ScriptableObject scope = data.get(name);
        if (scope == null) return false;
        // Calls use the same language version as the load: ES6 for type 4 bots, the saved version
        // for others.
        org.mozilla.javascript.Context rhino = enter(Bot.getBotType(name) == 4 ? org.mozilla.javascript.Context.VERSION_ES6 : Bot.getJsVersion());
        try {
            Object function = scope.get(method, scope);
            if (!(function instanceof Function)) return false;
            Object[] jsArgs = new Object[args.length];
            // javaToJS converts against the bot's scope, so Java objects such as the Replier reach
            // the script as wrapped objects whose methods it can call.
            for (int i = 0; i < args.length; i++) jsArgs[i] = org.mozilla.javascript.Context.javaToJS(args[i], scope);
            ((Function) function).call(rhino, scope, scope, jsArgs);
            return true;
        } catch (Throwable e) {
            error(name, e);
            return false;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Answers through the chat notification's reply action.
     */
    public static class Replier {
        private final Notification.Action action, readAction;
        private final String packageName, room, bot;

        private Replier(Notification.Action action, Notification.Action readAction, String packageName, String room, String bot) {
            this.action = action;
            this.readAction = readAction;
            this.packageName = packageName;
            this.room = room;
            this.bot = bot;
        }

        /**
         * The action with a RemoteInput replies, one without marks the chat as read; null when the
         * notification has no reply action.
         */
        static Replier of(Notification notification, String packageName, String room) {
            ArrayList<Notification.Action> actions = new ArrayList<>();
            if (notification.actions != null) actions.addAll(Arrays.asList(notification.actions));
            // Wearable extender actions come after the notification's own, so among equal kinds an
            // action of the notification itself is found first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) actions.addAll(new Notification.WearableExtender(notification).getActions());
            Notification.Action reply = null, read = null;
            for (Notification.Action action : actions) {
                if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) {
                    // Only the first action of each kind is kept, one with inputs for replies and
                    // one without for reading.
                    if (reply == null) reply = action;
                } else if (read == null) read = action;
            }
            return reply == null ? null : new Replier(reply, read, packageName, room, null);
        }

        Replier forBot(String name) {
            return new Replier(action, readAction, packageName, room, name);
        }

        public boolean reply(String msg) {
            try {
                Intent intent = new Intent();
                Bundle results = new Bundle();
                // The same text goes into every RemoteInput of the action, whatever its key.
                for (RemoteInput input : action.getRemoteInputs()) results.putCharSequence(input.getResultKey(), msg);
                RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
                // Sending the action's PendingIntent with the results attached is how a
                // notification's inline reply is delivered to the messenger.
                action.actionIntent.send(ctx, 0, intent);
                // With no bot name set, the line goes to globalLog.
                addLog(bot, "[" + room + "] 답장 : " + msg);
                return true;
            } catch (PendingIntent.CanceledException e) {
                addLog(bot, "[" + room + "] 답장 실패 : " + e.toString());
                return false;
            }
        }

        public boolean reply(String room, String msg) {
            // Replies to any room through that room's stored session, looked up with this
            // Replier's package.
            return KakaoTalk.reply(room, msg, packageName);
        }

        public boolean markAsRead() {
            try {
                if (readAction == null) return false;
                readAction.actionIntent.send();
                return true;
            } catch (PendingIntent.CanceledException e) {
                return false;
            }
        }

        public boolean markAsRead(String room) {
            return KakaoTalk.read(room, packageName);
        }

        public boolean markAsRead(String room, String packageName) {
            return KakaoTalk.read(room, packageName);
        }
    }

    /**
     * Replies to and reads a room through its stored session; a null or "undefined" package is the
     * last package that sent a chat.
     */
    public static class KakaoTalk {
        public static boolean reply(String room, String msg, String packageName) {
            Replier session = SessionManager.getSession(pack(packageName), room);
            // false when no session is stored for that room and package.
            return session != null && session.reply(msg);
        }

        public static boolean read(String room, String packageName) {
            Replier session = SessionManager.getSession(pack(packageName), room);
            return session != null && session.markAsRead();
        }

        private static String pack(String packageName) {
            return packageName == null || packageName.equals("undefined") ? SessionManager.getLastReceivedPackage() : packageName;
        }
    }

    public static class LuaBot {
        /**
         * Lua globals per bot name, replaced on each successful load.
         */
        private static final HashMap<String, Globals> bots = new HashMap<>();

        /**
         * LuaJ's standard globals plus string.split, so ("a,b"):split(",") works.
         */
        public static String loadScript(Context context, String name, String source) {
            try {
                Globals globals = JsePlatform.standardGlobals();
                globals.get("string").set("split", new TwoArgFunction() {
                    @Override
                    public LuaValue call(LuaValue str, LuaValue separator) {
                        // Pattern.quote makes the separator literal, and -1 keeps empty parts, so
                        // ('a,,b'):split(',') gives the list a, empty string, b.
                        String[] parts = str.checkjstring().split(Pattern.quote(separator.checkjstring()), -1);
                        LuaValue[] values = new LuaValue[parts.length];
                        for (int i = 0; i < parts.length; i++) values[i] = LuaValue.valueOf(parts[i]);
                        return LuaValue.listOf(values);
                    }
                });
                // The chunk's top level runs once here, typically defining response; bots keeps
                // the globals only if that run doesn't throw.
                globals.load(source, name).call();
                bots.put(name, globals);
                return null;
            } catch (Exception e) {
                return error(name, e);
            }
        }

        public static boolean callScriptMethodDebug(String room, String msg, String sender, boolean isGroupChat, String name, LuaValue replier) {
            Globals globals = bots.get(name);
            // Nothing is called without a loaded bot or a response function.
            if (globals == null || !globals.get("response").isfunction()) return false;
            try {
                // The replier is a one-argument Lua function, passed after room, msg, sender and
                // isGroupChat, the same order as the JavaScript response.
                globals.get("response").invoke(new LuaValue[]{LuaValue.valueOf(room), LuaValue.valueOf(msg), LuaValue.valueOf(sender), LuaValue.valueOf(isGroupChat), replier});
                return true;
            } catch (Exception e) {
                error(name, e);
                return false;
            }
        }
    }
}
