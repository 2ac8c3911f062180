/*
 * Static, process-wide registry of Replier objects keyed by package name and then room name. It
 * also keeps the most recently added Replier per package and the package used in the latest
 * addSession call.
 */
package com.evvito.chatbot;

import java.util.HashMap;

public class SessionManager {
    private static HashMap<String, HashMap<String, KakaoTalkListener.Replier>> sessions = new HashMap<>();
    private static HashMap<String, KakaoTalkListener.Replier> lastSessions = new HashMap<>();
    private static String lastPackageName;

    public static void addSession(final String packageName, final String roomName, final KakaoTalkListener.Replier session) {
        // Creates the per-package room map on first use, so the put below never runs on null.
        if (sessions.get(packageName) == null) sessions.put(packageName, new HashMap<String, KakaoTalkListener.Replier>());
        sessions.get(packageName).put(roomName, session);
        // Replaces the previous entry, so getLastSession returns the Replier from whichever room
        // was added most recently for that package.
        lastSessions.put(packageName, session);
        lastPackageName = packageName;
    }

    public static KakaoTalkListener.Replier getSession(final String packageName, final String roomName) {
        if (sessions.get(packageName) == null) return null;
        return sessions.get(packageName).get(roomName);
    }

    public static KakaoTalkListener.Replier getLastSession(final String packageName) {
        return lastSessions.get(packageName);
    }

    /**
     * lastPackageName is left unchanged, so getLastReceivedPackage still returns the old package
     * after clearing.
     */
    public static void clearSession() {
        sessions.clear();
        lastSessions.clear();
    }

    public static String getLastReceivedPackage() {
        return lastPackageName;
    }
}
