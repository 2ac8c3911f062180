/*
 * Gives the rest of the app text storage under the external-storage folder ChatBot. The readData
 * and saveData pairs address either app-wide keys or per-bot keys, and readFile and saveFile do
 * the UTF-8 I/O beneath them: a failed read becomes null and a failed write becomes a toast.
 * Boolean settings are stored as the text true or false, with a caller-given default for a missing
 * file. initSettings should run first so that toast has the application context. Besides storage,
 * it deletes bot folders, maps bot types to extensions, builds title bars and expands #include
 * lines in bot sources.
 */
package com.evvito.chatbot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-wide helpers. Settings are plain files: app-wide ones directly under ChatBot/, a bot's own
 * ones inside its folder ChatBot/BotData/<name>/, so renaming or copying the folder carries them.
 */
public class Bot {

    /**
     * Set by initSettings; until then toast falls back to the listener service's context, and does
     * nothing if both are null.
     */
    private static Context appContext;
    /**
     * Matches a whole line holding only #include "path", with optional spaces around it; group 1
     * is the path, which may contain slashes but no quote, so '  #include "util/a.js"' gives
     * util/a.js.
     */
    private static final Pattern INCLUDE = Pattern.compile("^\\s*#include\\s+\"([^\"]+)\"\\s*$");

    public static String root() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ChatBot";
    }

    public static void initSettings(Context context) {
        appContext = context.getApplicationContext();
        // Making BotData up front means listing it later gives an empty array rather than null
        // when no bot exists yet.
        new File(root() + "/BotData/").mkdirs();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean checkNotiListener(Context context) {
        // True only when the user has granted this package notification access, which the listener
        // service needs in order to see chats.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static String readData(String key) {
        return readFile(root() + "/" + key);
    }

    public static void saveData(String key, String value) {
        saveFile(root() + "/" + key, value);
    }

    public static String readData(String name, String key) {
        return readFile(root() + "/BotData/" + name + "/" + key);
    }

    public static void saveData(String name, String key, String value) {
        saveFile(root() + "/BotData/" + name + "/" + key, value);
    }

    /**
     * Tests only that the file exists, so an empty file counts as present.
     */
    public static boolean checkData(String name, String key) {
        return new File(root() + "/BotData/" + name + "/" + key).exists();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readData(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1, then decodes all bytes at once, so a
            // multi-byte UTF-8 character split across two chunks stays whole.
            for (int n; (n = is.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    public static boolean loadSettings(String key) {
        return loadSettings(key, false);
    }

    public static boolean loadSettings(String key, boolean def) {
        return toBoolean(readData(key), def);
    }

    public static boolean loadSettings(String name, String key) {
        return loadSettings(name, key, false);
    }

    public static boolean loadSettings(String name, String key, boolean def) {
        return toBoolean(readData(name, key), def);
    }

    public static void saveSettings(String key, boolean b) {
        saveData(key, String.valueOf(b));
    }

    public static void saveSettings(String name, String key, boolean b) {
        saveData(name, key, String.valueOf(b));
    }

    private static boolean toBoolean(String value, boolean def) {
        // Only the text true, ignoring surrounding whitespace, is true; any other present value is
        // false, and def applies only when the file is missing or unreadable. For example '
        // true\n' gives true and 'TRUE' gives false.
        return value == null ? def : value.trim().equals("true");
    }

    /**
     * Null when the file is missing or can't be read.
     */
    public static String readFile(String path) {
        try {
            // FileNotFoundException is an IOException, so a missing file also yields null here.
            return readData(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveFile(String path, String text) {
        try {
            File file = new File(path);
            // Creates missing parent folders, so the first save into a new bot folder works.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed save is reported to the user and otherwise swallowed; the caller gets no
            // signal.
            toast("파일 저장 실패\n" + e.toString());
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The saved "type", or -1 when it is missing or not a number.
     */
    public static int getBotType(String name) {
        try {
            // A missing file makes readData null, so trim throws; that and a NumberFormatException
            // both land in the catch.
            return Integer.parseInt(readData(name, "type").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static String typeToEx(int type) {
        // Type 0, type 6 and any other unlisted value give null.
        switch (type) {
            case 1: return "js";
            case 2: return "coffee";
            case 3: return "lua";
            case 4: return "ls";
            case 5: return "vb";
            default: return null;
        }
    }

    public static void removeBot(String name) {
        // Only the files go; any scope or log kept in memory for the bot is left as it is.
        delete(new File(root() + "/BotData/" + name));
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // Children go first because File.delete removes only an empty folder; listFiles gives null
        // for a plain file, which ends the recursion.
        if (files != null) for (File f : files) delete(f);
        file.delete();
    }

    /**
     * The Rhino language version saved in Settings, ECMA Script 6 (200) when none is saved.
     */
    public static int getJsVersion() {
        String vers = readData("jsVers");
        return vers == null ? 200 : Integer.parseInt(vers.trim());
    }

    public static Toolbar createTitle(Activity activity, String title) {
        Toolbar toolbar = new Toolbar(activity);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setBackgroundColor(Color.argb(255, 76, 175, 80));
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margin and elevation are given in dp, multiplied by density and rounded up, so at
        // density 2.75 the 10 dp margin becomes 28 px and the elevation 14 px.
        params.setMargins(0, 0, 0, (int) Math.ceil(10 * density));
        toolbar.setLayoutParams(params);
        ViewCompat.setElevation(toolbar, (int) Math.ceil(5 * density));
        return toolbar;
    }

    /**
     * Shows a toast from any thread: MainService shows the "toast" extra on the main thread.
     */
    public static void toast(String msg) {
        Context context = appContext != null ? appContext : KakaoTalkListener.ctx;
        if (context == null) return;
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("toast", msg);
        context.startService(intent);
    }

    /**
     * Replaces each line #include "file" with the text of ChatBot/header/file. A header that
     * can't be read becomes a comment line and a line in the bot's log.
     */
    public static String sourceProcess(String source, String name, boolean isCoffee) {
        // The -1 limit keeps trailing empty lines, so rejoining with newlines reproduces the
        // source exactly, except for replaced lines.
        String[] lines = source.split("\n", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher m = INCLUDE.matcher(line);
            if (m.matches()) {
                // The header text is inserted as it is and not scanned again, so an #include
                // inside a header stays untouched.
                String header = readFile(root() + "/header/" + m.group(1));
                if (header == null) {
                    // The placeholder uses the comment syntax of the target language, # for
                    // CoffeeScript and // otherwise, so the script can still be parsed.
                    header = (isCoffee ? "# " : "// ") + line.trim() + " (헤더 파일을 찾을 수 없습니다)";
                    KakaoTalkListener.addLog(name, "헤더 파일을 찾을 수 없습니다: " + m.group(1));
                }
                line = header;
            }
            // Newlines go only between lines, so no extra trailing newline is added.
            if (i > 0) result.append('\n');
            result.append(line);
        }
        return result.toString();
    }
}
