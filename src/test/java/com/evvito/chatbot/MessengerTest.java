/*
 * Posts messenger notifications to the listener and counts what comes back through the reply
 * action. `answers` posts one chat, waits for the answer pool with `drain` and returns how many
 * replies it added. Together they let each test switch one setting at a time and check whether a
 * bot answers. The tests cover simple-bot tags and record rules, JavaScript and Lua bots, the
 * gates that stop an answer, the all-chat reply and its day and time checks, and stored sessions
 * for `Api.replyRoom` and `Api.markAsRead`. They also cover the debug room, the logs and the
 * foreground service's start command. Before each test, the global `botOn4` switch is turned on.
 */
package com.evvito.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The messenger's chats reach the bots, and their answers go back through the reply action. */
public class MessengerTest extends AppTest {

    @Before
    public void switchOn() {
        // Tests that switch `botOn4` off rely on this starting value; with it false, no bot
        // answers.
        Bot.saveSettings("botOn4", true);
    }

    /** Waits for every answer task so far; the next chat gets a fresh pool, as after Settings' interrupt. */
    private static void drain() throws InterruptedException {
        ExecutorService pool = KakaoTalkListener.pool;
        // After `shutdown`, queued answer tasks still run but no new ones are accepted. The
        // assertion fails if they have not finished within 20 seconds.
        pool.shutdown();
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
    }

    private int answers(String pack, String sender, String msg, String room) throws InterruptedException {
        // The reply count is taken before and after, so replies from earlier chats in the same
        // test are not counted.
        int before = replies().size();
        listener.onNotificationPosted(chat(pack, sender, msg, room));
        drain();
        return replies().size() - before;
    }

    private void simpleBot(String name, String... records) {
        // Type 0 with `botData.txt` makes a simple bot whose records are stored one per line.
        bot(name, 0, "botData.txt", String.join("\n", records));
    }

    private static String record(String trigger, String replies, int mode, int kind, int rate) {
        // Builds a record with the room and sender restrictions off. For example, `record("관문",
        // "통과", 1, 0, 100)` gives
        // "관문::::통과::::false::::null::::1::::0::::false:::null::::100::::0". Mode 0 matches the
        // whole message, 1 matches a message containing the trigger and 2 matches one starting
        // with it. Kind 0 answers anywhere, 1 only in 1:1 chats and 2 only in group chats. Rate is
        // the answer chance in percent.
        return trigger + "::::" + replies + "::::false::::null::::" + mode + "::::" + kind + "::::false:::null::::" + rate + "::::0";
    }

    @Test
    public void simpleBotAnswersWithTagsSeparateMessagesAndLineBreaks() throws Exception {
        // Inside the reply, ":::" splits the answer into separate messages, and the escaped `\n`
        // becomes a line break. Tags are filled with the sender, message, room and current time.
        simpleBot("인사봇", record("안녕", "[[보낸사람]]님 [[내용]]\\n여기는 [[방]]:::지금 [[시간]]", 0, 0, 0));
        // The time is read before and after the answer, so the test passes if the minute changes
        // during the chat.
        String before = new SimpleDateFormat("HH:mm", Locale.KOREA).format(new Date());
        listener.onNotificationPosted(chat(KAKAO, "철수", "안녕", "우리방"));
        drain();
        String after = new SimpleDateFormat("HH:mm", Locale.KOREA).format(new Date());
        List<String> sent = replies();
        assertTrue(sent.toString(), sent.equals(Arrays.asList("철수님 안녕\n여기는 우리방", "지금 " + before))
                || sent.equals(Arrays.asList("철수님 안녕\n여기는 우리방", "지금 " + after)));
    }

    @Test
    public void scriptBotsAnswerThroughTheReplier() throws Exception {
        bot("자바봇", 1, null, null);
        assertNull(KakaoTalkListener.loadScript(app, "function response(room, msg, sender, isGroupChat, replier) { replier.reply('js ' + sender + ' ' + msg + ' ' + room + ' ' + isGroupChat); }", "자바봇"));
        bot("루아봇", 3, null, null);
        // Lua bots are type 3. There the replier is called as a function, where JavaScript calls
        // `replier.reply`.
        assertNull(KakaoTalkListener.LuaBot.loadScript(app, "루아봇", "function response(room, msg, sender, isGroupChat, replier) replier('lua ' .. sender .. ' ' .. msg .. ' ' .. room) end"));
        listener.onNotificationPosted(chat(KAKAO, "영희", "스크립트", "스크립트방"));
        drain();
        ArrayList<String> sent = replies();
        // The two bots answer on pool threads in either order, so replies are sorted before
        // comparing.
        sent.sort(null);
        // A chat with a named room is a group chat, so JavaScript receives `isGroupChat` as true.
        assertEquals(Arrays.asList("js 영희 스크립트 스크립트방 true", "lua 영희 스크립트 스크립트방"), sent);
    }

