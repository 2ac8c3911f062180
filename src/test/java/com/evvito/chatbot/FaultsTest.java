/*
 * Covers failure paths and one nested layout in the chat bot. It shows an ice-block condition with
 * a reply one level deeper in the list, and compiles it with matching indentation. It checks that
 * a CoffeeScript syntax error keeps the bot's earlier scope and gives one toast. A compiler that
 * fails to load leaves no Rhino Context entered, and neither does a script call through the bridge
 * that throws. A fresh install reports its JavaScript version. The tests share static state in
 * `KakaoTalkListener.data` and `CoffeeScriptCompiler`. The compiler test restores that state in a
 * `finally` block so later tests still find a loaded compiler.
 */
package com.evvito.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.chatbot.BotApi.Bridge;
import com.evvito.library.CodeEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class FaultsTest extends AppTest {

    /**
     * A valid CoffeeScript response that replies "c " plus the message. It gives the bot a working
     * scope before a broken script is compiled over it.
     */
    static final String COFFEE = "response = (room, msg, sender, isGroupChat, replier) ->\n  replier.reply \"c \" + msg\n";

    /**
     * An activity whose getAssets() gives the AssetManager set on it. AssetManager is final, so the
     * broken one is a real AssetManager over a small zip with assets/coffee-script.js.
     */
    public static class AssetsActivity extends Activity {
        /**
         * While null, `getAssets` falls back to the activity's real assets.
         */
        AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets != null ? assets : super.getAssets();
        }
    }

    @Test
    public void iceBlockReplyInsideAConditionShowsAndCompilesOneLevelDeeper() {
        // The four blocks are, in order, the entry function, an `if` opening, a reply inside it
        // and the closing brace that ends the condition.
        IceBlockData entry = new IceBlockData("채팅이 수신되면", 1, "function response(room, msg, sender, isGroupChat, replier) {", -1);
        IceBlockData condition = new IceBlockData("수신된 채팅이 핑과(와) 같을때, ", 1, "if (msg == \"핑\") {", 1);
        IceBlockData reply = new IceBlockData("퐁(이)라고 답장", 2, "replier.reply(\"퐁\");", 0);
        IceBlockData end = new IceBlockData("조건 끝", 1, "}", 3);
        // The blocks are joined into one JSON array and stored as the bot's `botData.json`.
        bot("nested", 6, "botData.json", "[" + entry.toJson() + ", " + condition.toJson() + ", " + reply.toJson() + ", " + end.toJson() + "]");
        IceBlockActivity ice = Robolectric.buildActivity(IceBlockActivity.class, new Intent(app, IceBlockActivity.class).putExtra("name", "nested")).setup().get();

        ListView list = find(ice.findViewById(android.R.id.content), ListView.class).get(0);
        // Adapter positions 1 and 2 are the condition row and the reply row.
        String conditionRow = ((TextView) list.getAdapter().getView(1, null, list)).getText().toString();
        String replyRow = ((TextView) list.getAdapter().getView(2, null, list)).getText().toString();
        assertTrue(conditionRow + "|" + replyRow, conditionRow.contains("조건:") && replyRow.endsWith("퐁(이)라고\u00a0답장"));
        // Nesting must be visible: the reply row starts further right than the condition row, and
        // the condition row is itself indented.
        assertTrue(conditionRow + "/" + replyRow, indent(replyRow) > indent(conditionRow) && indent(conditionRow) > 0);

        // The compiled script is split into lines so the reply can be located relative to the `if`
        // line.
        List<String> lines = Arrays.asList(IceBlockCompiler.compile(ice, ice.data, null).split("\n"));
        int ifLine = lines.indexOf("    if (msg == \"핑\") {");
        // Requiring an index above 0 shows that the `if` is present and does not come before the
        // function header.
        assertTrue(String.join("\n", lines), ifLine > 0);
        // Indentation is four spaces per level: the `if` sits at 4, the reply at 8 and the closing
        // brace back at 4.
        assertEquals("        replier.reply(\"퐁\");", lines.get(ifLine + 1));
        assertEquals("    }", lines.get(ifLine + 2));
    }

    @Test
    public void coffeeSyntaxErrorFromTheEditorToastsOnceAndKeepsTheOldScope() {
        bot("brokenCoffee", 2, "response.coffee", COFFEE);
        ScriptActivity editor = afterThreads(() -> Robolectric.buildActivity(ScriptActivity.class,
                new Intent(app, ScriptActivity.class).putExtra("name", "brokenCoffee")).setup().get());
        // The compiler is set up with the editor as its context before any menu item compiles the
        // script.
        CoffeeScriptCompiler.init(editor);
        afterThreads(() -> editor.onOptionsItemSelected(new RoboMenuItem(2)));
        ScriptableObject scope = KakaoTalkListener.data.get("brokenCoffee");
        // The latest toast is the failure message, so a failed first compile reports its reason.
        assertNotNull(ShadowToast.getTextOfLatestToast(), scope);

        // The new text has unbalanced parentheses, so compiling it has to fail.
        find(editor.findViewById(android.R.id.content), CodeEditor.class).get(0).setText("response = (room, msg ->\n  replier.reply(\n");
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        // Toasts are cleared after item 1, so the count below covers only what item 2 shows.
        ShadowToast.reset();
        afterThreads(() -> editor.onOptionsItemSelected(new RoboMenuItem(2)));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("커피 스크립트 컴파일 실패"));
        assertEquals(1, ShadowToast.shownToastCount());
        // The bot keeps the exact scope object from the valid script, so the failed compile
        // replaced nothing.
        assertSame(scope, KakaoTalkListener.data.get("brokenCoffee"));
    }

    @Test
    public void failedCompilerLoadLeavesTheCompilerNotReadyAndNoContextEntered() throws Exception {
        File apk = new File(sdcard, "broken-assets.apk");
        // The zip acts as an APK whose only asset is a truncated `coffee-script.js`, so the
        // compiler's source exists but cannot be evaluated.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/coffee-script.js"));
            zip.write("var CoffeeScript = (function ( {".getBytes("UTF-8"));
            zip.closeEntry();
        }
        AssetManager broken = new AssetManager();
        // `addAssetPath` returns 0 when the path cannot be added, so a non-zero result means the
        // broken asset is reachable.
        assertTrue(broken.addAssetPath(apk.getAbsolutePath()) != 0);
        AssetsActivity activity = Robolectric.buildActivity(AssetsActivity.class).create().get();
        activity.assets = broken;

        // The compiler's static scope is saved and cleared so `init` starts from the not-ready
        // state. The `finally` block puts it back for later tests.
        Field scope = CoffeeScriptCompiler.class.getDeclaredField("scope");
        scope.setAccessible(true);
        Object loaded = scope.get(null);
        scope.set(null, null);
        try {
            CoffeeScriptCompiler.init(activity);
            fail("the broken compiler loaded");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to init Coffee Script Compiler"));
            assertFalse(CoffeeScriptCompiler.isReady());
            // Rhino returns null here only when no Context is entered on this thread, so the
            // failed load must have exited the one it entered.
            assertEquals(null, Context.getCurrentContext());
        } finally {
            scope.set(null, loaded);
        }
    }

    @Test
    public void failedBridgeCallLeavesNoContextEntered() throws Exception {
        bot("bridged", 1, null, null);
        // `loadScript` returns null on success.
        assertEquals(null, KakaoTalkListener.loadScript(app, "var x = 1;", "bridged"));
        AtomicReference<String> found = new AtomicReference<>();
        // The call runs on a new thread, so the Context check sees only what the bridge left on
        // that thread.
        Thread thread = new Thread(() -> {
            ArrayList<String> left = new ArrayList<>();
            try {
                Bridge.evaluateStringIn("bridged", "throw 1");
                left.add("bridge did not throw");
            } catch (RuntimeException expected) {
            }
            if (Context.getCurrentContext() != null) left.add("bridge left a context");
            // Problems are gathered as a list string; "[]" means none were found.
            found.set(left.toString());
        });
        thread.start();
        // If the thread has not finished within 60 seconds, `found` is still null and the
        // assertion fails.
        thread.join(60000);
        assertEquals("[]", found.get());
    }

    @Test
    public void botGetJsVersionOnAFreshInstallNamesEcmaScript6() {
        // Deleting the stored version file makes the bot see a fresh install.
        new File(sdcard + "/ChatBot/jsVers").delete();
        bot("version", 1, null, null);
        assertEquals(null, KakaoTalkListener.loadScript(app, "function response(room, msg, sender, isGroupChat, replier) {\n"
                + "  replier.reply(Bot.getJsVersion());\n}", "version"));
        Recorder replier = new Recorder();
        // The arguments are room, message, sender, isGroupChat, the recording replier and a sixth
        // null.
        assertTrue(KakaoTalkListener.callScriptsMethod("response", new Object[]{"room", "ver", "kim", false, replier, null}, "version"));
        assertEquals(List.of("ECMA Script 6"), replier.said);
    }

    /** Leading spaces, non-breaking ones included. */
    private static int indent(String text) {
        int n = 0;
        while (n < text.length() && (Character.isWhitespace(text.charAt(n)) || text.charAt(n) == '\u00a0')) n++;
        return n;
    }

}
