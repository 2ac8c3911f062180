/*
 * Shows one chat bot's editor screen, where each auto-reply rule is one line of a text file under
 * the external storage folder for that bot, with fields joined by "::::". On creation the screen
 * reads the file through updateData into the record array and the parallel names list, which backs
 * the list adapter. The add, edit and delete dialogs rewrite the whole file and then call
 * updateData and notifyDataSetChanged, so the list always mirrors the file. The options menu leads
 * to a field-count check that can truncate a bad file, a delete-all action and a per-bot settings
 * dialog saved through Bot.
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class SimpleActivity extends AppCompatActivity {

    /**
     * Computed once per instance when the activity object is constructed; botPath is built from it
     * in onCreate.
     */
    private final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();

    String name = null;
    /**
     * Full path of this bot's rule file; set in onCreate before any dialog or menu action can read
     * or write it.
     */
    String botPath = null;
    /**
     * Same list instance handed to the ArrayAdapter, so updateData clears and refills it rather
     * than replacing it; a new list would leave the adapter showing stale rows.
     */
    ArrayList<String> names = new ArrayList<>();
    /**
     * One raw record per file line, index-aligned with names, so a list position from a click is
     * used directly as an index here and as the pos of the edit dialog.
     */
    String[] data;

    /**
     * The item ids 0 to 4 are the ones assigned in onCreateOptionsMenu, so the cases must change
     * together with that method; any exception from an action is reported as a toast instead of
     * escaping.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 0:
                    // The debug screen receives the bot name plus a type extra of 0.
                    Intent intent = new Intent(SimpleActivity.this, DebugRoom.class);
                    intent.putExtra("name", name);
                    intent.putExtra("type", 0);
                    startActivity(intent);
                    break;
                case 1:
                    checkError();
                    break;
                case 2:
                    deleteDialog();
                    break;
                case 3:
                    openSettings();
                    break;
                case 4:
                    finish();
                    break;
            }

        } catch (Exception e) {
            toast(e.toString());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds five items in one group, using their order number as the item id that
     * onOptionsItemSelected switches on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "디버깅 룸");
        menu.add(0, 1, 0, "오류 확인 및 수정");
        menu.add(0, 2, 0, "반응할 말 모두 삭제");
        menu.add(0, 3, 0, "봇 설정");
        menu.add(0, 4, 0, "나가기");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The bot name extra picks both the file path and the settings keys used by every
            // later call.
            name = getIntent().getStringExtra("name");
            botPath = sdcard + "/ChatBot/BotData/" + name + "/botData.txt";

            LinearLayout pane = new LinearLayout(this);
            pane.setOrientation(LinearLayout.VERTICAL);

            Toolbar toolbar = new Toolbar(this);
            toolbar.setTitle("봇: " + name);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(Color.argb(255, 76, 175, 80));
            LinearLayout.LayoutParams toolParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // dip2px turns density-independent sizes into pixels, so margins, elevation and
            // padding stay the same physical size on every screen density.
            toolParam.setMargins(0, 0, 0, dip2px(10));
            toolbar.setLayoutParams(toolParam);
            ViewCompat.setElevation(toolbar, dip2px(5));
            setSupportActionBar(toolbar);
            pane.addView(toolbar);

            LinearLayout base = new LinearLayout(this);
            base.setOrientation(LinearLayout.VERTICAL);
            int p5 = dip2px(5);

            Switch swc = new Switch(this);
            swc.setText("채팅 자동응답 봇 활성화");
            swc.setTextSize(17);
            swc.setTextColor(Color.BLACK);
            swc.setPadding(p5, p5, p5, dip2px(15));
            // The switch shows the stored "botOn" value, and each toggle writes it back at once,
            // with no separate save step.
            swc.setChecked(Bot.loadSettings(name, "botOn"));
            swc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
            base.addView(swc);

            // Must run before the adapter is built so that names already holds the rule triggers
            // when the list first draws.
            updateData();
            final ArrayAdapter<String> adt = new ArrayAdapter<String>(SimpleActivity.this, android.R.layout.simple_list_item_1, names);

            Button addBtn = new Button(SimpleActivity.this);
            addBtn.setText("추가");
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editDialog(adt);
                }
            });
            base.addView(addBtn);

            ListView list = new ListView(SimpleActivity.this);
            list.setAdapter(adt);
            list.setFastScrollEnabled(true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Splits the clicked record into its fields: 0 trigger, 1 replies, 2 room
                    // check, 3 room name, 4 match mode, 5 room type, 6 sender, 7 rate, 8 a
                    // trailing 0; the record is expected to have all nine.
                    String[] split = data[pos].split("::::");
                    int[] argN = new int[]{Integer.valueOf(split[4]), Integer.valueOf(split[5])};
                    boolean[] check = new boolean[]{false, false};
                    String sender = "null";

                    if (split[2].equals("true")) {
                        check[0] = true;
                    }

                    // Field 6 holds "true:::name" or "false:::null", and the nickname is used only
                    // when its flag is "true"; when the field has no ":::" at all, the stored room
                    // name is dropped before the dialog opens.
                    if (split[6].contains(":::")) {
                        String[] senderInfo = split[6].split(":::");
                        if (senderInfo[0].equals("true")) {
                            check[1] = true;
                            sender = senderInfo[1];
                        }
                    } else {
                        split[3] = null;
                    }
                    // A stored rate of 0 opens the dialog as 100 percent, because the rate
                    // controls only cover 1 to 100.
                    int defaultRate = Integer.valueOf(split[7]);
                    if (defaultRate == 0) {
                        defaultRate = 100;
                    }
                    // The trigger serves as both the title and the first input; reply parts stored
                    // with ":::" are shown joined by the next-chat marker that createSource splits
                    // on when saving.
                    editDialog(split[0], split[0], split[1].replace(":::", "[[다음채팅]]"), split[3], argN, check, adt, pos, sender, defaultRate);
                }
            });
            base.addView(list);
            int p20 = dip2px(20);
            base.setPadding(p20, p20, p20, p20);
            pane.addView(base);

            setContentView(pane);
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * A missing or unreadable file, which Bot.readFile reports as null, becomes an empty array, so
     * the list shows no rows instead of failing.
     */
    private void updateData() {
        String raw = Bot.readFile(botPath);
        if (raw == null) {
            data = new String[0];
        } else {
            data = raw.split("\n");
        }
        names.clear();
        for (int i = 0; i < data.length; i++) {
            // Only the trigger text, field 0 of each record, is shown in the list.
            names.add(data[i].split("::::")[0]);
        }
    }

    /**
     * Opens the editor empty for a new rule: match mode 0, room type 0, both checks off, rate 100,
     * and pos -1 to mark an append rather than a replace.
     */
    private void editDialog(final ArrayAdapter<String> adt) {
        boolean[] check = new boolean[]{false, false};
        editDialog("새 항목 추가", null, null, null, new int[]{0, 0}, check, adt, -1, null, 100);
    }

    /**
     * Builds and shows the rule editor; args holds the match mode and room type and check holds
     * the room and sender flags. Both arrays are updated in place by the listeners, so when
     * validation fails the dialog is rebuilt from the same arrays and keeps the user's choices.
     */
    private void editDialog(String title, String savedData1, String savedData2, String senderRoom, int[] args, boolean[] check, final ArrayAdapter<String> adt, final int pos, String senderData, int rate) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(SimpleActivity.this);
            dialog.setTitle(title);

            LinearLayout pane = new LinearLayout(SimpleActivity.this);
            pane.setOrientation(LinearLayout.VERTICAL);

            final TextView text1 = new TextView(SimpleActivity.this);
            final EditText editText1 = new EditText(SimpleActivity.this);
            final TextView text2 = new TextView(SimpleActivity.this);
            final EditText editText2 = new EditText(SimpleActivity.this);
            final TextView text3 = new TextView(SimpleActivity.this);
            final EditText editText3 = new EditText(SimpleActivity.this);
            final TextView text4 = new TextView(SimpleActivity.this);
            final EditText editText4 = new EditText(SimpleActivity.this);
            final CheckBox roomCheck = new CheckBox(SimpleActivity.this);
            roomCheck.setText("채팅방 이름도 확인");
            roomCheck.setChecked(check[0]);
            // The room fields are inserted at children 4 and 5, between the room-type radio group
            // and the match spinner, and removed again when unchecked.
            roomCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    check[0] = isChecked;
                    if (isChecked) {
                        pane.addView(text3, 4);
                        pane.addView(editText3, 5);
                    } else {
                        pane.removeView(text3);
                        pane.removeView(editText3);
                    }
                }
            });
            pane.addView(roomCheck);

            final CheckBox senderCheck = new CheckBox(SimpleActivity.this);
            senderCheck.setText("보낸 사람도 확인");
            senderCheck.setChecked(check[1]);
            // Sender fields go at 6 and 7 when the room fields already take 4 and 5, otherwise at
            // 4 and 5, so the room fields always come first; checking the room box later pushes
            // the sender fields down to 6 and 7.
            senderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    check[1] = isChecked;
                    if (isChecked) {
                        if (check[0]) {
                            pane.addView(text4, 6);
                            pane.addView(editText4, 7);
                        } else {
                            pane.addView(text4, 4);
                            pane.addView(editText4, 5);
                        }
                    } else {
                        pane.removeView(text4);
                        pane.removeView(editText4);
                    }
                }
            });
            pane.addView(senderCheck);

            TextView roomT = new TextView(SimpleActivity.this);
            roomT.setText("채팅방 종류 : ");
            roomT.setTextSize(17);
            roomT.setTextColor(Color.BLACK);
            roomT.setPadding(0, dip2px(10), 0, 0);
            pane.addView(roomT);

            final RadioGroup radioGroup = new RadioGroup(SimpleActivity.this);
            radioGroup.setOrientation(LinearLayout.VERTICAL);
            String[] str = new String[]{"모두 작동", "1:1 채팅에서만 작동", "단체 채팅에서만 작동"};
            RadioButton[] roomRadio = new RadioButton[str.length];

            for (int j = 0; j < str.length; j++) {
                roomRadio[j] = new RadioButton(this);
                roomRadio[j].setText(str[j]);
                roomRadio[j].setTextSize(16);
                roomRadio[j].setTextColor(Color.BLACK);
                // Each button's id is its index, so the checked id passed to the listener is
                // stored unchanged as room type 0, 1 or 2.
                roomRadio[j].setId(j);
                radioGroup.addView(roomRadio[j]);
            }
            // args[1] must be 0, 1 or 2 here; a larger stored room type would index past the three
            // buttons and end up in the catch below.
            roomRadio[args[1]].setChecked(true);
            radioGroup.setPadding(0, 0, 0, dip2px(5));
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    args[1] = checkedId;
                }
            });
            pane.addView(radioGroup);

            String[] spStr = new String[]{"채팅 내용이 일치", "채팅 내용이 포함", "시작 부분이 일치"};
            Spinner sp = new Spinner(SimpleActivity.this);
            sp.setAdapter(new ArrayAdapter<String>(SimpleActivity.this, android.R.layout.simple_list_item_1, spStr));
            sp.setSelection(args[0]);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // With an ArrayAdapter the item id equals the position, so the match mode
                    // becomes 0, 1 or 2, and the first label is reworded to match it.
                    args[0] = (int) id;
                    if (args[0] == 0) {
                        text1.setText("\n이 말을 하면...");
                    } else if (args[0] == 1) {
                        text1.setText("\n이 말이 포함되어 있으면...");
                    } else if (args[0] == 2) {
                        text1.setText("\n이 말로 시작하면...");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            pane.addView(sp);

            text1.setText("\n이 말을 하면...");
            text1.setTextSize(18);
            text1.setTextColor(Color.BLACK);
            editText1.setHint("내용을 입력하세요...");
            editText1.setTextColor(Color.BLACK);
            editText1.setHintTextColor(Color.GRAY);
            editText1.setSingleLine(true);

            text2.setText("\n이렇게 대답...");
            text2.setTextSize(18);
            text2.setTextColor(Color.BLACK);
            editText2.setHint("내용을 입력하세요...");
            editText2.setTextColor(Color.BLACK);
            editText2.setHintTextColor(Color.GRAY);

            text3.setText("\n이 채팅방에서...");
            text3.setTextSize(18);
            text3.setTextColor(Color.BLACK);
            editText3.setHint("채팅방 이름을 입력하세요...");
            editText3.setTextColor(Color.BLACK);
            editText3.setHintTextColor(Color.GRAY);
            editText3.setSingleLine(true);

            text4.setText("\n이 사람이 말하면...");
            text4.setTextSize(18);
            text4.setTextColor(Color.BLACK);
            editText4.setHint("닉네임을 입력하세요...");
            editText4.setTextColor(Color.BLACK);
            editText4.setHintTextColor(Color.GRAY);
            editText4.setSingleLine(true);

            if (savedData1 != null) {
                editText1.setText(savedData1);
            }
            if (savedData2 != null) {
                // Stored replies keep line breaks as the two characters backslash and n so each
                // record stays on one file line; here they become real newlines again for editing.
                editText2.setText(savedData2.replace("\\n", "\n"));
            }
            // A saved room or nickname is filled in only when its check is on, so old values do
            // not reappear in hidden fields.
            if (check[0] && senderRoom != null) {
                editText3.setText(senderRoom);
            }
            if (check[1] && senderData != null) {
                editText4.setText(senderData);
            }

            pane.addView(text1);
            pane.addView(editText1);
            pane.addView(text2);
            pane.addView(editText2);
            // Placed after the base children exist so the indexes 4 to 7 are valid; this ordering
            // matches the one the checkbox listeners use.
            if (check[0]) {
                pane.addView(text3, 4);
                pane.addView(editText3, 5);
                if (check[1]) {
                    pane.addView(text4, 6);
                    pane.addView(editText4, 7);
                }
            } else if (check[1]) {
                pane.addView(text4, 4);
                pane.addView(editText4, 5);
            }

            LinearLayout sl = new LinearLayout(SimpleActivity.this);
            sl.setOrientation(LinearLayout.HORIZONTAL);
            // set while the rate field is being edited so the seek bar doesn't write back into it
            final boolean[] rateTyping = new boolean[]{false};

            TextView sp2T = new TextView(SimpleActivity.this);
            sp2T.setText(" ");
            sp2T.setTextSize(12);
            pane.addView(sp2T);
            TextView info = new TextView(SimpleActivity.this);
            final EditText ES = new EditText(SimpleActivity.this);
            final SeekBar SB = new SeekBar(SimpleActivity.this);
            info.setText("반응 확률(%) : ");
            info.setTextSize(18);
            info.setTextColor(Color.BLACK);
            ES.setHint("반응 확률 입력...");
            ES.setInputType(InputType.TYPE_CLASS_NUMBER);
            ES.setText(rate + "");
            ES.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ES.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // The flag is raised before each text change and lowered after it, so the
                    // progress change made in onTextChanged does not call ES.setText again from
                    // the seek bar listener and loop.
                    rateTyping[0] = true;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String str = s.toString();
                        if (str.equals("")) {
                            // Empty input moves the bar to progress 1; confirming with an empty
                            // field is still refused later.
                            SB.setProgress(1);
                        } else {
                            // Typed values are clamped to 1 to 100 and stored as progress n minus
                            // 1; typing 150 gives progress 99, and while the field still reads
                            // 150, saving uses the bar's value of 100.
                            int n = Integer.valueOf(str);
                            if (n < 1) {
                                n = 1;
                            } else if (n > 100) {
                                n = 100;
                            }
                            SB.setProgress(n - 1);
                        }
                    } catch (NumberFormatException ne) {
                        toast("고만해 이 땡땡땡아!(?)");
                    } catch (Exception e) {
                        toast(e.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    rateTyping[0] = false;
                }
            });
            sl.addView(info);
            sl.addView(ES);
            pane.addView(sl);
            // A max of 99 with an offset of one maps bar positions 0 to 99 onto rates 1 to 100; a
            // rate of 75 sits at progress 74.
            SB.setMax(99);
            SB.setProgress(rate - 1);
            SB.setPadding(0, dip2px(5), 0, 0);
            SB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only moves that did not come from typing rewrite the text, showing progress
                    // plus one.
                    if (!rateTyping[0]) {
                        ES.setText((progress + 1) + "");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            pane.addView(SB);

            int p10 = dip2px(10);
            pane.setPadding(p10, p10, p10, p10);
            ScrollView sv = new ScrollView(SimpleActivity.this);
            sv.addView(pane);
            dialog.setView(sv);

            dialog.setNegativeButton("취소", null);
            // The delete button exists only when editing an existing record, because pos -1 has no
            // line to remove.
            if (pos != -1) {
                dialog.setNeutralButton("삭제", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With more than one record the file is rebuilt without line pos; with a
                        // single record the file is deleted, which updateData then reads as an
                        // empty list.
                        if (data.length > 1) {
                            String str = "";
                            for (int l = 0; l < data.length; l++) {
                                if (l != pos) {
                                    str += data[l] + "\n";
                                }
                            }
                            Bot.saveFile(botPath, str.trim());
                        } else {
                            File f = new File(botPath);
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                        updateData();
                        adt.notifyDataSetChanged();
                    }
                });
            }
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String str1 = editText1.getText().toString();
                    String str2 = editText2.getText().toString();
                    String senderRoom = editText3.getText().toString();
                    String senderName = editText4.getText().toString();
                    String rateText = ES.getText().toString();
                    // The saved rate is read from the seek bar rather than the text, so it is
                    // already within 1 to 100.
                    int rateOfResponse = SB.getProgress() + 1;

                    // Blank trigger or reply, a blank room or nickname whose check is on, or a
                    // blank rate field reopens the dialog with what was typed, since the builder
                    // dialog has already closed.
                    if (str1.equals("") || str2.equals("")) {
                        toast("입력되지 않은 값이 있습니다.");
                        editDialog(title, str1, str2, senderRoom, args, check, adt, pos, senderName, rateOfResponse);
                    } else if (((senderRoom.equals("") && check[0]) || (senderName.equals("") && check[1]) || rateText.equals(""))) {
                        toast("입력되지 않은 값이 있습니다.");
                        editDialog(title, str1, str2, senderRoom, args, check, adt, pos, senderName, rateOfResponse);
                    } else {
                        String result = createSource(str1, str2, senderRoom, args, check, senderName, rateOfResponse);
                        if (result != null) {
                            // A new rule is appended after a newline, or starts the file if none
                            // exists; an edit rebuilds every line and swaps in the new record at
                            // pos.
                            if (pos == -1) {
                                String tmp = Bot.readFile(botPath);
                                if (tmp == null) {
                                    Bot.saveFile(botPath, result);
                                } else {
                                    Bot.saveFile(botPath, tmp + "\n" + result);
                                }
                            } else {
                                String str = "";
                                for (int l = 0; l < data.length; l++) {
                                    if (l == pos) {
                                        str += result + "\n";
                                    } else {
                                        str += data[l] + "\n";
                                    }
                                }
                                Bot.saveFile(botPath, str.trim());
                            }
                            toast("저장되었습니다.");
                            // Reloads from the file rather than patching the arrays, so data,
                            // names and the adapter stay aligned with what was written.
                            updateData();
                            adt.notifyDataSetChanged();
                        } else {
                            toast("새로운 항목 생성을 실패하였습니다.");
                        }
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    // Builds one "::::"-separated record; multiple replies are joined with ":::".
    public String createSource(String str1, String str2, String senderRoom, int[] args, boolean[] check, String senderName, int rateOfResponse) {
        try {
            // When the room check is off, the literal text "null" is stored as the room name to
            // keep the field count at nine.
            if (!check[0]) {
                senderRoom = "null";
            }
            // Each kind of line break becomes a literal backslash-n, then the reply is split on
            // the next-chat marker; "hi", a newline, "bye[[다음채팅]]ok" becomes the parts "hi\nbye"
            // and "ok".
            String[] split = str2.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n").split("\\[\\[다음채팅\\]\\]");
            String sender = "false:::null";
            if (check[1]) {
                sender = "true:::" + senderName;
            }
            // The parts are rejoined with ":::", which the click handler turns back into markers
            // when the rule is reopened.
            str2 = split[0];
            for (int a = 1; a < split.length; a++) {
                str2 += ":::" + split[a];
            }
            // Gives nine "::::" fields, the count checkError demands; the final field is always
            // written as 0.
            return str1 + "::::" + str2 + "::::" + check[0] + "::::" + senderRoom + "::::" + args[0] + "::::" + args[1] + "::::" + sender + "::::" + rateOfResponse + "::::0";
        } catch (Exception e) {
            toast(e.toString());
            return null;
        }
    }

    /**
     * Scans the file in order and stops at the first line whose "::::" split does not give exactly
     * nine fields, so only one error is offered at a time.
     */
    private void checkError() {
        try {
            String raw = Bot.readFile(botPath);
            if (raw != null) {
                String[] split = raw.split("\n");
                for (int i = 0; i < split.length; i++) {
                    String[] fields = split[i].split("::::");
                    if (fields.length != 9) {
                        // Field 0 is shown as the trigger; a split always yields at least one
                        // element, so this index is always valid.
                        errorDialog(i, fields[0]);
                        return;
                    }
                }
                toast("발견된 오류가 없습니다.");
            } else {
                toast("반응할 말이 없습니다.");
            }
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Shows the faulty line number from one for the user, and on confirmation passes the
     * zero-based pos on to fixError.
     */
    public void errorDialog(final int pos, String trigger) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(SimpleActivity.this);
            dialog.setTitle("오류 발견");
            dialog.setMessage(" " + (pos + 1) + "번째 반응할 말(" + trigger + ")에서 오류가 발견되었습니다. " +
                    "오류 수정시 해당 반응할 말과 그 말 아래에 있는 모든 말들이 삭제됩니다. 삭제하시겠습니까?");
            dialog.setNegativeButton("아니요", null);
            dialog.setPositiveButton("네", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fixError(pos);
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Keeps only the lines before pos, dropping the faulty line and all after it; for pos 2 the
     * first two lines survive. With pos 0 nothing survives, so the file is deleted instead.
     */
    public void fixError(int pos) {
        try {
            String[] split = Bot.readFile(botPath).split("\n");
            String str = "";
            for (int i = 0; i < pos; i++) {
                str += split[i] + "\n";
            }
            if (pos == 0) new File(botPath).delete();
            else Bot.saveFile(botPath, str.trim());
            toast("수정되었습니다.");
            // recreate restarts the activity so onCreate rebuilds the list from the shortened
            // file.
            recreate();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    public void deleteDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(SimpleActivity.this);
            dialog.setTitle("반응할 말 모두 삭제");
            dialog.setMessage(" 반응할 말들을 삭제하시겠습니까? 삭제시 복구할 수 없습니다.");
            dialog.setNegativeButton("아니요", null);
            dialog.setPositiveButton("네", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting the file is enough to clear every rule, since updateData treats a
                    // missing file as no records; recreate then rebuilds the screen.
                    File f = new File(botPath);
                    if (f.exists()) {
                        f.delete();
                    }
                    toast("반응할 말들이 모두 삭제되었습니다.");
                    recreate();
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    private void openSettings() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(SimpleActivity.this);

            LinearLayout pane = new LinearLayout(SimpleActivity.this);
            pane.setOrientation(LinearLayout.VERTICAL);

            // The labels and keys are parallel arrays; each switch's id is its index, which the
            // shared listener uses to find its key.
            String[] settings = new String[]{"도배 방지"};
            final Switch[] sets = new Switch[settings.length];
            final String[] key = new String[]{"preventCover"};
            int p1 = dip2px(1);
            int p5 = dip2px(5);

            for (int i = 0; i < settings.length; i++) {
                sets[i] = new Switch(SimpleActivity.this);
                sets[i].setText(settings[i]);
                sets[i].setTextSize(17);
                sets[i].setTextColor(Color.BLACK);
                // The switch reads the key through Bot.loadSettings with an extra true argument,
                // but toggling writes it through Bot.saveData as the text "true" or "false".
                sets[i].setChecked(Bot.loadSettings(name, key[i], true));
                sets[i].setId(i);
                sets[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Bot.saveData(name, key[buttonView.getId()], String.valueOf(isChecked));
                    }
                });
                sets[i].setPadding(p1, p5, p1, p5);
                pane.addView(sets[i]);
            }
            sets[settings.length - 1].setPadding(p1, p5, p1, dip2px(12));

            TextView KT = new TextView(SimpleActivity.this);
            KT.setText("알림을 읽을 패키지명 : ");
            KT.setTextSize(16);
            KT.setTextColor(Color.BLACK);
            pane.addView(KT);

            // The shared list of candidate package names comes from Bot.readData, one per line;
            // when it is missing, only the default package is offered.
            String temp = Bot.readData("kakaoTalkPack");
            final String[] pnameFirst;
            if (temp == null) {
                pnameFirst = new String[]{"com.kakao.talk"};
            } else {
                pnameFirst = temp.split("\n");
            }
            temp = Bot.readData(name, "kakaoTalkPack");
            String[] pnameSecond;
            // For this bot, no stored entry yet means the default package is checked, while a
            // stored entry that reads back as null means none are checked.
            if (!Bot.checkData(name, "kakaoTalkPack")) {
                pnameSecond = new String[]{"com.kakao.talk"};
            } else if (temp == null) {
                pnameSecond = new String[]{};
            } else {
                pnameSecond = temp.split("\n");
            }
            final CheckBox[] pnameCheckBox = new CheckBox[pnameFirst.length];
            for (int j = 0; j < pnameFirst.length; j++) {
                pnameCheckBox[j] = new CheckBox(SimpleActivity.this);
                pnameCheckBox[j].setText(pnameFirst[j]);
                // A candidate is checked when it appears in the bot's own list; names only in the
                // bot's list get no checkbox.
                for (String s : pnameSecond) {
                    if (s.equals(pnameFirst[j])) {
                        pnameCheckBox[j].setChecked(true);
                    }
                }
                pane.addView(pnameCheckBox[j]);
            }

            TextView RT = new TextView(SimpleActivity.this);
            RT.setText("특정 방에서만 작동 : ");
            RT.setTextSize(16);
            RT.setTextColor(Color.BLACK);
            pane.addView(RT);
            final EditText roomSet = new EditText(SimpleActivity.this);
            roomSet.setHint("비워두면 모든 채팅방에서 작동");
            roomSet.setHintTextColor(Color.GRAY);
            roomSet.setTextColor(Color.BLACK);

            String roomTemp = Bot.readData(name, "roomList");
            if (roomTemp != null) {
                roomSet.setText(roomTemp);
            }
            // A tap only shows a hint that room names are separated by line breaks; the text is
            // saved as typed.
            roomSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toast("방 이름은 엔터로 구분하며, 비워두면 모든 채팅방에서 작동합니다.");
                }
            });

            pane.addView(roomSet);

            int p10 = dip2px(10);
            pane.setPadding(p10, p10, p10, p10);
            ScrollView sv = new ScrollView(SimpleActivity.this);
            sv.addView(pane);
            dialog.setView(sv);
            dialog.setTitle(name + " 설정");
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String str = "";
                    // Saves the checked packages one per line; the trim drops the last newline,
                    // and saving with nothing checked stores an empty string.
                    for (int i = 0; i < pnameFirst.length; i++) {
                        if (pnameCheckBox[i].isChecked()) {
                            str += pnameFirst[i] + "\n";
                        }
                    }
                    Bot.saveData(name, "kakaoTalkPack", str.trim());
                    Bot.saveData(name, "roomList", roomSet.getText().toString());
                    toast("저장되었습니다.");
                }
            });
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Rounds up, so a nonzero size never becomes 0 pixels; at density 2.75, 5 dip gives 13.75 and
     * then 14.
     */
    private int dip2px(int dip) {
        return (int) Math.ceil(dip * getResources().getDisplayMetrics().density);
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it; the application context keeps
     * the toast from holding on to this activity.
     */
    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SimpleActivity.this.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