    @Test
    public void noAnswerWhenTheBotTheSwitchTheSenderTheRoomARepeatOrThePackageSaysNo() throws Exception {
        String name = "관문봇";
        // Mode 1 with rate 100 makes every message containing "관문" answer. Each chat below uses a
        // new message and room, so only the setting under test can block it.
        simpleBot(name, record("관문", "통과", 1, 0, 100));
        assertEquals(1, answers(KAKAO, "민수", "관문1", "방1"));

        Bot.saveSettings(name, "botOn", false);
        assertEquals(0, answers(KAKAO, "민수", "관문2", "방2"));
        Bot.saveSettings(name, "botOn", true);
        Bot.saveSettings("botOn4", false);
        assertEquals(0, answers(KAKAO, "민수", "관문3", "방3"));
        Bot.saveSettings("botOn4", true);
        BlackList.add("불청객");
        assertEquals(0, answers(KAKAO, "불청객", "관문4", "방4"));
        // A room list limits the bot to the rooms it names; clearing it with "" lets every room
        // through again.
        Bot.saveData(name, "roomList", "다른방");
        assertEquals(0, answers(KAKAO, "민수", "관문5", "방5"));
        assertEquals(1, answers(KAKAO, "민수", "관문5", "다른방"));
        Bot.saveData(name, "roomList", "");
        assertEquals(1, answers(KAKAO, "민수", "관문6", "방6"));
        // The same message in the same room is not answered again, but it is answered in another
        // room, or once `preventCover` is off.
        assertEquals("the same message again in the room", 0, answers(KAKAO, "지수", "관문6", "방6"));
        assertEquals("another room", 1, answers(KAKAO, "지수", "관문6", "방7"));
        Bot.saveSettings(name, "preventCover", false);
        assertEquals(1, answers(KAKAO, "지수", "관문6", "방6"));
        // The global package list decides which apps are heard. A listed package still gets no
        // answer from the bot until the bot's own `kakaoTalkPack` names it.
        Bot.saveData("kakaoTalkPack", KAKAO + "\ncom.other.chat");
        assertEquals(0, answers("com.unlisted.chat", "민수", "관문8", "방8"));
        assertEquals("the bot's default package", 0, answers("com.other.chat", "민수", "관문9", "방9"));
        Bot.saveData(name, "kakaoTalkPack", "com.other.chat");
        assertEquals(1, answers("com.other.chat", "민수", "관문10", "방10"));
    }

    @Test
    public void recordAnswersOnlyWhenItsMatchModeRoomKindRoomSenderAndRateMatch() throws Exception {
        simpleBot("규칙봇",
                record("같음", "같음답", 0, 0, 100), record("포함", "포함답", 1, 0, 100), record("시작", "시작답", 2, 0, 100),
                record("일대일", "일대일답", 0, 1, 100), record("단체", "단체답", 0, 2, 100), record("드물게", "드물게답", 2, 0, 1),
                "방지정::::방지정답::::true::::정한방::::0::::0::::false:::null::::100::::0",
                "사람지정::::사람지정답::::false::::null::::0::::0::::true:::정한사람::::100::::0");
        // Each chat uses its own room or sender, so the repeat filter cannot hide an expected
        // answer.
        String[][] chats = {
                // sender, message, room (null: 1:1), answers
                {"a", "같음", "r1", "1"}, {"a", "같음이", "r2", "0"},
                {"a", "이 포함 글", "r3", "1"}, {"a", "포", "r4", "0"},
                {"a", "시작합니다", "r5", "1"}, {"a", "다시 시작", "r6", "0"},
                {"b1", "일대일", null, "1"}, {"a", "일대일", "r7", "0"},
                {"a", "단체", "r8", "1"}, {"b2", "단체", null, "0"},
                {"a", "방지정", "정한방", "1"}, {"a", "방지정", "r9", "0"},
                {"정한사람", "사람지정", "r10", "1"}, {"a", "사람지정", "r11", "0"}};
        for (String[] c : chats)
            assertEquals(Arrays.toString(c), Integer.parseInt(c[3]), answers(KAKAO, c[0], c[1], c[2]));
        int rare = 0;
        // With a 1% rate, 30 chats almost never give 10 answers, while a rate that was ignored
        // would give all 30.
        for (int i = 0; i < 30; i++) rare += answers(KAKAO, "a", "드물게 " + i, "r12");
        assertTrue("a 1% record answered " + rare + " of 30 chats", rare < 10);
    }

