/*
 * Edits a chat bot as an ordered list of IceBlockData blocks, loads that list from botData.json
 * under the bot's folder on external storage, and shows each block as an indented, HTML-styled
 * row. Tapping a row offers to insert below it or delete it. Each insert dialog builds a title, a
 * nesting level and a code fragment, and puts the new block at the next index. updateData then
 * rebuilds the rows and rewrites the file. The data list, the names list and the adapter bound to
 * names are shared by every dialog, and data's order is the order the reload button hands to
 * IceBlockCompiler.compile.
 */
package com.evvito.chatbot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its whole view tree in code. The only layout resource it uses is the row layout given to
 * the list adapter.
 */
public class IceBlockActivity extends AppCompatActivity {

    /**
     * Resolved once per activity instance. botPath in onCreate is built from it.
     */
    private final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * name comes from the launching intent's "name" extra. If the extra is missing, string
     * concatenation writes the text null into botPath.
     */
    String name = null, botPath = null;
    /**
     * The source of truth for the bot. After updateData, index i here is row i in names, so list
     * positions and dialog positions index straight into this list.
     */
    ArrayList<IceBlockData> data = new ArrayList<IceBlockData>();
    /**
     * updateData clears and refills this list in place, so the adapter, which holds this same list
     * object, sees every rebuild.
     */
    ArrayList<Spanned> names = new ArrayList<Spanned>();
    /**
     * Created in onCreate after loadData. updateData(false) calls notifyDataSetChanged on it, so
     * it must exist before any edit runs.
     */
    ArrayAdapter adapter;

