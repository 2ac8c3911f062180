/*
 * Covers the first screens a user sees. The main list shows each bot with its kind switch and
 * glyph font, and the permission guide replaces that list when access is missing. The API menu
 * opens dialogs or web pages from assets, and the license screen shows every licence file. The
 * lecture examples are shown from the WebView bridge thread, then loaded as scripts and answered
 * in the debug room. A local HTTP server feeds the parsing example a known page title. The `call`
 * helper reaches private methods by reflection, and `asset` reads asset text so the tests can
 * compare it with what the screens show.
 */
package com.evvito.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The screens a user meets first and the assets they read. */
public class MainScreenTest extends AppTest {

    /**
     * Looks up a declared method by the runtime classes of its arguments. `Integer` is mapped to
     * `int` so methods with primitive int parameters match; every other argument must match its
     * exact class. `getDeclaredMethod` searches only the target's own class, not its superclasses.
     * For example, `call(page, "showExamples", 2)` finds `showExamples(int)`.
     */
    private static void call(Object target, String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        Method m = target.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(target, args);
    }

    private String asset(String path) throws Exception {
        // Reads a whole asset as text through the app's own reader, the same way the app reads it.
        return Bot.readData(app.getAssets().open(path));
    }

    private static Switch switchLabelled(View root, String label) {
        // Returns the first switch whose label contains the text, and throws an `AssertionError`
        // if none does.
        for (Switch s : find(root, Switch.class)) if (s.getText().toString().contains(label)) return s;
        throw new AssertionError("no switch " + label);
    }

    @Test
    public void mainScreenListsEachBotWithItsKindSwitchAndAssetFont() {
        bot("심플봇", 0, "botData.txt", "");
        bot("자바봇", 1, "response.js", "function response() {}");
        // The JavaScript bot is switched off so its switch shows the unchecked state.
        Bot.saveSettings("자바봇", "botOn", false);
        View root = content(Robolectric.buildActivity(MainActivity.class).setup().get());
        String text = texts(root);
        assertTrue(text, text.contains("심플봇") && text.contains("자바봇"));
        assertTrue(text.contains("© 2018-2020 Example Developer"));
        assertTrue(switchLabelled(root, "종류: 단순 자동응답").isChecked());
        assertFalse(switchLabelled(root, "언어: 자바스크립트").isChecked());
        // Each bot row shows an "E" glyph in a font loaded from assets. Two bots give exactly two
        // glyphs, and neither uses the default typeface.
        int glyphs = 0;
        for (TextView t : find(root, TextView.class)) {
            if (!t.getText().toString().equals("E")) continue;
            glyphs++;
            assertNotNull(t.getTypeface());
            assertNotEquals(Typeface.DEFAULT, t.getTypeface());
        }
        assertEquals(2, glyphs);
    }

    @Test
    public void withoutPermissionsTheGuideReplacesTheBotList() {
        bot("가려진봇", 1, "response.js", "");
        // Denied storage permissions and an empty notification-listener list together make the
        // main screen show the permission guide.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = content(main);
        String text = texts(root);
        assertTrue(text, text.contains("내장메모리 접근 권한"));
        assertFalse(text.contains("가려진봇"));
        boolean button = false;
        for (Button b : find(root, Button.class)) button |= b.getText().toString().equals("권한 허용하기");
        assertTrue(button);
        // Even with the guide showing, menu item 0 is handled and explains with a toast that bots
        // cannot be used yet.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("아직 봇을 사용하실 수 없습니다."));
    }

    @Test
    public void apiListsAndApiPagesShowTheirAssets() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Indexed by menu item. Items 0, 3 and 4 open a dialog containing the given text. Items 1
        // and 2 (null) start `ApiInfoActivity` instead, with the `lua` extra true only for item 1.
        String[] expected = {"[[보낸사람]]", null, null, "#만약", "'/내장메모리/ChatBot/header/'"};
        for (int item = 0; item < 5; item++) {
            // The API chooser is opened again for each item, and the latest dialog is clicked.
            call(main, "selectApi");
            shadowOf(dialog()).clickOnItem(item);
            idle();
            if (expected[item] != null) {
                assertTrue(item + "", shadowOf(dialog()).getMessage().toString().contains(expected[item]));
            } else {
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(ApiInfoActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(item == 1, started.getBooleanExtra("lua", false));
            }
        }
        // Each row holds the `lua` flag, the page file and a string that file must contain.
        String[][] pages = {{"false", "api.html", "replier.reply"}, {"true", "api_lua.html", "split"}};
        for (String[] page : pages) {
            Intent intent = new Intent(app, ApiInfoActivity.class).putExtra("lua", Boolean.parseBoolean(page[0]));
            WebView web = find(content(Robolectric.buildActivity(ApiInfoActivity.class, intent).setup().get()), WebView.class).get(0);
            assertEquals("file:///android_asset/apiInfo/" + page[1], shadowOf(web).getLastLoadedUrl());
            assertTrue(asset("apiInfo/" + page[1]).contains(page[2]));
        }
    }

