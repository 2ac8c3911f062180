/*
 * Shows the entries of a chat-bot log as a scrollable list. With no "name" extra it shows the
 * global log; with one, it shows that name's log from the per-name map. A tap only shows a hint
 * toast, and a long press copies the tapped entry to the clipboard. The options menu can clear the
 * shown log and then recreate the screen, or close it. The adapter is backed directly by the
 * shared lists in KakaoTalkListener, so clearing them empties the list view.
 */
package com.evvito.chatbot;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class LogActivity extends AppCompatActivity {

    /**
     * Null selects the global log; set once in onCreate from the intent extra and read again by
     * the clear-log menu item.
     */
    private String name;

    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 0:
                    if (name == null) {
                        KakaoTalkListener.globalLog.clear();
                        toast("글로벌 로그가 초기화되었습니다.");
                    } else {
                        // Guarded because this name may have no list yet; the confirmation toast
                        // still appears in that case.
                        if (KakaoTalkListener.log.get(name) != null) KakaoTalkListener.log.get(name).clear();
                        toast(name + "의 로그가 초기화되었습니다.");
                    }
                    // Rebuilds the activity so the list is drawn again from the now-empty backing
                    // list.
                    recreate();
                    break;
                case 1:
                    finish();
                    break;
            }
        } catch (Exception e) {
            toast(e.toString());
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        try {
            // Item ids 0 and 1 must match the cases handled in onOptionsItemSelected.
            menu.add(0, 0, 0,"로그 초기화");
            menu.add(0, 1, 0,"나가기");
        } catch (Exception e) {
            toast(e.toString());
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = Bot.createTitle(this, "채팅 자동응답 봇 로그");
        setSupportActionBar(toolbar);
        layout.addView(toolbar);
        name = getIntent().getStringExtra("name");
        ArrayList<String> log;
        if (name == null) {
            log = KakaoTalkListener.globalLog;
        } else {
            // For an unknown name a new empty list is shown but not stored in the map, so later
            // entries for that name will not appear here until the screen is reopened.
            if (KakaoTalkListener.log.get(name) == null) log = new ArrayList<>();
            else log = KakaoTalkListener.log.get(name);
            toolbar.setTitle("채팅 자동응답 봇 로그 (" + name + ")");
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter(this, R.layout.ice_block, log));
        // The long-press listener reads this same list the adapter uses, so a clicked position
        // indexes the entry that is displayed.
        final ArrayList<String> finalLog = log;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toast("길게 누르면 복사됩니다.");
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", finalLog.get(position));
                clipboard.setPrimaryClip(clip);
                toast("클립보드로 복사되었습니다.");
                // Returning true consumes the long press, so the short-click hint toast does not
                // fire as well.
                return true;
            }
        });
        int p = dp(10);
        listView.setPadding(p, p, p, dp(5));
        layout.addView(listView);
        layout.setBackgroundColor(Color.WHITE);
        setContentView(layout);
    }

    /**
     * Converts dp to pixels, rounding up; for example, 10 dp at density 2.75 gives 27.5, which
     * becomes 28.
     */
    private int dp(int dp) {
        return (int) Math.ceil(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Posts to the UI thread so it can be called from any thread.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
