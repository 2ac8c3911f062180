/*
 * Shows one bot's script source in a plain EditText under a toolbar, with a switch that turns the
 * bot on or off, and offers save, reload, debug room and log view from the options menu. onCreate
 * reads the bot name from the intent and the bot type from the bot's stored data. It keeps both in
 * fields that sourcePath, the menu handlers and highlight read later, so those have what they need
 * only once onCreate has got past the type lookup. The editor exists only while the global
 * showCode setting is on, and keyword colouring is added only when highlight is also on. Saving
 * writes the editor text back to the same file it was loaded from.
 */
package com.evvito.chatbot;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.library.CodeEditor;

/**
 * The legacy code editor, opened by MainActivity instead of ScriptActivity while the
 * "useLegacyEditor" setting is on. The "showCode" and "highlight" settings only act here.
 */
public class ScriptActivityLegacy extends AppCompatActivity {

    /**
     * Root of external storage, read once when the activity object is built; sourcePath appends
     * the bot folder to it.
     */
    private final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Null while "showCode" is off, in which case saving is refused.
     */
    private EditText editor;
    /**
     * The bot's language number, parsed from its stored "type" data; it picks the file extension,
     * the keyword list and the value sent to the debug room, and stays -1 when that data cannot be
     * parsed.
     */
    private int type = -1;
    /**
     * Bot name from the "name" intent extra; it keys the bot's data, settings and folder and is
     * passed on to the reload, debug room and log screens.
     */
    private String name;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 to 3 are the cases handled in onOptionsItemSelected: save, reload, debug room
        // and log view. Only the first two get icons in the toolbar, and only when there is room.
        menu.add(0, 0, 0, "저장").setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 1, 0, "리로드").setIcon(R.drawable.reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 0, "디버깅 룸");
        menu.add(0, 3, 0, "로그 보기");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An exception from any handler, such as a failed save, is shown as a toast instead of
        // ending the activity.
        try {
            switch (item.getItemId()) {
                case 0:
                    if (editor == null) {
                        toast("소스 코드가 표시되지 않은 상태에서는 저장할 수 없습니다.");
                        break;
                    }
                    // Writes to the file the editor was filled from, so for a type 1 bot named 옛봇
                    // the text goes to …/ChatBot/BotData/옛봇/response.js.
                    Bot.saveFile(sourcePath(), editor.getText().toString());
                    toast("저장되었습니다.");
                    break;

                case 1:
                    // Api.reload handles every bot type and shows its own result toasts.
                    new Thread(new Runnable() {
                        public void run() {
                            com.evvito.chatbot.BotApi.Api.reload(name);
                        }
                    }).start();
                    break;

                case 2:
                    Intent intent = new Intent(ScriptActivityLegacy.this, DebugRoomLegacy.class);
                    intent.putExtra("name", name);
                    // The debug room is given the type as well as the name; for a type 1 bot the
                    // extra arrives as 1.
                    intent.putExtra("type", type);
                    startActivity(intent);
                    break;

                case 3:
                    Intent in = new Intent(ScriptActivityLegacy.this, LogActivity.class);
                    in.putExtra("name", name);
                    startActivity(in);
                    break;
            }
        } catch (Exception e) {
            toast(e.toString());
        }
        // Each of the four ids is handled above; the superclass result is returned for every id.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        name = getIntent().getStringExtra("name");
        try {
            // parseInt throws when the stored type is missing or not a number. The catch then
            // returns before any view is set, so the screen stays empty.
            type = Integer.parseInt(Bot.readData(name, "type"));
        } catch (Exception e) {
            toast("정상적인 봇이 아닙니다. 봇 종류를 불러올 수 업습니다.");
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        Toolbar toolbar = Bot.createTitle(this, name);
        setSupportActionBar(toolbar);
        layout.addView(toolbar);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Ten density-independent pixels, converted once and reused for all four sides.
        int padding = dip2px(10);
        content.setPadding(padding, padding, padding, padding);

        Switch botEnable = new Switch(this);
        botEnable.setText("봇 활성화");
        botEnable.setTextSize(16);
        botEnable.setTextColor(Color.DKGRAY);
        // The checked state comes from the bot's own "botOn" setting and is set before the
        // listener is attached, so the initial value is neither saved again nor toasted.
        botEnable.setChecked(Bot.loadSettings(name, "botOn"));
        botEnable.setPadding(dip2px(5), dip2px(5), dip2px(5), dip2px(10));
        botEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once, with no separate confirm step.
                Bot.saveSettings(name, "botOn", isChecked);
                if (isChecked) {
                    toast(name + "(이)가 활성화되었습니다.");
                } else {
                    toast(name + "(이)가 비활성화되었습니다.");
                }
            }
        });
        content.addView(botEnable);

        // A global setting, not a per-bot one; when it is off, the editor field stays null and the
        // save item refuses to write.
        if (Bot.loadSettings("showCode")) {
            editor = new EditText(this);
            editor.setTypeface(Typeface.MONOSPACE);
            editor.setGravity(Gravity.TOP | Gravity.START);
            editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Set after the input type, which would otherwise reset it.
            editor.setHorizontallyScrolling(Bot.loadSettings("wordwrap"));
            // When Bot.readFile gives null, the editor is left empty.
            String source = Bot.readFile(sourcePath());
            if (source != null) editor.setText(source);
            if (Bot.loadSettings("highlight")) {
                // The watcher is attached only after the loaded text is set, so this first pass
                // colours the loaded source; after that, every edit recolours the text through
                // afterTextChanged.
                highlight(editor.getText());
                editor.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        highlight(s);
                    }
                });
            }
            content.addView(editor);
        } else {
            TextView notice = new TextView(this);
            notice.setText("소스 코드가 표시되지 않는 상태입니다.\n환경 설정 › 소스 코드 표시를 켜면 이곳에 소스 코드가 표시됩니다.");
            notice.setTextSize(16);
            notice.setTextColor(Color.DKGRAY);
            notice.setPadding(dip2px(5), dip2px(5), dip2px(5), dip2px(5));
            content.addView(notice);
        }

        // The toolbar stays fixed, while the switch and the editor or notice scroll together
        // inside this full-size ScrollView.
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scroll.addView(content);
        layout.addView(scroll);

        setContentView(layout);
    }

    /**
     * Builds the source path from the storage root, the bot name and the extension for its type;
     * type 1 gives response.js.
     */
    private String sourcePath() {
        return sdcard + "/ChatBot/BotData/" + name + "/response." + Bot.typeToEx(type);
    }

    private void highlight(Editable e) {
        try {
            // CodeEditor.keywords falls back to the JavaScript list for any type other than 2 to
            // 5, including -1. Errors from the colouring are caught and shown as a toast, so they
            // do not escape the text watcher.
            Utils.codeHighlight(e, CodeEditor.keywords(type), CodeEditor.NUMBERS, true, type);
        } catch (Exception ex) {
            toast(ex.toString());
        }
    }

    private int dip2px(int dp) {
        // Rounds up so small sizes never shrink to zero: at density 2.75, 5 dp is 13.75 px and
        // becomes 14.
        return (int) Math.ceil(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Posts to the UI thread, so it can be called from background threads.
     */
    private void toast(final String text) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show());
    }
}
