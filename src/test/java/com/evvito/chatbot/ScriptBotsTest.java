/*
 * Exercises script bots of every language from creation to answer: they are added through the main
 * screen, their sources are saved and reloaded from their editors, and each must then reply in its
 * debug room. Further tests cover reloading one bot or all bots, reloading one bot from another's
 * script, failed reloads, the objects scripts can call (Api, Bridge, File, BlackList, require,
 * #include), script activities, and IceBlock and LacoScript bots. Most tests wait for background
 * threads or queued work before they assert on the latest toast or on collected replies.
 */
package com.evvito.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvito.library.CodeEditor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ScriptBotsTest extends AppTest {

    /**
     * Shared JavaScript source that replies with "js " followed by the incoming message.
     */
    static final String JS = "function response(room, msg, sender, isGroupChat, replier) {\n  replier.reply(\"js \" + msg);\n}\n";
    /** Sources by type, each answering its language and the message. */
    static final String[] SOURCES = {null, JS,
            "response = (room, msg, sender, isGroupChat, replier) ->\n  replier.reply \"coffee \" + msg\n",
            "function response(room, msg, sender, isGroupChat, replier)\n  replier(\"lua \" .. msg)\nend\n",
            "답장 \"laco \" + 채팅\n",
            "Sub response(room, msg, sender, isGroupChat, replier)\n  replier.reply(\"vb \" & msg)\nEnd Sub\n"};
    /**
     * Indexed by bot type like SOURCES; index 6 is the IceBlock bot, whose blocks are written as
     * JSON and not as source.
     */
    static final String[] LANGUAGES = {null, "js", "coffee", "lua", "laco", "vb", "ice"};

    @Test
    public void botsOfEveryTypeAddedFromMainAnswerAfterReloadFromTheirEditors() {
        // the compiler-loading thread MainActivity starts (again on each recreate) is waited for
        ActivityController<MainActivity> main = afterThreads(() -> Robolectric.buildActivity(MainActivity.class).setup());
        // spinner positions 1..6 are JS, CoffeeScript, Lua, Visual Basic, LacoScript, IceBlock.js
        int[] types = {0, 1, 2, 3, 5, 4, 6};
        // Bots are named after their type, not their spinner position, so position 4 makes "made5"
        // and position 5 makes "made4".
        for (int position = 1; position <= 6; position++) {
            // Menu item 0 opens the add-bot dialog; idle lets it show before the form is filled.
            main.get().onOptionsItemSelected(new RoboMenuItem(0));
            idle();
            View form = dialog().getWindow().getDecorView();
            find(form, EditText.class).get(0).setText("made" + types[position]);
            select(find(form, Spinner.class).get(0), position);
            // The positive button is clicked inside afterThreads so that any work the dialog
            // starts has finished before the saved type is read back.
            afterThreads(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
            assertEquals(String.valueOf(types[position]), Bot.readData("made" + types[position], "type"));
        }
        // The CoffeeScript bot can only reload once the compiler is ready, which the earlier setup
        // waits have allowed.
        assertTrue(CoffeeScriptCompiler.isReady());
        // Types 1 to 5 are source bots edited in ScriptActivity; type 6 is loaded through
        // IceBlockActivity below.
        for (int type = 1; type <= 5; type++) {
            ScriptActivity editor = edit("made" + type, SOURCES[type]);
            reload(editor);
            assertEquals("made" + type, "스크립트 리로드 완료.", ShadowToast.getTextOfLatestToast());
        }
        // The IceBlock bot's blocks are written as a JSON array of two IceBlockData entries: the
        // response header and a reply statement beneath it.
        Bot.saveFile(sdcard + "/ChatBot/BotData/made6/botData.json", "[" + new IceBlockData("채팅이 수신되면", 1,
                "function response(room, msg, sender, isGroupChat, replier) {", -1).toJson() + ", "
                + new IceBlockData("답장", 1, "replier.reply(\"ice \" + msg);", 0).toJson() + "]");
        IceBlockActivity ice = Robolectric.buildActivity(IceBlockActivity.class, new Intent(app, IceBlockActivity.class).putExtra("name", "made6")).setup().get();
        button(ice.findViewById(android.R.id.content), "리로드").performClick();
        idle();
        assertEquals("스크립트 리로드 완료.", ShadowToast.getTextOfLatestToast());
        // Each bot must answer with its own language tag, e.g. type 2 answers "hi2" with "coffee
        // hi2".
        for (int type = 1; type <= 6; type++) askInDebugRoom("made" + type, type, "hi" + type, LANGUAGES[type] + " hi" + type);
    }

    @Test
    public void rowMenuReloadLoadsTheBot() throws Exception {
        bot("rowLua", 3, "response.lua", SOURCES[3]);
        MainActivity main = afterThreads(() -> Robolectric.buildActivity(MainActivity.class).setup().get());
        // reloadScript is private, so it is reached by reflection the way the row menu would call
        // it.
        Method reload = MainActivity.class.getDeclaredMethod("reloadScript", String.class, int.class, boolean.class);
        reload.setAccessible(true);
        reload.invoke(main, "rowLua", 3, true);
        idle();
        assertEquals("스크립트 리로드 완료.", ShadowToast.getTextOfLatestToast());
        askInDebugRoom("rowLua", 3, "row", "lua row");
    }

    @Test
    public void reloadAllLoadsTheScriptBotsAndSkipsSimpleOnes() {
        bot("allCoffee", 2, "response.coffee", SOURCES[2]);
        bot("allJs", 1, "response.js", JS);
        // A type 0 bot with botData.txt is a simple auto-reply and must not count among the
        // reloaded bots.
        bot("allSimple", 0, "botData.txt", "a::::b::::false::::null::::0::::0::::false:::null::::100::::0");
        ActivityController<MainActivity> main = afterThreads(() -> Robolectric.buildActivity(MainActivity.class).setup());
        waitFor(CoffeeScriptCompiler::isReady);
        main.get().onOptionsItemSelected(new RoboMenuItem(2));
        // The count of 2 covers only allCoffee and allJs; allSimple being skipped is also checked
        // by its start toast never appearing.
        waitFor(() -> "단순 자동응답을 제외한 봇 2개가 리로드되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowToast.showedToast("allSimple리로드 시작"));
        askInDebugRoom("allCoffee", 2, "all", "coffee all");

        // with the bot folder gone there is nothing to reload
        assertTrue(new File(sdcard + "/ChatBot/BotData").renameTo(new File(sdcard + "/ChatBot/moved")));
        // After the rename the bot folder is missing, so the same menu item must report 0 bots.
        main.get().onOptionsItemSelected(new RoboMenuItem(2));
        waitFor(() -> "단순 자동응답을 제외한 봇 0개가 리로드되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void jsBotReloadsACoffeeScriptBotWhichThenAnswers() {
        bot("calledCoffee", 2, "response.coffee", SOURCES[2]);
        // The compiler is started with a bare activity because no MainActivity is built in this
        // test.
        CoffeeScriptCompiler.init(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        bot("caller", 1, null, null);
        // loadScript returns null on success; the caller's response replies with what Api.reload
        // returns for calledCoffee.
        assertNull(KakaoTalkListener.loadScript(app, "function response(room, msg, sender, isGroupChat, replier) {\n"
                + "  replier.reply(String(Api.reload(\"calledCoffee\")));\n}", "caller"));
        Recorder replier = new Recorder();
        // This call loads calledCoffee through Api.reload, so it must come before calledCoffee is
        // called directly.
        assertTrue(KakaoTalkListener.callScriptsMethod("response", new Object[]{"room", "go", "kim", false, replier, null}, "caller"));
        // No Rhino context may stay entered on this thread once the script call has returned.
        assertNull(Context.getCurrentContext());
        assertTrue(KakaoTalkListener.callScriptsMethod("response", new Object[]{"room", "hi", "kim", false, replier, null}, "calledCoffee"));
        idle();
        // "true" is the caller's reply from Api.reload, and "coffee hi" is the reloaded
        // CoffeeScript bot answering.
        assertEquals(List.of("true", "coffee hi"), replier.said);
    }

    @Test
    public void scriptErrorIsTheReloadErrorInTheLogAndTheOldScopeKeepsAnswering() {
        bot("faulty", 1, null, null);
        ScriptActivity editor = edit("faulty", JS);
        reload(editor);
        // The scope from the good reload is kept so that it can be compared after the failed one.
        ScriptableObject scope = KakaoTalkListener.data.get("faulty");
        find(editor.findViewById(android.R.id.content), CodeEditor.class).get(0).setText("function response(room, msg {");
        // Menu item 1 saves the broken source before it is reloaded.
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        reload(editor);

        String toast = ShadowToast.getTextOfLatestToast();
        // The prefix "스크립트 리로드 실패\n" is 12 characters long, so a longer toast carries an error
        // text after it.
        assertTrue(toast, toast.startsWith("스크립트 리로드 실패\n") && toast.length() > 12);
        String error = toast.substring("스크립트 리로드 실패\n".length());
        ArrayList<String> log = KakaoTalkListener.log.get("faulty");
        // The error shown in the toast must also be the ending of the bot's last log line.
        assertTrue(log.get(log.size() - 1).endsWith("오류 : " + error));
        // A failed reload leaves the earlier scope in place, which is why the bot still answers
        // with the old JavaScript.
        assertSame(scope, KakaoTalkListener.data.get("faulty"));
        Bot.saveSettings("botOn4", true);
        listener.onNotificationPosted(chat(KAKAO, "kim", "still", "faultyRoom"));
        waitFor(() -> replies().contains("js still"));
    }

    @Test
    public void scriptApiObjectsAnswerFromScripts() {
        // Files in the header folder are pulled in by #include, and files in the module folder by
        // require.
        Bot.saveFile(sdcard + "/ChatBot/header/names.js", "var fromHeader = \"included\";");
        Bot.saveFile(sdcard + "/ChatBot/module/mod.js", "module.exports = { twice: function (s) { return s + s; } };");
        bot("apiA", 1, null, null);
        // apiA stores the message in a Bridge variable and then reloads apiB, which has no loaded
        // script until this call runs.
        assertNull(KakaoTalkListener.loadScript(app, "function response(room, msg, sender, isGroupChat, replier) {\n"
                + "  Bridge.setVariable(\"apiA\", \"word\", msg);\n  replier.reply(String(Api.reload(\"apiB\")));\n}", "apiA"));
        bot("apiB", 1, "response.js", "#include \"names.js\"\nvar mod = require(\"mod\");\n"
                + "function response(room, msg, sender, isGroupChat, replier) {\n"
                + "  var path = File.getSdcardPath() + \"/ChatBot/note.txt\";\n  File.save(path, \"noted\", false);\n"
                + "  BlackList.add(\"spammer\");\n  print(\"printed \" + msg);\n"
                + "  replier.reply([Api.isOn(\"apiA\"), Api.isOn(\"offBot\"), Bridge.getVariable(\"apiA\", \"word\"), File.read(path),"
                + " Bot.getVersion(), mod.twice(\"ab\"), fromHeader].join());\n}\n");
        bot("offBot", 1, null, null);
        // offBot is turned off so that Api.isOn reports false for it.
        Bot.saveSettings("offBot", "botOn", false);

        Recorder replier = new Recorder();
        assertTrue(KakaoTalkListener.callScriptsMethod("response", new Object[]{"room", "bridged", "kim", false, replier, null}, "apiA"));
        assertTrue(KakaoTalkListener.callScriptsMethod("response", new Object[]{"room", "go", "kim", false, replier, null}, "apiB"));
        idle();
        // The second reply joins apiB's values in order: both on-states, the bridged word, the
        // saved note, the version, the module result and the header variable.
        assertEquals(List.of("true", "true,false,bridged,noted,3.10,abab,included"), replier.said);
        assertEquals("noted", Bot.readFile(sdcard + "/ChatBot/note.txt"));
        assertTrue(BlackList.isBanned("spammer"));
        // print in a script shows its text as a toast.
        assertTrue(ShadowToast.showedToast("printed go"));
    }

    @Test
    public void botScriptActivityRunsTheScriptsOnCreate() {
        bot("withActivity", 1, null, null);
        // The script defines onCreate, which is run when the bot's script activity is created.
        ScriptActivity editor = edit("withActivity", "function onCreate(savedInstanceState, activity) {\n"
                + "  activity.setTitle(\"made by script\");\n  Bridge.setGlobalVariable(\"created\", \"yes\");\n}\n");
        reload(editor);
        // Clicking the "스크립트 액티비티" text in the editor starts BotScriptActivity for this bot.
        find(editor.findViewById(android.R.id.content), android.widget.TextView.class).stream()
                .filter(t -> t.getText().toString().equals("스크립트 액티비티")).findFirst().get().performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(BotScriptActivity.class.getName(), started.getComponent().getClassName());
        // Setting up the started activity runs the script's onCreate, which sets the title and a
        // global variable.
        BotScriptActivity activity = Robolectric.buildActivity(BotScriptActivity.class, started).setup().get();
        assertEquals("made by script", activity.getTitle().toString());
        assertEquals("yes", KakaoTalkListener.GlobalData.get("created"));
    }

    @Test
    public void iceBlockConditionOnTheArgumentPartGetsTheMessageLessItsCommand() {
        bot("iceSlip", 6, null, null);
        IceBlockActivity ice = Robolectric.buildActivity(IceBlockActivity.class, new Intent(app, IceBlockActivity.class).putExtra("name", "iceSlip")).setup().get();
        addBlock(ice, 0, 0); // 조건 시작: 인자 부분 같다 값 "안녕"
        View form = dialog().getWindow().getDecorView();
        List<Spinner> spinners = find(form, Spinner.class);
        // The first spinner is set to the argument part of the message.
        select(spinners.get(0), 4);
        select(spinners.get(2), 0); // hides the value field, which 값 brings back
        select(spinners.get(2), 4);
        List<EditText> fields = find(form, EditText.class);
        // Only the value field should remain visible after the operator is chosen again.
        assertEquals(1, fields.size());
        fields.get(0).setText("안녕");
        confirm();
        addBlock(ice, 1, 2); // 답장 inside the condition
        // The reply inserts the data variable, which is expected to hold the argument part.
        find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("인자=[[변수|data]]");
        confirm();
        addBlock(ice, 2, 1); // 조건 끝
        button(ice.findViewById(android.R.id.content), "리로드").performClick();
        idle();
        assertEquals("스크립트 리로드 완료.", ShadowToast.getTextOfLatestToast());

        Bot.saveSettings("botOn4", true);
        // The message "/말 안녕" has the command word "/말" followed by "안녕", so the condition must
        // compare only "안녕".
        listener.onNotificationPosted(chat(KAKAO, "lee", "/말 안녕", "iceRoom"));
        waitFor(() -> replies().contains("인자=안녕"));
        // The reply must not carry the whole message including the command.
        assertFalse(replies().contains("인자=/말 안녕"));
    }

    @Test
    public void iceBlockReplyWithATypedLineBreakReloadsFromItsSavedFile() {
        bot("iceBreak", 6, null, null);
        Intent intent = new Intent(app, IceBlockActivity.class).putExtra("name", "iceBreak");
        addBlock(Robolectric.buildActivity(IceBlockActivity.class, intent).setup().get(), 0, 2);
        // The Java string "\\n" types a backslash and an n, not a line break.
        find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("첫 줄\\n둘째 줄");
        confirm();
        // A new activity is opened so the reload reads the blocks back from the saved file, not
        // from the first screen.
        IceBlockActivity reopened = Robolectric.buildActivity(IceBlockActivity.class, intent).setup().get();
        button(reopened.findViewById(android.R.id.content), "리로드").performClick();
        idle();
        assertEquals("스크립트 리로드 완료.", ShadowToast.getTextOfLatestToast());
        // The typed backslash-n must come back as a real line break in the answer.
        askInDebugRoom("iceBreak", 6, "hi", "첫 줄\n둘째 줄");
    }

    @Test
    public void lacoScriptSkipsBlankVariableLinesAndKeepsWordsInSingleQuotes() {
        bot("lacoQuotes", 4, null, null);
        // The variable block holds a blank line, which must be skipped, and single-quoted text
        // that must keep its spaces.
        reload(edit("lacoQuotes", "#변수\n뒤 = '!'\n\n횟수 = 0\n#변수끝\n답장 'this is ' + 채팅 + 뒤\n"));
        assertEquals("스크립트 리로드 완료.", ShadowToast.getTextOfLatestToast());
        askInDebugRoom("lacoQuotes", 4, "hi", "this is hi!");
    }

    private static void reload(ScriptActivity editor) {
        // Menu item 2 reloads the script; afterThreads waits for any thread the reload starts.
        afterThreads(() -> editor.onOptionsItemSelected(new RoboMenuItem(2)));
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** 아래에 추가 under the row at pos, then the block type at index kind of 종류 선택. */
    private static void addBlock(IceBlockActivity ice, int pos, int kind) {
        // selectAct opens the row's action dialog; item 0 in it and then item kind in the next
        // dialog are chosen, with idle after each click so the next dialog is showing.
        ice.selectAct(pos);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        shadowOf(dialog()).clickOnItem(kind);
        idle();
    }

    /** Selects the item and makes sure the spinner's listener heard it. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly so that its effect happens now instead of waiting for a
        // later layout pass.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** The bot's editor once it has shown the saved file, with source typed in and saved by 저장. */
    private ScriptActivity edit(String name, String source) {
        // The editor is built inside afterThreads so that the saved file is loaded before the
        // source is typed over it.
        ScriptActivity editor = afterThreads(() -> Robolectric.buildActivity(ScriptActivity.class,
                new Intent(app, ScriptActivity.class).putExtra("name", name)).setup().get());
        find(editor.findViewById(android.R.id.content), CodeEditor.class).get(0).setText(source);
        // Menu item 1 is the save action, so the returned editor already has the source on disk.
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        return editor;
    }

    /** Types msg in the bot's debug room and waits for the bot's answer to show. */
    private void askInDebugRoom(String name, int type, String msg, String answer) {
        // The debug room needs both the bot name and its type in the intent.
        DebugRoom room = Robolectric.buildActivity(DebugRoom.class, new Intent(app, DebugRoom.class).putExtra("name", name).putExtra("type", type)).setup().get();
        View content = room.findViewById(android.R.id.content);
        find(content, EditText.class).get(0).setText(msg);
        button(content, "전송").performClick();
        // Wrapping the answer in line breaks requires it to match a whole line of the shown text,
        // not a fragment.
        waitFor(() -> texts(content).contains("\n" + answer + "\n"));
    }

    private static Button button(View root, String text) {
        // Optional.get throws if no button has that exact text.
        return find(root, Button.class).stream().filter(b -> b.getText().toString().equals(text)).findFirst().get();
    }

}
