/*
 * Drives the editor screens and the HTTP helper under Robolectric the way a user would. Each test
 * writes a bot folder through AppTest.bot, builds the activity with that bot's name in the intent,
 * clicks views or menu items, then checks the editor text, the latest toast and the file on disk.
 * Work the screens do on other threads is awaited with waitFor, and idle runs what they post to
 * the main looper before a toast is read. The reload checks look into KakaoTalkListener.data,
 * which AppTest clears before each test.
 */
package com.evvito.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.library.CodeEditor;
import com.evvito.library.SimpleRequester;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The code editors, the legacy editor with its debug room, and the HTTP helper. */
public class EditorsTest extends AppTest {

    /**
     * Defines count as 1, so after a reload the script's count variable shows whether the saved
     * source really ran.
     */
    private static final String JS = "var count = 1";

    /**
     * Writes a type 1 bot with this source and opens ScriptActivity on it. The text only appears
     * in the editor after the screen loads it, so the method waits until the editor holds the
     * source before any test touches it.
     */
    private ScriptActivity openEditor(String name) {
        bot(name, 1, "response.js", JS);
        ScriptActivity activity = Robolectric.buildActivity(ScriptActivity.class, new Intent().putExtra("name", name)).setup().get();
        CodeEditor editor = editor(activity);
        waitFor(() -> editor.getText().toString().equals(JS));
        return activity;
    }

    /**
     * The first CodeEditor found under the decor view; each editor screen has one.
     */
    private static CodeEditor editor(android.app.Activity activity) {
        return find(activity.getWindow().getDecorView(), CodeEditor.class).get(0);
    }

