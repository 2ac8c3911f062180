package com.evvito.chatbot;

import android.app.Application;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in Robolectric, the Android host here, as Android does after the permission
 * guide: storage and notification access granted, the listener created, MainActivity launched.
 * Prints the main screen. -Dsdcard=DIR uses DIR as the device's storage (its ChatBot/ folder).
 * Not a test: run it with mvn -q test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // Without -Dsdcard the device's storage stays at Robolectric's default directory.
        if (System.getProperty("sdcard") != null) ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")));
        Application app = RuntimeEnvironment.getApplication();
        AppTest.grant(app);
        // The listener exists before MainActivity starts, in the same order as on a device after
        // the guide.
        Robolectric.buildService(KakaoTalkListener.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = AppTest.find(main.getWindow().getDecorView(), Toolbar.class).get(0);
        Switch mainSwitch = AppTest.find(toolbar, Switch.class).get(0);
        System.out.println(toolbar.getTitle() + "  [" + (mainSwitch.isChecked() ? "ON" : "OFF") + "]");
        LinearLayout list = (LinearLayout) AppTest.find(main.getWindow().getDecorView(), ScrollView.class).get(0).getChildAt(0);
        for (Switch row : AppTest.find(list, Switch.class)) {
            // The bot's name is the first child of the first child of the switch's parent; this
            // depends on the row layout.
            TextView name = (TextView) ((LinearLayout) ((LinearLayout) row.getParent()).getChildAt(0)).getChildAt(0);
            // Collapses runs of whitespace, non-breaking spaces included, into single spaces so
            // each bot fits on one line.
            System.out.println(" - " + (name.getText() + " | " + row.getText()).replaceAll("[\\s\u00a0]+", " ").trim() + "  [" + (row.isChecked() ? "ON" : "OFF") + "]");
        }
        // The last child of the list holds the footer text.
        System.out.println(((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString().trim());
    }
}
