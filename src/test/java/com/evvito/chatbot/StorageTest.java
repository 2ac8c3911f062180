/*
 * Checks what the app keeps on disk and how it reads it back: bot settings and data across a
 * rename, defaults for settings that were never saved, #include headers, the block list and toasts
 * sent from worker threads. Each test writes its files through Bot or the bot helper, drives an
 * activity, service or listener under Robolectric, and then reads the files or the toasts back.
 */
package com.evvito.chatbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** What the app keeps in its files: bot settings, app settings, headers and the block list. */
public class StorageTest extends AppTest {

    /**
     * Returns false when the bot has no log at all, and true as soon as one line contains the
     * text.
     */
    private static boolean logged(String name, String text) {
        ArrayList<String> lines = KakaoTalkListener.log.get(name);
        if (lines != null) for (String line : lines) if (line.contains(text)) return true;
        return false;
    }

    @Test
    public void renameThroughMainScreenKeepsTheBotsSettings() throws Exception {
        String info = "{\"isGroupChat\": true,\"roomName\": \"테스트방\",\"senderName\": \"철수\"}";
        bot("옛이름", 0, "botData.txt", "");
        Bot.saveData("옛이름", "debugRoomInfo", info);
        Bot.saveData("옛이름", "roomList", "방1\n방2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // inputNewName is private, so reflection opens the rename dialog for the bot.
        Method rename = MainActivity.class.getDeclaredMethod("inputNewName", String.class);
        rename.setAccessible(true);
        rename.invoke(main, "옛이름");
        find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("새이름");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Bot.getBotType("새이름"));
        // The rename must keep botOn set to true, together with the saved data checked below.
        assertTrue(Bot.loadSettings("새이름", "botOn"));
        assertEquals(info, Bot.readData("새이름", "debugRoomInfo"));
        assertEquals("방1\n방2", Bot.readData("새이름", "roomList"));
        // The old folder must be gone, so this is a move and not a copy.
        assertFalse(new File(sdcard + "/ChatBot/BotData/옛이름").exists());
    }

    @Test
    public void missingKeysFallBackToTheirDefaults() {
        // No settings have been saved in this test, so every control must show its default value.
        View settings = content(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        boolean[] expected = {true, true, false};
        String[] labels = {"File 라이브러리 사용", "포그라운드에서 실행", "오류 발생시 스택 추적 출력"};
        for (int i = 0; i < labels.length; i++) {
            Switch found = null;
            for (Switch s : find(settings, Switch.class)) if (s.getText().toString().equals(labels[i])) found = s;
            // found stays null when a label is missing, and isChecked then throws.
            assertEquals(labels[i], expected[i], found.isChecked());
        }
        Spinner spinner = find(settings, Spinner.class).get(0);
        // Position 9 of the language spinner is expected to be "ECMA Script 6".
        assertEquals(9, spinner.getSelectedItemPosition());
        assertEquals("ECMA Script 6", spinner.getSelectedItem());

        Bot.saveSettings("타입없는봇", "botOn", true);
        // A bot with settings but no type reads as type -1 and is left out of the main list.
        assertEquals(-1, Bot.getBotType("타입없는봇"));
        String main = texts(content(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertFalse(main.contains("타입없는봇"));
    }

    @Test
    public void includedHeadersArePulledInAndMissingOnesBecomeComments() {
        Bot.saveFile(sdcard + "/ChatBot/header/greet.js", "function greet(who) { return \"어서와 \" + who; }");
        bot("인클루드봇", 1, "response.js", "#include \"greet.js\"\n"
                + "function response(room, msg, sender, isGroupChat, replier) { if (msg == \"인사해\") replier.reply(greet(sender)); }");
        // Both bots include headers that do not exist, one for JavaScript and one for
        // CoffeeScript.
        bot("헤더없는봇", 1, "response.js", "#include \"none.js\"\nfunction response() {}");
        bot("커피헤더없는봇", 2, "response.coffee", "#include \"none.coffee\"\nresponse = (room, msg) -> msg");
        Bot.saveSettings("botOn4", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(CoffeeScriptCompiler::isReady);
        // Menu item 2 reloads all bots; the wait below ends once all three hold a scope.
        main.onOptionsItemSelected(new RoboMenuItem(2));
        waitFor(() -> KakaoTalkListener.data.containsKey("인클루드봇") && KakaoTalkListener.data.containsKey("헤더없는봇")
                && KakaoTalkListener.data.containsKey("커피헤더없는봇"));

        listener.onNotificationPosted(chat(KAKAO, "영희", "인사해", null));
        waitFor(() -> replies().contains("어서와 영희"));
        // A missing header is written to the bot's log and does not stop the bot from loading.
        assertTrue(logged("헤더없는봇", "헤더 파일을 찾을 수 없습니다: none.js"));
        assertTrue(logged("커피헤더없는봇", "헤더 파일을 찾을 수 없습니다: none.coffee"));
    }

    @Test
    public void blockedSenderGetsNoAnswerUntilTheListIsCleared() {
        // The script is loaded directly, without bot files, and only adds 민수 to the block list
        // when it is called.
        assertNull(KakaoTalkListener.loadScript(app, "function response(room, msg, sender) { BlackList.add(\"민수\"); }", "차단봇"));
        assertTrue(KakaoTalkListener.callScriptsMethod("response", new Object[]{"방", "차단", "관리자", false, null, null}, "차단봇"));
        assertArrayEquals(new String[]{"민수"}, BlackList.getList());

        bot("인사봇", 0, "botData.txt", "차단확인::::반가워 [[보낸사람]]::::false::::x::::0::::0::::false::::100::::0");
        Bot.saveSettings("botOn4", true);
        listener.onNotificationPosted(chat(KAKAO, "민수", "차단확인", null));
        listener.onNotificationPosted(chat(KAKAO, "지수", "차단확인", null));
        waitFor(() -> replies().contains("반가워 지수"));
        // 지수's answer arrived, but 민수, who is blocked, got none.
        assertFalse(replies().contains("반가워 민수"));

        View settings = content(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // Clicking "차단 목록 초기화" in settings empties the list, so 민수 gets an answer again.
        for (TextView t : find(settings, TextView.class)) if (t.getText().toString().equals("차단 목록 초기화")) t.performClick();
        assertEquals(0, BlackList.getList().length);
        listener.onNotificationPosted(chat(KAKAO, "민수", "차단확인", null));
        waitFor(() -> replies().contains("반가워 민수"));
    }

    @Test
    public void toastFromAWorkerThreadIsShownByMainService() throws Exception {
        Thread worker = new Thread(() -> Bot.toast("작업 스레드의 토스트"));
        worker.start();
        worker.join();
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && started.getStringExtra("toast") == null) started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // Creating the service and handing it the start command is what shows the toast on the
        // main thread.
        Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        idle();
        assertEquals("작업 스레드의 토스트", ShadowToast.getTextOfLatestToast());
    }
}