    /**
     * Hot keys are the plain TextViews whose label equals text; EditTexts are skipped so typed
     * content cannot match. Only the first match is clicked, and a missing key fails the test.
     */
    private static void key(android.app.Activity activity, String text) {
        for (TextView view : find(activity.getWindow().getDecorView(), TextView.class))
            if (!(view instanceof EditText) && view.getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        throw new AssertionError("no key " + text);
    }

    /**
     * With the cursor after "var " (index 4), "(" then ")" give "var ()count = 1" with the cursor
     * at 6. Each insertion is one undo step, so two undos restore the source and a third finds
     * nothing, which shows the load was not recorded. Two redos bring both characters back, a
     * third has nothing to redo, and an undo afterwards still works because redo puts the current
     * text back on the undo list.
     */
    @Test
    public void scriptEditorHotKeysInsertUndoAndRedo() {
        ScriptActivity activity = openEditor("편집봇");
        CodeEditor editor = editor(activity);
        editor.setSelection(4);
        key(activity, "(");
        key(activity, ")");
        assertEquals("var ()count = 1", editor.getText().toString());
        assertEquals(6, editor.getSelectionStart());
        key(activity, "←");
        assertEquals("var (count = 1", editor.getText().toString());
        key(activity, "←");
        assertEquals(JS, editor.getText().toString());
        key(activity, "←");
        // Runs posted main-looper work so the toast exists before it is read.
        idle();
        assertEquals("loading the file is no step", "더 이상 되돌릴 내용이 없습니다.", ShadowToast.getTextOfLatestToast());
        key(activity, "→");
        key(activity, "→");
        assertEquals("var ()count = 1", editor.getText().toString());
        key(activity, "→");
        idle();
        assertEquals("더 이상 다시 실행할 내용이 없습니다.", ShadowToast.getTextOfLatestToast());
        key(activity, "←");
        assertEquals("a redo can be undone", "var (count = 1", editor.getText().toString());
    }

    /**
     * In "a = 1; a = 2;" the word "a =" sits at 0 and 7. A search from the cursor at 0 selects 0
     * to 3. The next search starts at the selection end (3) and finds 7. The one after starts at
     * 10, finds nothing below and wraps to 0. An absent word leaves the selection alone, toasts,
     * and makes searchWord return false.
     */
    @Test
    public void scriptEditorSearchSelectsTheNextMatchAndWraps() {
        ScriptActivity activity = openEditor("찾기봇");
        CodeEditor editor = editor(activity);
        editor.setText("a = 1; a = 2;");
        editor.setSelection(0);
        activity.onOptionsItemSelected(new RoboMenuItem(0));
        // Menu item 0 opens the search popup as a separate window; the view added to the window
        // manager last is taken as that popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        View popup = windows.get(windows.size() - 1);
        EditText word = find(popup, EditText.class).get(0);
        Button search = find(popup, Button.class).get(0);
        word.setText("a =");
        search.performClick();
        assertEquals(0, editor.getSelectionStart());
        assertEquals(3, editor.getSelectionEnd());
        search.performClick();
        assertEquals(7, editor.getSelectionStart());
        search.performClick();
        assertEquals("wraps to the top", 0, editor.getSelectionStart());
        word.setText("없는말");
        search.performClick();
        idle();
        assertEquals("해당 문자열을 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, editor.getSelectionStart());
        assertFalse(editor.searchWord("없는말"));
    }

    /**
     * Appends ";" at the end through the hot key, saves with item 1 and checks the file, then
     * reloads with item 2. Reading count back as 1 from the object stored for the bot shows that
     * the saved script was loaded and run.
     */
    @Test
    public void scriptEditorSavesAndReloadsTheBot() {
        ScriptActivity activity = openEditor("저장봇");
        CodeEditor editor = editor(activity);
        editor.setSelection(JS.length());
        key(activity, ";");
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(JS + ";", Bot.readFile(sdcard + "/ChatBot/BotData/저장봇/response.js"));
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        // Reload runs on another thread, so both the bot's entry and the completion toast are
        // awaited instead of read at once.
        waitFor(() -> KakaoTalkListener.data.containsKey("저장봇"));
        waitFor(() -> "스크립트 리로드 완료.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((Number) KakaoTalkListener.data.get("저장봇").get("count", KakaoTalkListener.data.get("저장봇"))).intValue());
    }

    /**
     * With useLegacyEditor and showCode on, a click on the bot in the main list must start
     * ScriptActivityLegacy. The legacy screen is built from that same intent, so the name extra
     * flows through. It loads the old source, then saves the new one, reloads it and opens the
     * debug room. There "안녕" sent as Debug must come back as "Debug 안녕!" from the script's reply.
     * Turning the setting off must route the same click to ScriptActivity.
     */
    @Test
    public void legacyEditorOpensFromTheMainScreenSavesReloadsAndDebugs() {
        String name = "옛봇", source = "function response(room, msg, sender, isGroupChat, replier) { replier.reply(sender + ' ' + msg + '!'); }";
        bot(name, 1, "response.js", "var old;");
        Bot.saveSettings("useLegacyEditor", true);
        Bot.saveSettings("showCode", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (TextView view : find(main.getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().equals(name)) view.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ScriptActivityLegacy.class.getName(), opened.getComponent().getClassName());

        ScriptActivityLegacy legacy = Robolectric.buildActivity(ScriptActivityLegacy.class, opened).setup().get();
        EditText editor = find(legacy.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("var old;", editor.getText().toString());
        editor.setText(source);
        legacy.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(source, Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.js"));
        legacy.onOptionsItemSelected(new RoboMenuItem(1));
        // The legacy reload starts its own thread, so the test waits until the bot's entry
        // appears.
        waitFor(() -> KakaoTalkListener.data.containsKey(name));

        legacy.onOptionsItemSelected(new RoboMenuItem(2));
        Intent debug = shadowOf(legacy).getNextStartedActivity();
        assertEquals(DebugRoomLegacy.class.getName(), debug.getComponent().getClassName());
        assertEquals(1, debug.getIntExtra("type", -1));
        DebugRoomLegacy room = Robolectric.buildActivity(DebugRoomLegacy.class, debug).setup().get();
        find(room.getWindow().getDecorView(), EditText.class).get(0).setText("안녕");
        find(room.getWindow().getDecorView(), Button.class).get(0).performClick();
        waitFor(() -> DebugRoomLegacy.chat.getText().toString().contains("[봇] Debug 안녕!"));
        assertEquals("[Debug] 안녕\n[봇] Debug 안녕!\n", DebugRoomLegacy.chat.getText().toString());

        Bot.saveSettings("useLegacyEditor", false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (TextView view : find(main.getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().equals(name)) view.performClick();
        assertEquals(ScriptActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * This test never turns showCode on and expects it off, so the screen must show no EditText
     * and no source text. Save must then only toast and leave the file as it was.
     */
    @Test
    public void legacyEditorWithoutShowCodeHidesTheSourceAndRefusesToSave() {
        bot("숨김봇", 1, "response.js", "var hidden;");
        ScriptActivityLegacy legacy = Robolectric.buildActivity(ScriptActivityLegacy.class, new Intent().putExtra("name", "숨김봇")).setup().get();
        assertTrue(find(legacy.getWindow().getDecorView(), EditText.class).isEmpty());
        assertFalse(texts(legacy.getWindow().getDecorView()).contains("var hidden;"));
        legacy.onOptionsItemSelected(new RoboMenuItem(0));
        idle();
        assertEquals("소스 코드가 표시되지 않은 상태에서는 저장할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("var hidden;", Bot.readFile(sdcard + "/ChatBot/BotData/숨김봇/response.js"));
    }

    /**
     * A well-formed rule line for trigger, in the same form SimpleActivity writes back to
     * botData.txt; the other fields are fixed so that only the trigger differs between lines.
     */
    private static String rule(String trigger) {
        return trigger + "::::답::::false::::null::::0::::0::::false:::null::::100::::0";
    }

    /**
     * A type 0 bot keeps its rules one per line in botData.txt, which SimpleActivity reads when it
     * opens.
     */
    private SimpleActivity simpleEditor(String name, String rules) {
        bot(name, 0, "botData.txt", rules);
        return Robolectric.buildActivity(SimpleActivity.class, new Intent().putExtra("name", name)).setup().get();
    }

    /**
     * Menu item 1 runs the error check; confirming its dialog applies the offered fix.
     */
    private static void checkAndFix(SimpleActivity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * From the rules a, b, broken, d and e, the fix keeps only a and b: the broken line and every
     * rule after it are dropped, and a second check finds no errors. The file is then rewritten
     * behind the activity with the broken line first. The fix leaves no rules, and the next check
     * reports that there is nothing to respond to.
     */
    @Test
    public void simpleErrorFixDropsTheBrokenRuleAndTheRulesBelowIt() {
        SimpleActivity editor = simpleEditor("fixMe", String.join("\n", rule("a"), rule("b"), "broken", rule("d"), rule("e")));
        String path = sdcard + "/ChatBot/BotData/fixMe/botData.txt";
        checkAndFix(editor);
        assertEquals(rule("a") + "\n" + rule("b"), Bot.readFile(path));
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("발견된 오류가 없습니다.", ShadowToast.getTextOfLatestToast());

        Bot.saveFile(path, "broken\n" + rule("b"));
        checkAndFix(editor);
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("반응할 말이 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicking row 0 and confirming "a2" edits the first rule. The 추가 button then adds "c" with
     * the reply 답. Both the list and the file must hold exactly a2, b and c in that order, with no
     * leftover or repeated row.
     */
    @Test
    public void simpleRuleEditedThenOneAddedListsExactlyTheSavedRules() {
        SimpleActivity editor = simpleEditor("editMe", rule("a") + "\n" + rule("b"));
        ListView list = find(content(editor), ListView.class).get(0);
        list.performItemClick(null, 0, 0);
        find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("a2");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        find(content(editor), Button.class).stream().filter(b -> b.getText().toString().equals("추가")).findFirst().get().performClick();
        List<EditText> fields = find(dialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("c");
        fields.get(1).setText("답");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(List.of("a2", "b", "c"), List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        assertEquals(rule("a2") + "\n" + rule("b") + "\n" + rule("c"), Bot.readFile(sdcard + "/ChatBot/BotData/editMe/botData.txt"));
    }

    /**
     * A local server on a free port (port 0) echoes method, Content-Type and body joined by '|',
     * and answers /missing with 404. Splitting into at most 3 parts keeps a '|' inside the body
     * intact. The JSON request must arrive as an object with exactly the two pairs. The form
     * request must get the default form type and encoding. A plain GET has no Content-Type, so the
     * echo shows null and an empty body, yet the 404 body is still returned.
     */
    @Test
    public void simpleRequesterPostsJsonOrFormAndReadsTheBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            byte[] echo = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + body.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, echo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(echo);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] json = SimpleRequester.create(url + "/json").method("POST").header("Content-Type", "application/json; charset=UTF-8")
                    .data("lang", "ko").data("value", "안녕 & 잘가").execute().getResponseBody().split("\\|", 3);
            assertEquals("POST", json[0]);
            JSONObject sent = new JSONObject(json[2]);
            assertEquals(2, sent.length());
            assertEquals("ko", sent.getString("lang"));
            assertEquals("안녕 & 잘가", sent.getString("value"));

            assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|lang=ko&value=%EC%95%88%EB%85%95+%26+%EC%9E%98%EA%B0%80",
                    SimpleRequester.create(url + "/form").method("POST").data("lang", "ko").data("value", "안녕 & 잘가").execute().getResponseBody());
            assertEquals("an error status still gives its body", "GET|null|",
                    SimpleRequester.create(url + "/missing").execute().getResponseBody());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