    @Test
    public void lectureExamplesOpenAndAnswerInTheDebugRoom() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back to build the parsing example's
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><head><title>로컬 페이지</title></head><body>hi</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // the page calls the app on WebView's bridge thread, a thread with a looper of its own
        HandlerThread bridgeThread = new HandlerThread("JavaBridge");
        bridgeThread.start();
        try {
            LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class, new Intent(app, LectureActivity.class).putExtra("type", 0)).setup().get();
            assertEquals("file:///android_asset/kakaobot/index.html", shadowOf(lecture.web).getLastLoadedUrl());
            Object page = shadowOf(lecture.web).getJavascriptInterface("android");
            String[] titles = {"특정 말이 수신되면 반응", "특정 말이 포함되면 반응", "따라하기", "현재 날짜 및 시간", "파싱"};
            // The answers are regular expressions matched against a whole `TextView` text. Example
            // 3 expects a date and time such as "2020년 3월 1일 9시 5분", and example 4 expects the
            // local page's title.
            String[] inputs = {"안녕", "아 배고파요", "/따라하기 hello", "/시간", "/제목 http://127.0.0.1:" + server.getAddress().getPort() + "/"};
            String[] answers = {"안녕하세요!", "밥 드세요!", "hello", "\\d{4}년 \\d+월 \\d+일 \\d+시 \\d+분", "로컬 페이지"};
            for (int n = 0; n < 5; n++) {
                // The dialog is recorded before the call so the check can tell whether the call
                // showed one directly off the UI thread.
                Object shown = dialog();
                int type = n;
                Handler bridge = new Handler(bridgeThread.getLooper());
                CountDownLatch done = new CountDownLatch(1);
                // `showExamples` runs on the bridge thread as the WebView would call it. The latch
                // is counted down from a second post, so the wait also covers work the call queued
                // on that thread.
                bridge.post(() -> {
                    try {
                        call(page, "showExamples", type);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    bridge.post(done::countDown); // after whatever the call left on the bridge thread
                });
                assertTrue(done.await(10, TimeUnit.SECONDS));
                // The dialog must not change until the main looper runs, so the call has to hand
                // the dialog to the UI thread.
                assertSame("a dialog was shown off the UI thread", shown, dialog());
                // Running the main looper shows the dialog that the bridge call posted.
                idle();
                assertEquals(titles[n], shadowOf(dialog()).getTitle().toString());
                assertTrue(shadowOf(dialog()).getMessage().toString().contains("function response"));

                String name = "예제" + n;
                // The same example asset is loaded as a bot named by its index; null means it
                // loaded.
                assertNull(KakaoTalkListener.loadScript(app, asset("examples/" + n + ".js"), name));
                Intent intent = new Intent(app, DebugRoom.class).putExtra("name", name).putExtra("type", 1);
                View room = content(Robolectric.buildActivity(DebugRoom.class, intent).setup().get());
                find(room, EditText.class).get(0).setText(inputs[n]);
                for (Button b : find(room, Button.class)) if (b.getText().toString().equals("전송")) b.performClick();
                String answer = answers[n];
                // Answers arrive asynchronously, so the room's text views are polled until one
                // matches.
                waitFor(() -> {
                    for (TextView t : find(room, TextView.class)) if (t.getText().toString().matches(answer)) return true;
                    return false;
                });
            }
        } finally {
            // The server and bridge thread are stopped even when an assertion fails part-way
            // through.
            server.stop(0);
            bridgeThread.quit();
        }
    }

    @Test
    public void licenseScreenShowsEveryLicenceText() throws Exception {
        // Toasts are reset so the zero count below reflects only the license screen.
        ShadowToast.reset();
        String text = texts(content(Robolectric.buildActivity(LicenseActivity.class).setup().get()));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(text.contains("라이선스 정보 불러오기 실패"));
        assertTrue(text.contains("Mozilla Public License"));
        // Every file in `licenses/` must appear in full in the screen text.
        for (String file : app.getAssets().list("licenses")) assertTrue(file, text.contains(asset("licenses/" + file)));
    }
}
