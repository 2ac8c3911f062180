/*
 * Stores sender names as one newline-joined string under the app-wide key blackList. Every call
 * rereads the file, and any change writes the whole list back, so nothing is cached between calls.
 * add and remove are synchronized so their read-change-write cycles don't interleave.
 */
package com.evvito.chatbot;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Senders whose chats no bot answers, kept app-wide with Bot.saveData, one name a line.
 */
public class BlackList {

    private static final String KEY = "blackList";

    public static synchronized void add(String name) {
        ArrayList<String> list = list();
        // Skips duplicates, so the single removal in remove is enough to clear a name.
        if (!list.contains(name)) list.add(name);
        save(list);
    }

    public static synchronized void remove(String name) {
        ArrayList<String> list = list();
        list.remove(name);
        save(list);
    }

    public static boolean isBanned(String name) {
        return list().contains(name);
    }

    public static void clear() {
        save(new ArrayList<String>());
    }

    public static String[] getList() {
        ArrayList<String> list = list();
        return list.toArray(new String[list.size()]);
    }

    private static ArrayList<String> list() {
        String data = Bot.readData(KEY);
        ArrayList<String> list = new ArrayList<>();
        // Without this check an empty file would split into one empty name.
        if (data != null && !data.equals("")) list.addAll(Arrays.asList(data.split("\n")));
        return list;
    }

    private static void save(ArrayList<String> list) {
        Bot.saveData(KEY, TextUtils.join("\n", list));
    }
}