    @Test
    public void allChatAnswerFollowsItsSettings() throws Exception {
        Calendar now = Calendar.getInstance();
        // `DAY_OF_WEEK` runs from 1 for Sunday, so subtracting 1 indexes the Sunday-first day
        // string.
        String today = "" + "일월화수목금토".charAt(now.get(Calendar.DAY_OF_WEEK) - 1);
        Bot.saveData("allChatOn", "true");
        Bot.saveData("allChat", "모두 [[보낸사람]] [[내용]]::::0::::0::::0::::0");
        Bot.saveData("prob2", "100");
        Bot.saveData("dayCheck", "true");
        Bot.saveData("dayInfo", "일월화수목금토");
        Bot.saveData("timeCheck", "true");
        // The window is given as start hour, start minute, end hour and end minute; 0:00 to 23:59
        // covers the whole day.
        Bot.saveData("checkTimeData", "0::0::23::59");
        assertEquals(1, answers(KAKAO, "하나", "전체1", "전체방1"));
        assertEquals("모두 하나 전체1", replies().get(0));
        // The all-chat reply is also not repeated for the same message in the same room.
        assertEquals("a repeat", 0, answers(KAKAO, "하나", "전체1", "전체방1"));
        Bot.saveData("dayInfo", "일월화수목금토".replace(today, ""));
        assertEquals(0, answers(KAKAO, "하나", "전체2", "전체방2"));
        Bot.saveData("dayInfo", today);
        // The window is chosen to exclude the current hour. At 9:30 it becomes 13:00 to 23:59; at
        // 15:00 it becomes 0:00 to 11:00.
        Bot.saveData("checkTimeData", now.get(Calendar.HOUR_OF_DAY) < 12 ? "13::0::23::59" : "0::0::11::0");
        assertEquals(0, answers(KAKAO, "하나", "전체3", "전체방3"));
        Bot.saveData("timeCheck", "false");
        assertEquals(1, answers(KAKAO, "하나", "전체4", "전체방4"));
        // A second field of 2 limits the all-chat reply to group chats, so the 1:1 chat below
        // (null room) gets none.
        Bot.saveData("allChat", "모두::::2::::0::::0::::0");
        assertEquals("group chats only", 0, answers(KAKAO, "하나", "전체5", null));
        assertEquals(1, answers(KAKAO, "하나", "전체6", "전체방6"));
        Bot.saveData("allChatOn", "false");
        assertEquals(0, answers(KAKAO, "하나", "전체7", "전체방7"));
    }

    @Test
    public void apiReplyRoomAndMarkAsReadReachAStoredSession() throws Exception {
        bot("세션봇", 1, null, null);
        // The script keeps the results of both API calls in globals so the test can read them from
        // the bot's scope.
        assertNull(KakaoTalkListener.loadScript(app, "var sent, read;"
                + "function send(room, pack) { sent = Api.replyRoom(room, '원격 답장', pack); read = Api.markAsRead(room, pack); }", "세션봇"));
        // Before any chat from the room, no session is stored, so both calls return false.
        assertEquals(Arrays.asList(false, false), call("세션방", KAKAO));
        listener.onNotificationPosted(chat(KAKAO, "보낸이", "세션 시작", "세션방"));
        drain();
        assertEquals(Arrays.asList(true, true), call("세션방", KAKAO));
        assertEquals(Arrays.asList("원격 답장"), replies());
        Intent read = null;
        // The last broadcast with the read action is kept, to check which room was marked as read.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (READ.equals(intent.getAction())) read = intent;
        assertEquals("세션방", read.getStringExtra("room"));
        // With no package argument, the package of the last stored session is used.
        assertEquals("no argument: the last package", Arrays.asList(true, true), call("세션방", null));
        assertEquals(Arrays.asList(false, false), call("없는방", KAKAO));
        // A session is found only for a known room with the same package.
        assertEquals(Arrays.asList(false, false), call("세션방", "com.other.chat"));
    }

    private List<Object> call(String room, String pack) {
        // Runs `send` in the bot, passing only the room when `pack` is null, then reads back what
        // it stored.
        assertTrue(KakaoTalkListener.callScriptsMethod("send", pack == null ? new Object[]{room} : new Object[]{room, pack}, "세션봇"));
        ScriptableObject scope = KakaoTalkListener.data.get("세션봇");
        return Arrays.asList(scope.get("sent", scope), scope.get("read", scope));
    }

