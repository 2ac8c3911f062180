/*
 * Hosts a code editor for one bot's response script, chosen by the "name" intent extra, whose
 * stored bot type is read at start and then selects the file extension, the editor mode and the
 * hot-key set. onCreate builds every view in code: a toolbar, the editor in a scroll view with a
 * floating hot-key row at the bottom, all wrapped in a DrawerLayout whose left panel holds bot
 * settings and navigation. The script file is read on a worker thread and handed to the editor on
 * the UI thread. Toolbar actions open a search popup, write the editor text back to the file, or
 * reload the saved file into the running bot, compiling it first for some types. Every handler
 * reads the fields name and type, which onCreate sets once.
 */
package com.evvito.chatbot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.library.CodeEditor;
import com.google.vb2js.VbaJsConverter;

public class ScriptActivity extends AppCompatActivity {

    private DrawerLayout drawer = null;
    /**
     * Base directory for the per-bot paths "/ChatBot/BotData/<name>/response.<ext>" that saving,
     * loading and reloading all build.
     */
    private final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    private CodeEditor editor;
    /**
     * Stays -1 until onCreate parses the stored type; reloadScript acts only on 1 to 5, whose
     * files end in .js, .coffee, .lua, .ls and .vb.
     */
    private int type = -1;
    private String name;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0, 1 and 2 given here are the cases onOptionsItemSelected switches on.
        menu.add(0, 0, 0, "찾기").setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 1, 0, "저장").setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 0, "리로드").setIcon(R.drawable.reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 0:
                    searchWindow();
                    break;

                case 1:
                    String script = editor.getText().toString();
                    // Writes the current editor text over the response file; nothing is reloaded
                    // into the bot until the reload action is used.
                    Bot.saveFile(sdcard + "/ChatBot/BotData/" + name + "/response." + Bot.typeToEx(type), script);
                    toast("저장되었습니다.");
                    break;

                case 2:
                    // The progress popup is shown on the UI thread first; reloadScript then runs
                    // on a worker thread, so it must report through toast, and the popup is
                    // dismissed back on the UI thread once it returns. Reload reads the file on
                    // disk, so unsaved edits are not picked up.
                    PopupWindow window = reloadWindow();
                    new Thread(new Runnable() {
                        public void run() {
                            reloadScript();
                            runOnUiThread(() -> window.dismiss());
                        }
                    }).start();
                    break;

                default:
                    // Any other id, including the home-as-up button set in onCreate, toggles the
                    // left drawer.
                    if (drawer != null) {
                        if (drawer.isDrawerOpen(Gravity.LEFT)) {
                            drawer.closeDrawer(Gravity.LEFT);
                        } else {
                            drawer.openDrawer(Gravity.LEFT);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception from the chosen action is shown as a toast rather than ending the
            // activity.
            toast(e.toString());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        name = getIntent().getStringExtra("name");
        try {
            // The stored type must parse as an integer; if it is absent or malformed the method
            // returns before any view is built or content set.
            type = Integer.parseInt(Bot.readData(name, "type"));
        } catch (Exception e) {
            toast("정상적인 봇이 아닙니다. 봇 종류를 불러올 수 업습니다.");
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = Bot.createTitle(this, name);
        setSupportActionBar(toolbar);

        layout.addView(toolbar);

        //에디터 생성
        LinearLayout editorLayout = new LinearLayout(this);
        editorLayout.setOrientation(LinearLayout.VERTICAL);
        // The editor is built with the bot type, so it is created only after type has been parsed.
        editor = new CodeEditor(this, type);
        editorLayout.addView(editor);
        editorLayout.setPadding(dip2px(8), 0, 0, dip2px(30));

        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        editorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scroll.addView(editorLayout);
        // The FrameLayout stacks the hot-key row on top of the scroll view; createHotKeys gives
        // that row bottom gravity so it floats over the end of the editor.
        FrameLayout container = new FrameLayout(this);
        container.addView(scroll);
        container.addView(createHotKeys());
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        layout.addView(container);

        try {
            //메뉴 생성
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu_list);
            drawer = new DrawerLayout(this);

            // DrawerLayout treats its first child as the main content and the child with left
            // gravity as the sliding panel, so the main layout is added before the panel.
            drawer.addView(layout);
            drawer.addView(createDrawerLayout());

            setContentView(drawer);
        } catch (Exception e) {
            toast(e.toString());
            // A view may have only one parent, so the layout is detached from the failed drawer
            // before being set as the content directly.
            if (drawer != null) drawer.removeView(layout);
            setContentView(layout);
        }
        // The file is read off the UI thread; if it exists, its text is set on the UI thread and
        // the undo history is cleared so that loading it cannot be undone.
        new Thread(() -> {
            String script = Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response." + Bot.typeToEx(type));
            if (script != null) runOnUiThread(() -> {
                editor.setText(script);
                editor.clearHistory();
            });
        }).start();
    }

    /**
     * Builds the left drawer panel: a coloured header, a switch for the bot's "botOn" setting, and
     * a list of menu rows separated by divider lines, all in a scroll view. On an exception it
     * toasts and returns null; onCreate's addView then throws on the null child and falls back to
     * the plain layout.
     */
    private LinearLayout createDrawerLayout() {
        try {
            LinearLayout view = new LinearLayout(this);
            view.setOrientation(LinearLayout.VERTICAL);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            int padding = dip2px(10);

            TextView title0 = new TextView(this);
            title0.setText("vers. 3.10");
            title0.setTextSize(15);
            title0.setTextColor(Color.WHITE);
            title0.setBackgroundColor(Color.argb(0xff, 0x4c, 0xaf, 0x50));
            title0.setGravity(Gravity.RIGHT);
            title0.setPadding(padding, dip2px(5), padding, dip2px(5));
            view.addView(title0);

            TextView title = new TextView(this);
            title.setText("채팅 자동응답 봇");
            title.setTextSize(24);
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(Color.argb(0xff, 0x4c, 0xaf, 0x50));
            title.setPadding(dip2px(21), 0, padding, dip2px(6));
            view.addView(title);

            TextView subtitle = new TextView(this);
            subtitle.setText("\u24d2 2018-2020 Sample Author");
            subtitle.setTextSize(12);
            subtitle.setTextColor(Color.WHITE);
            subtitle.setBackgroundColor(Color.argb(0xff, 0x4c, 0xaf, 0x50));
            subtitle.setPadding(dip2px(21), 0, padding, dip2px(15));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, dip2px(10));
            subtitle.setLayoutParams(lp);
            view.addView(subtitle);


            int mPadding = dip2px(15);
            int mPadding2 = dip2px(13);

            Switch botEnable = new Switch(this);
            botEnable.setText("봇 활성화");
            botEnable.setTextSize(16);
            botEnable.setTextColor(Color.DKGRAY);
            // The switch reflects the saved "botOn" setting, and each toggle writes the new value
            // straight back through Bot.saveSettings.
            botEnable.setChecked(Bot.loadSettings(name, "botOn"));
            botEnable.setPadding(mPadding, mPadding2, mPadding, mPadding2);
            botEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Bot.saveSettings(name, "botOn", isChecked);
                    if (isChecked) {
                        toast(name + "(이)가 활성화되었습니다.");
                    } else {
                        toast(name + "(이)가 비활성화되었습니다.");
                    }
                }
            });
            layout.addView(botEnable);
            // Each row's view id is set to its index in this array, and the click handler switches
            // on that id, so the order here must match the cases below.
            String[] menu = new String[]{"스크립트 액티비티", "디버깅 룸", "로그 보기", "로그 초기화", "봇 설정", "닫기"};

            TextView[] item = new TextView[menu.length];

            for (int i = 0; i < menu.length; i++) {
                layout.addView(makeLine());

                item[i] = new TextView(this);
                item[i].setText(menu[i]);
                item[i].setId(i);
                item[i].setTextSize(16);
                item[i].setTextColor(Color.DKGRAY);
                item[i].setPadding(mPadding, mPadding2, mPadding, mPadding2);
                item[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 0: //스크립트 액티비티
                                // Bot types 3 and 4 are turned away with a toast; every other type
                                // opens BotScriptActivity for the same bot.
                                if (type == 3) {
                                    toast("루아 봇은 스크립트 액티비티를 지원하지 않습니다");
                                } else if (type == 4) {
                                    toast("라코스크립트는 스크립트 액티비티를 지원하지 않습니다");
                                } else {
                                    Intent intent = new Intent(ScriptActivity.this, BotScriptActivity.class);
                                    intent.putExtra("name", name);
                                    startActivity(intent);
                                }
                                break;
                            case 1: //디버깅 룸
                                Intent intent = new Intent(ScriptActivity.this, DebugRoom.class);
                                intent.putExtra("name", name);
                                intent.putExtra("type", type);
                                startActivity(intent);
                                break;
                            case 2: //로그 확인
                                Intent in = new Intent(ScriptActivity.this, LogActivity.class);
                                in.putExtra("name", name);
                                startActivity(in);
                                break;
                            case 3: //로그 초기화
                                // Log entries are looked up by bot name; when this bot has none,
                                // the toast is still shown.
                                if (KakaoTalkListener.log.get(name) != null) KakaoTalkListener.log.get(name).clear();
                                toast("로그가 초기화 되었습니다.");
                                break;
                            case 4: //설정
                                openSettings();
                                break;
                            case 5: //닫기
                                if (drawer != null) drawer.closeDrawer(Gravity.LEFT);
                                break;
                        }
                    }
                });
                layout.addView(item[i]);
            }

            int mPadding3 = dip2px(5);
            layout.setPadding(mPadding3, mPadding3, mPadding3, mPadding3);
            ScrollView sv = new ScrollView(this);
            sv.addView(layout);

            // Left gravity on the panel's layout params is what DrawerLayout uses to treat it as
            // the left drawer.
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.LEFT;
            view.setLayoutParams(params);
            view.setBackgroundColor(Color.WHITE);
            view.addView(sv);
            return view;
        } catch (Exception e) {
            toast(e.toString());
            return null;
        }
    }

    private HorizontalScrollView createHotKeys() {
        HorizontalScrollView hv = new HorizontalScrollView(this);
        try {
            LinearLayout container = new LinearLayout(this);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Every key shares one 30x35 dp params object with 1 dp margins on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dip2px(30), dip2px(35));
            int gap = dip2px(1);
            params.setMargins(gap, gap, gap, gap);

            // the first two keys are undo and redo, the rest insert their character
            char[] chars = type == 4 ? "←→#{}();=.'\"+-*/\\:[]&|<>".toCharArray() : "←→{}();=.'\"+-*/\\:[]&|<>".toCharArray();
            TextView[] keys = new TextView[chars.length];
            for (int i = 0; i < chars.length; i++) {
                keys[i] = new TextView(this);
                keys[i].setText("" + chars[i]);
                keys[i].setTextSize(15);
                keys[i].setTextColor(Color.WHITE);
                // Each key's id is its index in chars, which the click handler uses both to pick
                // the case and to read the character to insert.
                keys[i].setId(i);
                keys[i].setLayoutParams(params);
                keys[i].setGravity(Gravity.CENTER);
                keys[i].setBackgroundColor(Color.argb(90, 210, 210, 210));
                keys[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 0:
                                if (!editor.undo()) {
                                    toast("더 이상 되돌릴 내용이 없습니다.");
                                }

                                break;

                            case 1:
                                if (!editor.redo()) {
                                    toast("더 이상 다시 실행할 내용이 없습니다.");
                                }
                                break;
                            default:
                                // Ids from 2 upward insert their own character; for example id 2
                                // inserts '#' for type 4 and '{' for the other types.
                                editor.insertWord("" + chars[v.getId()]);
                                break;
                        }
                    }
                });
                container.addView(keys[i]);
            }
            container.setBackgroundColor(Color.argb(90, 0, 0, 0));
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            hv.setLayoutParams(params2);
            hv.setHorizontalScrollBarEnabled(false);
            hv.addView(container);
        } catch (Exception e) {
            toast(e.toString());
        }
        return hv;
    }

    /**
     * Reads the saved response file for the bot's type and loads it into the running bot,
     * compiling it first for types 2, 4 and 5. Each branch returns early with a toast when the
     * file is missing or compilation throws, so nothing is loaded in those cases. Runs on a worker
     * thread, which is why results go through toast. Any other type value does nothing.
     */
    private void reloadScript() {
        try {
            if (type == 1) {
                String source = Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.js");
                if (source == null) {
                    toast("소스 파일을 찾을 수 없습니다.");
                    return;
                }
                // JavaScript source is preprocessed with false as the third argument, while the
                // CoffeeScript branch passes true; loadScript returns null on success and an error
                // text otherwise.
                source = Bot.sourceProcess(source, name, false);
                String error = KakaoTalkListener.loadScript(getApplicationContext(), source, name);
                if (error == null) toast("스크립트 리로드 완료.");
                else toast("스크립트 리로드 실패\n" + error);
            } else if (type == 2) {
                String source = Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.coffee");
                if (source == null) {
                    toast("소스 파일을 찾을 수 없습니다.");
                    return;
                }
                // If compilation fails, the toast reports it and nothing is loaded.
                try {
                    source = Bot.sourceProcess(source, name, true);
                    // Preprocessing runs before compilation, and the compiled output, not the raw
                    // file, is what loadScript receives.
                    source = CoffeeScriptCompiler.compile(source);
                } catch (Exception e) {
                    toast("커피 스크립트 컴파일 실패\n" + e.toString());
                    return;
                }
                String error = KakaoTalkListener.loadScript(getApplicationContext(), source, name);
                if (error == null) toast("스크립트 리로드 완료.");
                else toast("스크립트 리로드 실패\n" + error);
            } else if (type == 3) {
                String source = Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.lua");
                if (source == null) {
                    toast("소스 파일을 찾을 수 없습니다.");
                    return;
                }
                // The Lua loader takes the name before the source, the reverse of the other
                // loaders' argument order.
                String error = KakaoTalkListener.LuaBot.loadScript(getApplicationContext(), name, source);
                if (error == null) toast("스크립트 리로드 완료.");
                else toast("스크립트 리로드 실패\n" + error);
            } else if (type == 4) {
                String source = Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.ls");
                if (source == null) {
                    toast("소스 파일을 찾을 수 없습니다.");
                    return;
                }
                try {
                    // LacoScript is compiled with this activity as context and loaded through its
                    // own loader, not loadScript.
                    source = new LacoScriptCompiler(this).compile(source);
                } catch (Exception e) {
                    toast("라코 스크립트 컴파일 실패\n" + e.toString());
                    return;
                }
                String error = KakaoTalkListener.loadLacoScript(getApplicationContext(), source, name);
                if (error == null) toast("스크립트 리로드 완료.");
                else toast("스크립트 리로드 실패\n" + error);
            } else if (type == 5) {
                String source = Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.vb");
                toast("파일 읽음\n" + source);
                if (source == null) {
                    toast("소스 파일을 찾을 수 없습니다.");
                    return;
                }
                try {
                    // The Visual Basic text is converted with VbaJsConverter, and the result is
                    // then loaded through the same loadScript call used for type 1.
                    source = VbaJsConverter.convert(source);
                    toast("컴파일\n" + source);
                } catch (Exception e) {
                    toast("비쥬얼 베이직 컴파일 실패\n" + e.toString());
                    return;
                }
                String error = KakaoTalkListener.loadScript(getApplicationContext(), source, name);
                if (error == null) toast("스크립트 리로드 완료.");
                else toast("스크립트 리로드 실패\n" + error);

            }
        } catch (Exception e) {
            // Catches anything the branches do not handle themselves, such as a failure in a
            // loader call.
            toast("알 수 없는 이유로 리로드 또는 컴파일을 실패하였습니다.\n" + e.toString());
        }
    }

    /**
     * Builds and shows a centred, non-touchable popup with a spinner and a "reloading" label, and
     * returns it so the caller can dismiss it when the reload is done. It must be called on the UI
     * thread, as onOptionsItemSelected does.
     */
    private PopupWindow reloadWindow() {
        PopupWindow popup = new PopupWindow(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ProgressBar pg = new ProgressBar(this);
        int padding = dip2px(5);
        pg.setPadding(padding, padding, padding, padding);

        layout.addView(pg);

        TextView text = new TextView(this);
        text.setText("리로드 중...");
        text.setTextSize(15);
        text.setTextColor(Color.WHITE);
        int padding2 = dip2px(15);
        text.setPadding(padding2, dip2px(5), dip2px(10), padding2);

        layout.addView(text);

        popup.setContentView(layout);

        // Not touchable, so touches on the popup do not go to it while the reload runs.
        popup.setTouchable(false);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setElevation(dip2px(5));
        popup.setAnimationStyle(android.R.style.Animation_InputMethod);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(90, 90, 90, 90)));
        popup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return popup;
    }

    /**
     * Shows a focusable search popup in the top-right corner, prefilled with the editor's last
     * searched word. Each press of its button searches again for the current text and toasts when
     * searchWord reports no match.
     */
    private void searchWindow() {
        try {
            PopupWindow popup = new PopupWindow();
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView text = new TextView(this);
            text.setText("찾기 : ");
            text.setTextSize(15);
            text.setTextColor(Color.BLACK);
            layout.addView(text);

            EditText et = new EditText(this);
            et.setHint("내용 입력...");
            et.setTextSize(16);
            String lastWord = editor.getLastSearchedWord();
            if (lastWord != null) {
                et.setText(lastWord);
            }
            layout.addView(et);

            Button btn = new Button(this);
            btn.setText("찾기");
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String word = et.getText().toString();
                    if (!editor.searchWord(word)) {
                        toast("해당 문자열을 찾을 수 없습니다.");
                    }
                }
            });
            layout.addView(btn);

            int padding = dip2px(10);
            layout.setPadding(padding, padding, padding, padding);

            ScrollView scroll = new ScrollView(this);
            scroll.addView(layout);
            popup.setContentView(scroll);
            // Focusability lets the EditText inside the popup take keyboard input.
            popup.setFocusable(true);
            popup.setWidth(dip2px(160));
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setElevation(dip2px(10));
            popup.setAnimationStyle(android.R.style.Animation_Translucent);
            ColorDrawable drawable = new ColorDrawable(Color.WHITE);
            drawable.setAlpha(220);
            popup.setBackgroundDrawable(drawable);
            popup.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 0, 0);
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Opens a dialog with this bot's switch settings and a checkbox for each notification package
     * name in the global "kakaoTalkPack" list. Switches save as soon as they are toggled, while
     * the package choice is saved only when the positive button is pressed.
     */
    private void openSettings() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            final String[] texts = {"Bridge를 통한 접근 허용"};

            Switch[] sw = new Switch[texts.length];
            // keys and defaults are indexed in parallel with texts, and only the first entry of
            // each is used while texts has one element.
            final String[] keys = {"bridgeAllowed", "useCompile"};
            final boolean[] defaults = {true, false};

            int padding = dip2px(1);
            int padding2 = dip2px(5);

            for (int i = 0; i < texts.length; i++) {
                sw[i] = new Switch(this);
                sw[i].setText(texts[i]);
                sw[i].setTextSize(17);
                sw[i].setTextColor(Color.BLACK);
                // The checked state comes from loadSettings with the matching default, so with
                // nothing stored the first switch starts on.
                sw[i].setChecked(Bot.loadSettings(name, keys[i], defaults[i]));
                sw[i].setId(i);
                sw[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The switch id was set to its index, so it selects the key that this
                        // change is saved under.
                        Bot.saveData(name, keys[buttonView.getId()], String.valueOf(isChecked));
                    }
                });
                sw[i].setPadding(padding, padding2, padding, padding2);
                // The switches are built for every type but left out of the layout for type 3.
                if (type != 3) layout.addView(sw[i]);
            }
            // The last switch gets 12 dp of bottom padding, separating it from the package list
            // below.
            sw[texts.length - 1].setPadding(padding, padding2, padding, dip2px(12));

            TextView text0 = new TextView(this);
            text0.setText("알림을 읽을 패키지명 : ");
            text0.setTextSize(16);
            text0.setTextColor(Color.BLACK);
            layout.addView(text0);
            String packs = Bot.readData("kakaoTalkPack");
            // The global list holds one package name per line; when nothing is stored, the list
            // holds only the single default entry.
            String[] list = packs == null ? new String[]{"com.kakao.talk"} : packs.split("\n");
            String selected = Bot.readData(name, "kakaoTalkPack");
            // A bot with no stored selection preselects the default package; a stored key that
            // reads back as null leaves every box unchecked.
            String[] sel = !Bot.checkData(name, "kakaoTalkPack") ? new String[]{"com.kakao.talk"} : selected == null ? new String[]{} : selected.split("\n");

            CheckBox[] box = new CheckBox[list.length];

            for (int i = 0; i < list.length; i++) {
                box[i] = new CheckBox(this);
                box[i].setText(list[i]);
                for (String s : sel) {
                    if (s.equals(list[i])) box[i].setChecked(true);
                }
                layout.addView(box[i]);
            }

            String[] names = {};
            final Button[] button = new Button[names.length];
            final LinearLayout[] linear = new LinearLayout[(names.length + 1) / 2];

            // Buttons go two to a row: a new row starts at each even index and button i goes into
            // row i/2, so for example 3 names make 2 rows, the second holding one button.
            for (int i = 0; i < names.length; i++) {
                if (i % 2 == 0) {
                    linear[i / 2] = new LinearLayout(this);
                    linear[i / 2].setOrientation(LinearLayout.HORIZONTAL);
                    linear[i / 2].setWeightSum(2);
                    layout.addView(linear[i / 2]);
                }
                button[i] = new Button(this);
                button[i].setText(names[i]);
                button[i].setId(i);
                button[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                button[i].setTransformationMethod(null);
                button[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        v.getId();
                    }
                });
                linear[i / 2].addView(button[i]);
            }

            int padding3 = dip2px(10);
            layout.setPadding(padding3, padding3, padding3, padding3);

            ScrollView sv = new ScrollView(this);
            sv.addView(layout);

            dialog.setView(sv);
            dialog.setTitle(name + " 설정");

            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String s = "";
                    // The checked names are joined with trailing newlines and trimmed, so checking
                    // "a" and "b" saves "a\nb"; if no box is checked, an empty string is saved.
                    for (int i = 0; i < list.length; i++) {
                        if (box[i].isChecked()) {
                            s += list[i] + "\n";
                        }
                    }
                    Bot.saveData(name, "kakaoTalkPack", s.trim());
                    toast("저장되었습니다.");
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Returns a 1 dp light-grey view used as a divider between drawer rows.
     */
    private TextView makeLine() {
        TextView view = new TextView(this);
        view.setWidth(-1);
        view.setHeight(dip2px(1));
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Converts dp to pixels using the screen density, rounding up; for example 10 dp at density
     * 2.75 gives 27.5, which becomes 28.
     */
    private int dip2px(int dp) {
        return (int) Math.ceil(dp * ScriptActivity.this.getResources().getDisplayMetrics().density);
    }

    /**
     * Posts the toast to the UI thread, so it is safe to call from the reload and file-loading
     * worker threads as well.
     */
    private void toast(final String text) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show());
    }

    private void showDialog(final String title, final String msg) {
        // The activity is captured because, inside the anonymous Runnable, this refers to the
        // Runnable rather than the activity the dialog needs.
        final ScriptActivity ctx = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                dialog.setTitle(title);
                dialog.setMessage(msg);
                dialog.setNegativeButton("닫기", null);
                dialog.show();
            }
        });
    }
}