    /**
     * Item ids 0 to 2 are the ids given in onCreateOptionsMenu. Any exception is shown as a toast,
     * and the superclass result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 0:
                    Intent intent = new Intent(this, DebugRoom.class);
                    intent.putExtra("name", name);
                    // 6 is the same type value that reload passes to the script loader.
                    intent.putExtra("type", 6);
                    startActivity(intent);
                    break;
                case 1:
                    openSettings();
                    break;
                case 2:
                    finish();
                    break;
            }
        } catch (Exception e) {
            toast(e.toString());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ids 0, 1 and 2 added here are the cases matched in onOptionsItemSelected, so changing
     * one side needs the other.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "디버깅 룸");
        menu.add(0, 1, 0, "봇 설정");
        menu.add(0, 2, 0, "나가기");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stacks a toolbar, then a padded vertical panel holding the on/off switch, the reload button
     * and the block list. If anything throws, the exception is toasted and setContentView may
     * never run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            name = getIntent().getStringExtra("name");
            // Every read and write of the block list in this class goes through this path.
            botPath = sdcard + "/ChatBot/BotData/" + name + "/botData.json";
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            Toolbar toolbar = new Toolbar(this);
            toolbar.setTitle("봇: " + name);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(Color.argb(255, 76, 175, 80));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 0, 0, dip2px(10));
            toolbar.setLayoutParams(param);
            ViewCompat.setElevation(toolbar, dip2px(5));
            // Makes the toolbar the action bar, so the options menu from onCreateOptionsMenu
            // appears on it.
            setSupportActionBar(toolbar);
            layout.addView(toolbar);

            LinearLayout main = new LinearLayout(this);
            main.setOrientation(LinearLayout.VERTICAL);
            int padding = dip2px(5);
            Switch switch1 = new Switch(this);
            switch1.setText("채팅 자동응답 봇 활성화");
            switch1.setTextSize(17);
            switch1.setTextColor(Color.BLACK);
            switch1.setPadding(padding, padding, padding, dip2px(15));
            // The saved state is applied before the listener is attached, so showing the stored
            // value neither saves it again nor toasts.
            switch1.setChecked(Bot.loadSettings(name, "botOn"));
            switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves on every toggle, with no confirm step.
                    Bot.saveSettings(name, "botOn", isChecked);
                    if (isChecked) {
                        toast(name + "(이)가 활성화되었습니다.");
                    } else {
                        toast(name + "(이)가 비활성화되었습니다.");
                    }
                }
            });
            main.addView(switch1);
            Button button = new Button(this);
            button.setText("리로드");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compiles the whole block list together with the bot's varList text. A null
                    // result is treated as failure, and only a non-null code string is passed on
                    // to reload.
                    String code = IceBlockCompiler.compile(IceBlockActivity.this, data, Bot.readData(name, "varList"));
                    if (code == null) {
                        toast("소스 코드 생성 실패");
                    } else {
                        toast("소스 코드 생성 성공.\n리로드를 시작합니다...");
                        reload(code);
                    }
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Runs the same compile as a normal click, but shows the code in a dialog
                    // instead of reloading. It also toasts the raw varList text. Returning true
                    // consumes the long press, so the click handler does not also fire.
                    String code = IceBlockCompiler.compile(IceBlockActivity.this, data, Bot.readData(name, "varList"));
                    toast(Bot.readData(name, "varList"));
                    if (code == null) {
                        toast("소스 코드 생성 실패");
                    } else {
                        showDialog("소스 코드", code);
                    }
                    return true;
                }
            });
            main.addView(button);

            // Must run before the adapter exists. That is why loadData calls updateData(true),
            // which skips notifyDataSetChanged on the still-null adapter.
            loadData();
            // Wraps names by reference, so later refills through updateData show up after
            // notifyDataSetChanged.
            adapter = new ArrayAdapter<Spanned>(this, R.layout.ice_block, this.names);
            ListView list = new ListView(this);
            list.setAdapter(adapter);
            list.setFastScrollEnabled(true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position is used directly as an index into data.
                    selectAct(position);
                }
            });
            main.addView(list);

            int p = dip2px(20);
            main.setPadding(p, p, p, p);
            layout.addView(main);
            setContentView(layout);
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Reads the saved JSON array and fills data from each object's title, block, data and type
     * fields in array order. A missing file or the text [] seeds a single entry block instead:
     * level 1, type -1, with the response function header as its code. Any parse error is toasted.
     * Objects before the failing one are then already in data, but names has not been rebuilt.
     */
    private void loadData() {
        try {
            String json = Bot.readFile(this.botPath);
            if (json == null || json.trim().equals("[]")) {
                // The seeded entry is only in memory. It reaches the file on the first edit, when
                // updateData() writes the whole list.
                data.add(new IceBlockData("채팅이 수신되면", 1, "function response(room, msg, sender, isGroupChat, replier) {", -1));
                this.names.add(Html.fromHtml("<b><font color=#1565C0>채팅이 수신되면</font><b>"));
            } else {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    data.add(new IceBlockData(obj.getString("title"), obj.getInt("block"), obj.getString("data"), obj.getInt("type")));
                }
                // true because the adapter does not exist yet and the file already holds exactly
                // this content.
                updateData(true);
            }
        } catch (Exception e) {
            toast("봇 데이터 로그 실패\n" + e.toString());
        }
    }

    /**
     * The form every edit uses. It refreshes the list view and rewrites botData.json.
     */
    private void updateData() {
        updateData(false);
    }

    /**
     * Rebuilds the display list from data and serializes every block to a JSON array; when
     * initialLoad is true the adapter is not notified and nothing is written back, so loading never
     * rewrites botData.json.
     */
    private void updateData(boolean initialLoad) {
        names.clear();
        // Joins each block's toJson with ", " between entries. The appended flag keeps a comma off
        // the front. Two blocks give [a, b]. An empty list gives [], which loadData treats as
        // empty and reseeds with the entry block on the next load.
        StringBuilder list = new StringBuilder("[");
        boolean appended = false;
        for (IceBlockData _data : data) {
            // Level 2 gives eight spaces here, which become eight non-breaking spaces in the row.
            String block = "";

            // One indent a nesting level, so a block inside a condition or loop shows deeper.
            for (int i = 0; i < _data.block; i++) {
                block += "    ";
            }
            // -1 is the entry row, which has no TYPE_ constant; types without a case here are shown
            // by title only.
            switch (_data.type) {
                case -1:
                    // The entry row is drawn from a fixed label, so its stored title and level are
                    // not shown.
                    this.names.add(Html.fromHtml("<b><font color=#1565C0>채팅이 수신되면</font></b>"));
                    break;
                case IceBlockData.TYPE_IF:
                    // Spaces are turned into &nbsp; because Html.fromHtml collapses runs of
                    // ordinary spaces.
                    this.names.add(Html.fromHtml(block.replace(" ", "&nbsp;") + "<b><font color=#1565C0>조건: </font></b>" + _data.title.replace(" ", "&nbsp;")));
                    break;
                case IceBlockData.TYPE_FOR:
                    this.names.add(Html.fromHtml(block.replace(" ", "&nbsp;") + "<b><font color=#1565C0>반복: </font></b>" + _data.title.replace(" ", "&nbsp;")));
                    break;
                case IceBlockData.TYPE_CLOSE_IF:
                    this.names.add(Html.fromHtml(block.replace(" ", "&nbsp;") + "<font color=#1565C0>조건 끝</font>"));
                    break;
                case IceBlockData.TYPE_CLOSE_FOR:
                    this.names.add(Html.fromHtml(block.replace(" ", "&nbsp;") + "<font color=#1565C0>반복 끝</font>"));
                    break;
                default:
                    this.names.add(Html.fromHtml(block.replace(" ", "&nbsp;") + _data.title.replace(" ", "&nbsp;")));
                    break;
            }
            if (!appended) {
                list.append(_data.toJson());
                appended = true;
            } else {
                list.append(", " + _data.toJson());
            }
        }
        list.append("]");
        if (!initialLoad) {

            this.adapter.notifyDataSetChanged();
            // The whole list is written on every call, so the file always matches data after an
            // edit.
            Bot.saveFile(this.botPath, list.toString());
        }
    }

    /**
     * Offers two actions for the tapped row. Insert below goes on to typeDialog with the same
     * position. Delete removes that one block and saves at once.
     */
    public void selectAct(final int pos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("작업 선택");
            String[] items = {"아래에 추가", "삭제"};
            dialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int n) {
                    switch (n) {
                        case 0:
                            typeDialog(pos);
                            break;
                        case 1:
                            // Removing shifts every later block down by one index. updateData
                            // rebuilds names from data, so rows and indices stay aligned.
                            IceBlockActivity.this.data.remove(pos);
                            updateData();
                            toast("삭제되었습니다.");
                            break;
                    }
                }
            });
            dialog.setNegativeButton("취소", null);
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Lists the eight block kinds. Choices 1 and 6 insert a close row directly. The other six open
     * their own dialog, which recomputes the nesting level from pos itself.
     */
    public void typeDialog(final int pos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("종류 선택");
            String[] items = {"조건 시작", "조건 끝", "답장", "변수 생성", "변수 값 설정/변경", "반복 시작", "반복 끝", "동작 실행"};
            dialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int n) {
                    // New blocks go one level deeper when placed right after a condition or loop
                    // start (TYPE_IF or TYPE_FOR), otherwise at the same level as the selected
                    // block. Example: selecting a TYPE_IF block at level 1 gives level 2.
                    int block = IceBlockActivity.this.data.get(pos).block;
                    int type = IceBlockActivity.this.data.get(pos).type;
                    if (type == IceBlockData.TYPE_IF || type == IceBlockData.TYPE_FOR) {
                        block++;
                    }
                    switch (n) {
                        case 0:
                            ifDialog(pos);
                            break;
                        case 1:
                            // The close row goes one level above the computed block. Example:
                            // selecting a level-2 reply inside a level-1 condition gives block 2,
                            // so the close row lands at level 1, aligned with its condition.
                            // Selecting the level-1 condition start itself raises block to 2,
                            // which also yields level 1.
                            IceBlockActivity.this.data.add(pos + 1, new IceBlockData("조건 끝", block - 1, "}", IceBlockData.TYPE_CLOSE_IF));
                            updateData();
                            break;
                        case 2:
                            replyDialog(pos);
                            break;
                        case 3:
                            varDialog(pos);
                            break;
                        case 4:
                            varDialog2(pos);
                            break;
                        case 5:
                            forDialog(pos);
                            break;
                        case 6:
                            IceBlockActivity.this.data.add(pos + 1, new IceBlockData("반복 끝", block - 1, "}", IceBlockData.TYPE_CLOSE_FOR));
                            updateData();
                            break;
                        case 7:
                            funcDialog(pos);
                            break;
                    }
                }
            });
            dialog.setNegativeButton("취소", null);
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Builds an if block from three spinners: left operand, operator and right operand. Two text
     * fields appear only for the variable or literal choices. On confirm, the indices are mapped
     * to a script expression and a readable title, and the block is inserted at pos + 1 with
     * TYPE_IF.
     */
    public void ifDialog(final int pos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("조건 시작");

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Holds the left, operator and right spinner indices, in that order. An array is used
            // so the anonymous listeners can update values captured from this method.
            final int[] selected = {0, 0, 0};

            final EditText txt2 = new EditText(this);

            String[] list = {"수신된 채팅", "채팅이 수신된 방", "채팅을 보낸 사람", "명령어 부분", "인자 부분", "변수"};
            final Spinner spin = new Spinner(this);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);
            spin.setAdapter(adapter);
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int n, long id) {
                    selected[0] = n;
                    try {
                        // Left choices 0 to 4 map to fixed names, so the text field is needed only
                        // for 5, the variable. Removing a view that is not a child does nothing.
                        // Adding one that already is a child throws, and the empty catch absorbs
                        // that.
                        if (n < 5) {
                            layout.removeView(txt2);
                        } else {
                            // Index 1 places the name field directly under the left spinner.
                            layout.addView(txt2, 1);
                        }
                        if (n == 5) {
                            txt2.setHint("변수의 이름을 입력하세요...");
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            layout.addView(spin);

            txt2.setHint("변수 또는 값을 입력하세요...");
            txt2.setSingleLine(true);
            txt2.setTextColor(Color.BLACK);
            txt2.setHintTextColor(Color.GRAY);
            // txt2 starts as a child at index 1. The left spinner's selection callback removes it
            // for every choice below 5.
            layout.addView(txt2);

            String[] list2 = {"같다", "다르다", "이상", "이하", "초과", "미만", "포함", "시작부분 일치"};
            Spinner spin2 = new Spinner(this);
            ArrayAdapter adapter2 = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list2);
            spin2.setAdapter(adapter2);
            spin2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int n, long id) {
                    selected[1] = n;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            layout.addView(spin2);

            final EditText txt4 = new EditText(this);

            String[] list3 = {"수신된 채팅", "채팅이 수신된 방", "채팅을 보낸 사람", "변수", "값"};
            final Spinner spin3 = new Spinner(this);
            ArrayAdapter adapter3 = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list3);
            spin3.setAdapter(adapter3);
            spin3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int n, long id) {
                    selected[2] = n;
                    try {
                        // Right choices 0 to 2 are fixed names, 3 is a variable and 4 is a literal
                        // value. The insert index depends on whether txt2 is shown. Without it the
                        // children are spin, spin2, spin3, so index 3 is right after spin3. With
                        // it, that slot is index 4.
                        if (n < 3) {
                            layout.removeView(txt4);
                        } else {
                            if (selected[0] < 5) {
                                layout.addView(txt4, 3);
                            } else {
                                layout.addView(txt4, 4);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // These hints are set outside the try, so they still apply when the addView
                    // above throws because txt4 is already a child.
                    if (n == 3) {
                        txt4.setHint("변수의 이름을 입력하세요...");
                    } else if (n == 4) {
                        txt4.setHint("값을 입력하세요...");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            layout.addView(spin3);

            txt4.setHint("변수 또는 값을 입력하세요...");
            txt4.setSingleLine(true);
            txt4.setTextColor(Color.BLACK);
            txt4.setHintTextColor(Color.GRAY);
            layout.addView(txt4);
            // Starts the right operand on the literal value. When the callback runs for 4, txt4 is
            // already in the layout, so its addView throws and is caught, and the value hint is
            // still set.
            spin3.setSelection(4);

            int p = dip2px(10);
            layout.setPadding(p, p, p, p);

            ScrollView sv = new ScrollView(this);
            sv.addView(layout);
            dialog.setView(sv);
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int n) {
                    try {
                        String str = txt2.getText().toString(), str2 = txt4.getText().toString();
                        // For left choice 5 none of these match, so the typed variable name is
                        // used verbatim.
                        if (selected[0] == 0) str = "msg";
                        if (selected[0] == 1) str = "room";
                        if (selected[0] == 2) str = "sender";
                        if (selected[0] == 3) str = "cmd";
                        if (selected[0] == 4) str = "data";
                        // For right choices 3 and 4, str2 keeps the typed text.
                        if (selected[2] == 0) str2 = "msg";
                        if (selected[2] == 1) str2 = "room";
                        if (selected[2] == 2) str2 = "sender";
                        String value = str2;
                        // Only a literal value that does not parse as a number gets quoted.
                        // Example: 5 stays 5, hi becomes "hi". A variable name, choice 3, is never
                        // quoted.
                        if (selected[2] == 4 && !isNumber(str2)) value = "\"" + str2 + "\"";
                        String condition = "==";
                        // Operator choices 0 to 5 index this array in the same order as list2.
                        // Choices 6 and 7 become method calls instead. Example: left 0, operator
                        // 6, value hi gives msg.includes("hi").
                        String[] operators = {"==", "!=", ">=", "<=", ">", "<"};
                        switch (selected[1]) {
                            case 6:
                                condition = str + ".includes(" + value + ")";
                                break;
                            case 7:
                                condition = str + ".startsWith(" + value + ")";
                                break;
                            default:
                                condition = str + " " + operators[selected[1]] + " " + value;
                                break;
                        }
                        toast("1");
                        String[] leftLabels = {"수신된 채팅", "채팅이 수신된 방", "채팅을 보낸 사람", "명령어 부분", "인자 부분", "변수 " + str + "의 값"},
                                rightLabels = {"수신된 채팅", "채팅이 수신된 방", "채팅을 보낸 사람", "변수 " + str2 + "의 값", str2},
                                operatorLabels = {"과(와) 같을", "과(와) 다를", " 이상일", " 이하일", " 초과일", " 미만일", "을(를) 포함", "(으)로 시작할"};
                        // All three label arrays follow their spinners' index order, so each
                        // selected index picks the matching wording.
                        String title = leftLabels[selected[0]] + "이 " + rightLabels[selected[2]] + " " + operatorLabels[selected[1]];
                        toast("2");
                        // Same rule as typeDialog: one level deeper when pos is a condition or
                        // loop start.
                        int block = IceBlockActivity.this.data.get(pos).block;
                        int type = IceBlockActivity.this.data.get(pos).type;
                        toast("2.5");
                        if (type == IceBlockData.TYPE_IF || type == IceBlockData.TYPE_FOR) {
                            block++;
                        }
                        toast("3");
                        // The code opens a brace only. Closing it needs a separate close row added
                        // through typeDialog.
                        IceBlockActivity.this.data.add(pos + 1, new IceBlockData(title + "때, ", block, "if (" + condition + ") {", IceBlockData.TYPE_IF));
                        toast("4");
                        updateData();
                        toast("추가되었습니다.");
                    } catch (Exception e) {
                        toast(e.toString());
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Asks for reply text and turns its placeholders into string concatenation. The result is
     * inserted at pos + 1 as a replier.reply call with TYPE_REPLY.
     */
    public void replyDialog(final int pos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("답장");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText txt = new EditText(this);
            txt.setHint("답장 내용을 입력하세요...");
            txt.setSingleLine(true);
            txt.setTextColor(Color.BLACK);
            txt.setHintTextColor(Color.GRAY);
            layout.addView(txt);
            int p = dip2px(10);
            layout.setPadding(p, p, p, p);

            ScrollView sv = new ScrollView(this);
            sv.addView(layout);
            dialog.setView(sv);
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int n) {
                    String str = txt.getText().toString();
                    // Each placeholder closes the string literal, splices in an expression and
                    // reopens it: sender, msg, room, or Utils.compress(). Example: 안녕 [[보낸사람]]
                    // becomes 안녕 " + sender + ", and the wrapping and cleanup below turn that into
                    // replier.reply("안녕 " + sender);.
                    String text = str.replace("[[보낸사람]]", "\" + sender + \"").replace("[[내용]]", "\" + msg + \"").replace("[[방]]", "\" + room + \"").replace("[[전체보기]]", "\" + Utils.compress() + \"");
                    // Handles [[변수|name]] markers. Trace for a[[변수|x]]b: the split gives a and
                    // x]]b. The first ]] becomes a second marker, giving x[[변수|b. The name x is
                    // taken, and the text between the two markers is replaced, leaving " + x + "b.
                    // The final code is replier.reply("a" + x + "b");.
                    if (text.contains("[[변수|")) {
                        String[] list = text.split("\\[\\[변수\\|");
                        text = list[0];
                        for (int i = 1; i < list.length; i++) {
                            list[i] = list[i].replaceFirst("\\]\\]", "[[변수|");
                            String varName = list[i].split("\\[\\[변수\\|")[0];
                            list[i] = "[[변수|" + list[i];
                            list[i] = list[i].replaceAll("\\[\\[변수\\|(.*)\\[\\[변수\\|", "\" + " + varName + " + \"");
                            text += list[i];
                        }
                    }
                    int block = IceBlockActivity.this.data.get(pos).block;
                    int type = IceBlockActivity.this.data.get(pos).type;
                    if (type == IceBlockData.TYPE_IF || type == IceBlockData.TYPE_FOR) {
                        block++;
                    }
                    // Wraps the converted text in a string literal.
                    String data = "replier.reply(\"" + text + "\");";
                    // Drops the empty-string pieces left when a placeholder starts or ends the
                    // text, as in the examples above.
                    data = data.replace("\"\" + ", "").replace(" + \"\"", "");
                    // The title keeps the raw typed text, while the code uses the converted form.
                    IceBlockActivity.this.data.add(pos + 1, new IceBlockData(str + "(이)라고 답장", block, data, IceBlockData.TYPE_REPLY));
                    updateData();
                    toast("추가되었습니다.");
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Picks a repeat count from 0 to 5 on a seek bar that starts at 1. The count is inserted as a
     * TYPE_FOR loop at pos + 1. The loop variable is written as the literal token __(변수)__ and
     * stored as is in the block's code.
     */
    public void forDialog(final int pos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("반복 시작");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final TextView txt = new TextView(this);
            txt.setText("1회 반복");
            txt.setTextSize(14);
            txt.setTextColor(Color.BLACK);
            layout.addView(txt);
            SeekBar seek = new SeekBar(this);
            seek.setMax(5);
            seek.setProgress(1);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only runs on change. The initial label text matches the starting progress of
                    // 1.
                    txt.setText(progress + "회 반복");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            layout.addView(seek);
            int p = dip2px(10);
            layout.setPadding(p, p, p, p);

            ScrollView sv = new ScrollView(this);
            sv.addView(layout);
            dialog.setView(sv);
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int n) {
                    // A count of 0 yields a loop condition of < 0, whose body runs zero times.
                    int num = seek.getProgress();
                    int block = IceBlockActivity.this.data.get(pos).block;
                    int type = IceBlockActivity.this.data.get(pos).type;
                    if (type == IceBlockData.TYPE_IF || type == IceBlockData.TYPE_FOR) {
                        block++;
                    }
                    IceBlockActivity.this.data.add(pos + 1, new IceBlockData(num + "회 시작", block, "for (var __(변수)__ = 0; __(변수)__ < " + num + "; __(변수)__++) {", IceBlockData.TYPE_FOR));
                    updateData();
                    toast("추가되었습니다.");
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Inserts a var declaration for the typed name at pos + 1, using the usual nesting rule. The
     * name goes into the code unchanged.
     */
    public void varDialog(final int pos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("변수 생성");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText txt = new EditText(this);
            txt.setHint("변수의 이름을 입력하세요...");
            txt.setSingleLine(true);
            txt.setTextColor(Color.BLACK);
            txt.setHintTextColor(Color.GRAY);
            layout.addView(txt);
            int p = dip2px(10);
            layout.setPadding(p, p, p, p);

            ScrollView sv = new ScrollView(this);
            sv.addView(layout);
            dialog.setView(sv);
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int n) {
                    String str = txt.getText().toString();
                    int block = IceBlockActivity.this.data.get(pos).block;
                    int type = IceBlockActivity.this.data.get(pos).type;
                    if (type == IceBlockData.TYPE_IF || type == IceBlockData.TYPE_FOR) {
                        block++;
                    }
                    IceBlockActivity.this.data.add(pos + 1, new IceBlockData(str + "(이)라는 변수 생성", block, "var " + str + ";", IceBlockData.TYPE_VAR));
                    updateData();
                    toast("추가되었습니다.");
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Sets, raises, lowers or copies a variable's value. The mode index drives both the field hint
     * and the generated operator. The name and value are inserted verbatim into the code and
     * title.
     */
    public void varDialog2(final int pos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("변수 값 설정/변경");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView txtView = new TextView(this);
            txtView.setText("변수 이름 : ");
            txtView.setTextSize(15);
            txtView.setTextColor(Color.BLACK);
            layout.addView(txtView);
            final EditText txt2 = new EditText(this);
            txt2.setHint("변수의 이름을 입력하세요...");
            txt2.setSingleLine(true);
            txt2.setTextColor(Color.BLACK);
            txt2.setHintTextColor(Color.GRAY);
            layout.addView(txt2);

            final EditText txt = new EditText(this);
            String[] list = {"값 설정", "값 증가", "값 감소", "다른 변수의 값으로 설정"};
            // Read later by the confirm listener. Each spinner selection overwrites it.
            int[] selected = {0};
            Spinner spinner = new Spinner(this);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int n, long id) {
                    // Modes 1 and 2 switch the value field to numeric input and toast that they
                    // suit variables holding numbers. Modes 0 and 3 switch back to text.
                    selected[0] = n;
                    switch (n) {
                        case 0:
                            txt.setHint("변수의 값을 입력하세요...");
                            txt.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                        case 1:
                            txt.setHint("변수 값의 증가량을 입력하세요...");
                            toast("숫자가 저장된 변수에서 정상적으로 작동합니다.");
                            txt.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 2:
                            txt.setHint("변수 값의 감소량을 입력하세요...");
                            toast("숫자가 저장된 변수에서 정상적으로 작동합니다.");
                            txt.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 3:
                            txt.setHint("변수의 이름을 입력하세요...");
                            txt.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });
            layout.addView(spinner);
            txt.setHint("변수의 값을 입력하세요...");
            txt.setSingleLine(true);
            txt.setTextColor(Color.BLACK);
            txt.setHintTextColor(Color.GRAY);

            layout.addView(txt);
            int p = dip2px(10);
            layout.setPadding(p, p, p, p);

            ScrollView sv = new ScrollView(this);
            sv.addView(layout);
            dialog.setView(sv);
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int n) {
                    String varName = txt2.getText().toString(), varData = txt.getText().toString();
                    int block = IceBlockActivity.this.data.get(pos).block;
                    int type = IceBlockActivity.this.data.get(pos).type;
                    if (type == IceBlockData.TYPE_IF || type == IceBlockData.TYPE_FOR) {
                        block++;
                    }
                    // Example: name count, mode 1, value 3 gives count += 3; and a matching
                    // increase title.
                    switch (selected[0]) {
                        case 0:
                            IceBlockActivity.this.data.add(pos + 1, new IceBlockData("변수 " + varName + "의 값을 " + varData + "(으)로 설정", block, varName + " = " + varData + ";", IceBlockData.TYPE_VAR_EDIT));
                            break;
                        case 1:
                            IceBlockActivity.this.data.add(pos + 1, new IceBlockData("변수 " + varName + "의 값 " + varData + " 증가", block, varName + " += " + varData + ";", IceBlockData.TYPE_VAR_EDIT));
                            break;
                        case 2:
                            IceBlockActivity.this.data.add(pos + 1, new IceBlockData("변수 " + varName + "의 값 " + varData + " 감소", block, varName + " -= " + varData + ";", IceBlockData.TYPE_VAR_EDIT));
                            break;
                        case 3:
                            IceBlockActivity.this.data.add(pos + 1, new IceBlockData("변수 " + varName + "의 값을 변수 " + varData + "의 값과 같도록 설정", block, varName + " = " + varData + ";", IceBlockData.TYPE_VAR_EDIT));
                            break;
                    }
                    updateData();
                    toast("추가되었습니다.");
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Offers nine actions. A non-null hints entry means the action takes a text argument: 0 the
     * toast text, 8 the address. A non-null realData entry is the fixed call for the date and time
     * getters. The code can also be assigned to a variable, and the block is inserted at pos + 1
     * as TYPE_FUNCTION.
     */
    public void funcDialog(final int pos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("동작 실행");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            final EditText args = new EditText(this);
            args.setSingleLine(true);
            args.setTextColor(Color.BLACK);
            args.setHintTextColor(Color.GRAY);

            final int[] selected = new int[1];
            final String[] hints = {"토스트의 내용을 입력하세요...", null, null, null, null, null, null, null, "크롤링할 사이트의 주소 입력..."};
            final String[] realData = {null, "Time.getYear();", "Time.getMonth();", "Time.getDate();", "Time.getDay();", "Time.getHour();", "Time.getMinute();", "Time.getSecond();", null};
            final String[] list = {"토스트 출력하기", "날짜 가져오기 (연도)", "날짜 가져오기 (달)", "날짜 가져오기 (일)", "날짜 가져오기 (요일)", "시간 가져오기 (시)", "시간 가져오기 (분)", "시간 가져오기 (초)", "웹사이트 크롤링"};
            Spinner spin = new Spinner(this);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);
            spin.setAdapter(adapter);
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int n, long id) {
                    selected[0] = n;
                    try {
                        // Shows the argument field only for actions with a hint, using the same
                        // remove-or-add pattern as ifDialog, where a duplicate add throws and is
                        // ignored.
                        if (hints[selected[0]] == null) {
                            layout.removeView(args);
                        } else {
                            args.setHint(hints[selected[0]]);
                            layout.addView(args, 1);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });
            layout.addView(spin);

            // Starts as a child at index 1, where the selection callback also re-adds it.
            layout.addView(args);

            TextView tv = new TextView(this);
            tv.setText("동작을 실행한 결과가 저장될 변수 : ");
            tv.setTextSize(13);
            tv.setTextColor(Color.BLACK);
            layout.addView(tv);

            final EditText txt = new EditText(this);
            txt.setHint("변수의 이름을 입력하세요...");
            txt.setSingleLine(true);
            txt.setTextColor(Color.BLACK);
            txt.setHintTextColor(Color.GRAY);
            layout.addView(txt);

            int p = dip2px(10);
            layout.setPadding(p, p, p, p);

            ScrollView sv = new ScrollView(this);
            sv.addView(layout);
            dialog.setView(sv);
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int n) {
                    String varName = txt.getText().toString(), data = args.getText().toString();
                    int selectFunc = selected[0];
                    int block = IceBlockActivity.this.data.get(pos).block;
                    int type = IceBlockActivity.this.data.get(pos).type;
                    if (type == IceBlockData.TYPE_IF || type == IceBlockData.TYPE_FOR) {
                        block++;
                    }
                    String code = "", titleSuffix = "";
                    // An empty variable name leaves the result unassigned and adds no variable
                    // note to the title.
                    if (!varName.equals("")) {
                        titleSuffix = " 후 변수 " + varName + "에 실행한 결과 저장";
                    }
                    // Example: action 1 gives Time.getYear();. Action 0 with text hi gives
                    // print("hi"); and appends the toast text to the title.
                    if (realData[selectFunc] != null) {
                        code += realData[selectFunc];
                    } else {
                        if (selectFunc == 0) {
                            code += "print(\"" + data + "\");";
                            titleSuffix += ". 토스트 내용 : " + data;

                        } else if (selectFunc == 8) {
                            code += "Utils.getWebText(\"" + data + "\");";
                            titleSuffix += ". 주소 : " + data;
                        }
                    }
                    if (!varName.equals("")) {
                        // The assignment prefix applies to every action, so with variable y action
                        // 1 becomes y = Time.getYear();.
                        code = varName + " = " + code;
                    }
                    // The title starts with the same label shown in the spinner for the chosen
                    // index.
                    IceBlockActivity.this.data.add(pos + 1, new IceBlockData(list[selectFunc] + " 실행" + titleSuffix, block, code, IceBlockData.TYPE_FUNCTION));
                    updateData();
                    toast("추가되었습니다.");
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * True when Double.valueOf parses the text. That accepts forms such as 1e3, surrounding
     * whitespace, NaN and Infinity. A null argument throws inside the try and yields false.
     */
    public boolean isNumber(String str) {
        try {
            Double.valueOf(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows one checkbox per package in the global package list (one per line, or a single
     * built-in default when none is stored), ticked where the bot's own list contains it. It also
     * shows an editable field for the bot's varList text. Save writes the ticked packages and the
     * field text for this bot.
     */
    private void openSettings() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView txtView = new TextView(this);
            txtView.setText("알림을 읽을 패키지명 : ");
            txtView.setTextSize(16);
            txtView.setTextColor(Color.BLACK);
            layout.addView(txtView);
            String data = Bot.readData("kakaoTalkPack");
            String[] array;
            if (data == null) {
                array = new String[1];
                array[0] = "com.kakao.talk";
            } else {
                array = data.split("\n");
            }
            String data2 = Bot.readData(name, "kakaoTalkPack");
            String[] array2;
            // A bot with no stored entry gets the default package ticked. A stored entry whose
            // value reads as null gets nothing ticked. Otherwise the stored lines are used.
            if (!Bot.checkData(name, "kakaoTalkPack")) {
                array2 = new String[1];
                array2[0] = "com.kakao.talk";
            } else if (data2 == null) {
                array2 = new String[0];
            } else {
                array2 = data2.split("\n");
            }
            // chs and packs share indices with array, so the save listener can pair each box with
            // its package name.
            final CheckBox[] chs = new CheckBox[array.length];
            for (int i = 0; i < array.length; i++) {
                chs[i] = new CheckBox(this);
                chs[i].setText(array[i]);
                for (String checkedPack : array2) {
                    if (checkedPack.equals(array[i])) {
                        chs[i].setChecked(true);
                    }
                }
                layout.addView(chs[i]);
            }
            TextView txtView2 = new TextView(this);
            txtView2.setText("전역변수 목록 : ");
            txtView2.setTextSize(16);
            txtView2.setTextColor(Color.BLACK);
            layout.addView(txtView2);
            final EditText txt2 = new EditText(this);
            txt2.setHint("전역변수들 이름 입력...");
            txt2.setHintTextColor(Color.GRAY);
            txt2.setTextColor(Color.BLACK);
            // Prefilled only when a list is stored. This is the same text the reload button passes
            // to the compiler.
            String list = Bot.readData(name, "varList");
            if (list != null) txt2.setText(list);
            txt2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toast("각 변수들의 이름은 엔터로 구분합니다.");
                }

            });
            layout.addView(txt2);
            final String[] packs = array;
            int p = dip2px(10);
            layout.setPadding(p, p, p, p);

            ScrollView sv = new ScrollView(this);
            sv.addView(layout);
            dialog.setView(sv);
            dialog.setTitle(name + " 설정");
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("저장", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dlg, int n) {
                    String packN = "";
                    for (int i = 0; i < packs.length; i++) {
                        if (chs[i].isChecked()) {
                            // Ticking a and c builds a, newline, c, newline. trim then drops the
                            // trailing newline. Ticking nothing saves an empty string.
                            packN += packs[i] + "\n";
                        }
                    }
                    Bot.saveData(name, "kakaoTalkPack", packN.trim());
                    // Saved as raw text. The click toast tells the user that names are separated
                    // by line breaks.
                    Bot.saveData(name, "varList", txt2.getText().toString());
                    toast("저장되었습니다.");
                }

            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Passes the compiled code to the script loader with the same type 6 used for the debug room.
     * A null result is reported as success, and any other string is shown as the failure reason.
     */
    private void reload(String code) {
        String res = KakaoTalkListener.loadScript(this, code, name, 6);
        if (res == null) {
            toast("스크립트 리로드 완료.");
        } else {
            toast("스크립트 리로드 실패\n" + res);
        }
    }

    /**
     * A message-only dialog with a single close button. It is used to show the generated code.
     */
    public void showDialog(String title, String content) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(title);
            dialog.setMessage(content);
            dialog.setNegativeButton("닫기", null);
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Rounds up, so fractional sizes never shrink. Example: 5 dp at density 1.5 is 7.5, which
     * gives 8 px; 10 dp at density 2 gives 20 px.
     */
    private int dip2px(int dip) {
        float density = getResources().getDisplayMetrics().density;
        return (int) Math.ceil(dip * density);
    }

    /**
     * Posts to the UI thread so any caller can use it. It uses the application context for the
     * short toast.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IceBlockActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