    @Test
    public void simpleBotAnswersInTheDebugRoom() {
        simpleBot("디버그봇", record("테스트", "[[보낸사람]]에게 [[방]]에서 답장", 0, 0, 100));
        // The legacy chat view is replaced with a fresh one, so its final text holds only this
        // test's reply.
        DebugRoomLegacy.chat = new TextView(app);
        DebugRoom room = Robolectric.buildActivity(DebugRoom.class, new Intent().putExtra("name", "디버그봇").putExtra("type", 0)).setup().get();
        find(room.getWindow().getDecorView(), EditText.class).get(0).setText("테스트");
        for (Button b : find(room.getWindow().getDecorView(), Button.class)) if (b.getText().toString().equals("전송")) b.performClick();
        // The debug room asks for an answer by starting the service with the `debug_room_request`
        // flag. That intent is waited for, then given to a new listener service.
        Intent[] request = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getBooleanExtra("debug_room_request", false)) request[0] = next;
            return request[0] != null;
        });
        Robolectric.buildService(KakaoTalkListener.class, request[0]).create().startCommand(0, 1);
        // In the debug room, the sender is "Debug" and the room is "DebugRoom", which is what
        // fills the reply's tags.
        waitFor(() -> texts(room.getWindow().getDecorView()).contains("Debug에게 DebugRoom에서 답장"));
        assertTrue(texts(room.getWindow().getDecorView()).contains("테스트"));
        assertEquals("[봇] Debug에게 DebugRoom에서 답장\n", DebugRoomLegacy.chat.getText().toString());
    }

    @Test
    public void logsShowTheChatAndTheReplies() throws Exception {
        simpleBot("기록봇", record("기록", "기록됨", 0, 0, 100));
        listener.onNotificationPosted(chat(KAKAO, "기록자", "기록", "기록방"));
        drain();
        // Each log line starts with the time in brackets, e.g. "[09:05:30] ".
        String time = "\\[\\d\\d:\\d\\d:\\d\\d] ";
        assertTrue(String.join("\n", KakaoTalkListener.globalLog).matches(time + "\\[기록방] 기록자 : 기록"));
        List<String> botLog = KakaoTalkListener.log.get("기록봇");
        // The bot's log holds the chat followed by its reply, while the global log holds only the
        // chat.
        assertTrue(String.join("\n", botLog).matches(time + "\\[기록방] 기록자 : 기록\n" + time + "\\[기록방] 답장 : 기록됨"));
        assertEquals(botLog, listed(new Intent().putExtra("name", "기록봇")));
        assertEquals(KakaoTalkListener.globalLog, listed(new Intent()));
        // Menu item 0 resets the log of the named bot, even one that has no log, and confirms with
        // a toast.
        Robolectric.buildActivity(LogActivity.class, new Intent().putExtra("name", "새봇")).setup().get().onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals("새봇의 로그가 초기화되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    private List<Object> listed(Intent intent) {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        ListAdapter adapter = find(activity.getWindow().getDecorView(), ListView.class).get(0).getAdapter();
        List<Object> items = new ArrayList<>();
        // The adapter's items are collected so they can be compared directly with the stored log
        // list.
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
        return items;
    }

    @Test
    public void startCommandRunsInTheForegroundOnlyWhileSwitchedOnAndClearsData() {
        Intent start = new Intent(app, KakaoTalkListener.class).putExtra("foreground", "start");
        KakaoTalkListener service = started(start);
        // With the defaults, a start command with "foreground"="start" runs the service in the
        // foreground with a notification.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        service.onStartCommand(new Intent().putExtra("foreground", "stop"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Foreground mode needs both `useForeground` and `botOn4`; turning either off leaves no
        // foreground notification.
        Bot.saveSettings("useForeground", false);
        assertNull(shadowOf(started(start)).getLastForegroundNotification());
        Bot.saveSettings("useForeground", true);
        Bot.saveSettings("botOn4", false);
        assertNull(shadowOf(started(start)).getLastForegroundNotification());
        KakaoTalkListener.LocalData.put("봇", new HashMap<>());
        KakaoTalkListener.GlobalData.put("키", "값");
        // A start command with `clearData` empties both the per-bot and the global script data.
        started(new Intent(app, KakaoTalkListener.class).putExtra("clearData", true));
        assertTrue(KakaoTalkListener.LocalData.isEmpty());
        assertTrue(KakaoTalkListener.GlobalData.isEmpty());
    }

    private static KakaoTalkListener started(Intent intent) {
        // Each call builds and creates a new service instance, then delivers the intent with flags
        // 0 and start id 1.
        return Robolectric.buildService(KakaoTalkListener.class, intent).create().startCommand(0, 1).get();
    }
}
