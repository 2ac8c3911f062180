/*
 * A test chat screen where the user types messages to a named bot and sees the bot's replies as
 * bubbles in a scrolling list. onCreate builds the layout in code and loads the saved room
 * settings. The send button adds a right-aligned bubble, then dispatches the text on a background
 * thread according to the intent's type: as a service intent for 0, as a Lua call for 3, or as a
 * script method call otherwise. Replies come back through reply, DebugReplier and DebugReply,
 * which post to the shared handler instead of touching views from the calling thread. The static
 * chats, ctx, roomName and handler fields connect the activity instance to these static reply
 * paths.
 */
package com.evvito.chatbot;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class DebugRoom extends AppCompatActivity {

    /**
     * Bot name from the intent's "name" extra; it is passed with every dispatch and owns the saved
     * room settings.
     */
    String name = null;
    /**
     * Stays -1 when the extra is missing, which sends messages down the default branch of the
     * dispatch switch.
     */
    int type = -1;
    public static TextView chat;
    /**
     * Bubble container, static so the static reply paths can reach it; it is null until onCreate
     * runs, and every reply path drops the message while it is null.
     */
    private static LinearLayout chats;
    public static Context ctx;
    /**
     * Static because DebugReplier.reply(room, msg) compares against it to decide whether a reply
     * belongs to this room.
     */
    static String roomName = "DebugRoom";
    String senderName = "Debug";
    boolean isGroupChat = false;
    /**
     * Last message sent with type 0; it starts null, so the first such message carries a null
     * msg_pre.
     */
    private String preChat = null;
    static Handler handler = new Handler();

    /**
     * Item ids match those added in onCreateOptionsMenu: 0 removes all bubbles, 1 opens room
     * settings, 2 shows help and 3 closes the screen. Any exception becomes a toast, and the super
     * result is returned either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 0:
                    if (chats != null) chats.removeAllViews();
                    break;
                case 1:
                    roomSettings();
                    break;
                case 2:
                    showHelp();
                    break;
                case 3:
                    finish();
                    break;
            }
        } catch (Exception e) {
            toast(e.toString());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 0 to 3 must stay in step with the switch in onOptionsItemSelected; only the first
        // two are offered as toolbar icons when there is room.
        menu.add(0, 0, 0, "대화 내역 삭제").setIcon(R.drawable.clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 1, 0, "채팅방 정보 설정").setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 0, "도움말");
        menu.add(0, 3, 0, "나가기");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored statically because addChatBubble and dip2px are static and read it, so it must be
        // set before any dip2px call below.
        ctx = getApplicationContext();

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        type = intent.getIntExtra("type", -1);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = Bot.createTitle(DebugRoom.this, "디버그 룸 (" + name + ")");
        setSupportActionBar(toolbar);
        layout.addView(toolbar);

        LinearLayout area = new LinearLayout(this);
        area.setOrientation(LinearLayout.VERTICAL);
        // addChatBubble casts this area's parent to ScrollView, so it must stay the direct child
        // of the scroll view added next.
        chats = area;
        area.setPadding(dip2px(10), dip2px(10), dip2px(10), dip2px(10));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(area);
        // The 67dp bottom padding keeps the last bubble clear of the 60dp input bar, which is
        // overlaid on the bottom of the same frame.
        scroll.setPadding(0, 0, 0, dip2px(67));
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        frame.addView(scroll);

        LinearLayout inputBar = new LinearLayout(this);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        // Both children are MATCH_PARENT wide, so weights shrink them inversely: with width W, the
        // leftover is W - 2W = -W, so the text box gets W - W/5 = 4W/5 and the button gets W -
        // 4W/5 = W/5.
        inputBar.setWeightSum(5);
        FrameLayout.LayoutParams inputBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dip2px(60), 1);
        inputBarParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        inputBar.setLayoutParams(inputBarParams);
        inputBar.setGravity(Gravity.CENTER);
        inputBar.setBackgroundColor(Color.parseColor("#A5D6A7"));
        inputBar.setPadding(dip2px(5), dip2px(5), dip2px(5), dip2px(5));

        final EditText txt = new EditText(this);
        txt.setHint("채팅을 입력하세요...");
        txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        txt.setBackgroundColor(Color.WHITE);
        inputBar.addView(txt);

        Button sendbtn = new Button(this);
        sendbtn.setText("전송");
        sendbtn.setTextColor(Color.WHITE);
        // A null transformation keeps the button label from being shown in all caps.
        sendbtn.setTransformationMethod(null);
        sendbtn.setBackgroundColor(Color.parseColor("#4CAF50"));
        ViewCompat.setElevation(sendbtn, dip2px(3));
        sendbtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 4));
        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String input = txt.getText().toString();
                // The previous message is taken and replaced here on the UI thread, so messages
                // sent in quick succession each report the one before. Only type 0 updates it;
                // other types always pass null.
                final String pre = preChat;
                if (type == 0) preChat = input;
                addChatBubble(input, true);
                txt.setText("");

                // The bot call runs off the UI thread; bubbles reach the screen only through the
                // handler posts, and toast switches back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case 0:
                                // The message is handed to KakaoTalkListener as a service start
                                // marked as a debug-room request; nothing here waits for the
                                // result.
                                Intent intent = new Intent(DebugRoom.this, KakaoTalkListener.class);
                                intent.putExtra("debug_room_request", true);
                                intent.putExtra("bot_name", name);
                                intent.putExtra("sender", senderName);
                                intent.putExtra("msg", input);
                                intent.putExtra("room", roomName);
                                intent.putExtra("is_group_chat", isGroupChat);
                                intent.putExtra("msg_pre", pre);
                                startService(intent);
                                break;
                            default:
                                // Calls the scripts' "response" method with DebugReplier as the
                                // reply object and null as the last argument; a false return means
                                // the call failed.
                                if (!KakaoTalkListener.callScriptsMethod("response", new Object[]{roomName, input, senderName, isGroupChat, new DebugReplier(), null}, name)) {
                                    toast("이벤트 리스너 호출 실패");
                                }
                                break;
                            case 3:
                                // Lua bots receive a DebugReply coerced to a Lua function as their
                                // reply callback.
                                if (!KakaoTalkListener.LuaBot.callScriptMethodDebug(roomName, input, senderName, isGroupChat, name, CoerceJavaToLua.coerce(new DebugReply())))
                                    toast("이벤트 리스너 호출 실패");
                                break;
                        }
                    }
                }).start();
            }
        });
        inputBar.addView(sendbtn);

        frame.addView(inputBar);
        layout.addView(frame);
        setContentView(layout);

        // Runs after the views exist; on failure it only toasts, so roomName keeps whatever static
        // value it already had.
        loadRoomData();
    }

    /**
     * Must run on the main thread because it builds and adds views; callers check that chats is
     * non-null first. User bubbles are right-aligned and darker with a wide 30dp left margin,
     * while bot bubbles sit left with the wide margin on the right.
     */
    public static void addChatBubble(final String msg, boolean isUser) {
        LinearLayout newLine = new LinearLayout(ctx);
        newLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int p = dip2px(5);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView tv = new TextView(ctx);
        tv.setTextColor(Color.BLACK);

        if (isUser) {
            newLine.setGravity(Gravity.RIGHT);
            pp.setMargins(dip2px(30), p, p, p);
            tv.setBackgroundColor(Color.parseColor("#C8E6C9"));
        } else {
            pp.setMargins(p, p, dip2px(30), p);
            tv.setBackgroundColor(Color.parseColor("#E8F5E9"));
        }
        ViewCompat.setElevation(tv, dip2px(3));
        tv.setText(msg);
        tv.setLayoutParams(pp);
        tv.setPadding(p, p, p, p);
        tv.setTextSize(17);
        newLine.addView(tv);

        // Grows the bubble from zero to full size around its centre over 300 ms.
        ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);
        tv.setAnimation(anim);

        tv.setOnClickListener(v -> Bot.toast("길게 누르면 복사됩니다."));

        // Returning true consumes the long press, so the click hint toast does not also fire; any
        // exception while copying is caught and shown instead.
        tv.setOnLongClickListener(v -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) KakaoTalkListener.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", tv.getText().toString());
                clipboard.setPrimaryClip(clip);
                Bot.toast("클립보드로 복사되었습니다.");
            } catch (Exception e) {
                Bot.toast("클립보드로 내용 복사 실패\n" + e.toString());
            }
            return true;
        });

        chats.addView(newLine);

        // Delayed 100 ms so the new row is laid out before scrolling to the bottom.
        new Handler().postDelayed(() -> ((ScrollView) chats.getParent()).fullScroll(View.FOCUS_DOWN), 100);
    }

    /**
     * Static reply entry usable from any thread; messages are dropped while chats is null.
     */
    public static void reply(final String msg) {
        if (chats != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addChatBubble(msg, false);
                }
            });
        }
    }

    /**
     * Reply object handed to scripts; it shows replies here instead of sending them to a real
     * chat.
     */
    public static class DebugReplier {
        public void reply(final String msg) {
            if (chats != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addChatBubble(msg, false);
                    }
                });
            }
        }

        /**
         * Only a room name equal to roomName is shown here; any other room is forwarded to
         * KakaoTalk.reply with a null third argument.
         */
        public void reply(String room, String msg) {
            if (room.equals(roomName)) reply(msg);
            else KakaoTalkListener.KakaoTalk.reply(room, msg, null);
        }

        /**
         * Only shows a toast and reports success; the overloads ignore their arguments and
         * delegate here.
         */
        public boolean markAsRead() {
            Bot.toast("디버깅 룸에서 자동 읽음 처리가 시도되었어요.");
            return true;
        }

        public boolean markAsRead(String room) {
            return markAsRead();
        }

        public boolean markAsRead(String room, String chat) {
            return markAsRead();
        }
    }

    /**
     * Lua-callable reply function; it returns its argument unchanged so the script gets the
     * message back.
     */
    private static class DebugReply extends OneArgFunction {
        @Override
        public LuaValue call(LuaValue msg) {
            try {
                if (chats != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // tojstring turns the Lua value into the text shown, so non-string
                            // values appear in their string form.
                            addChatBubble(msg.tojstring(), false);
                        }
                    });
                }
            } catch (Exception e) {
                Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
            }
            return msg;
        }
    }

    public void showHelp() {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("도움말");
            dlg.setMessage(" 채팅 자동응답 봇을 테스트하는 곳입니다. 디버깅 룸은 봇이 비활성화된 상태에서도 작동합니다.\n\n 디버깅 룸은 1:1 채팅으로 인식되며, 방 이름은 DebugRoom, 보낸 사람은 Debug로 인식됩니다만, 이건 채팅방 정보 설정에서 변경하실 수 있습니다.");
            dlg.setNegativeButton("닫기", null);
            dlg.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * The group switch writes isGroupChat as soon as it is toggled, but only the save button
     * persists it; closing the dialog discards name edits while keeping the toggle in memory.
     */
    public void roomSettings() {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("채팅방 정보 설정");
            LinearLayout parent = new LinearLayout(this);
            parent.setOrientation(LinearLayout.VERTICAL);

            Switch groupSwitch = new Switch(this);
            groupSwitch.setText("단체 채팅방으로 설정");
            groupSwitch.setChecked(isGroupChat);
            groupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    isGroupChat = b;
                    if (b) toast("단체 채팅방으로 설정되었습니다.");
                    else toast("1:1 채팅방으로 설정되었습니다.");
                }
            });
            parent.addView(groupSwitch);

            TextView text0 = new TextView(this);
            text0.setText("\n채팅방 이름 : ");
            text0.setTextSize(18f);
            text0.setTextColor(Color.BLACK);
            parent.addView(text0);

            final EditText txt2 = new EditText(this);
            txt2.setHint("채팅방 이름을 입력하세요...");
            txt2.setText(roomName);
            txt2.setTextSize(18f);
            txt2.setTextColor(Color.BLACK);
            txt2.setHintTextColor(Color.GRAY);
            parent.addView(txt2);

            TextView text1 = new TextView(this);
            text1.setText("\n전송자 이름 : ");
            text1.setTextSize(18f);
            text1.setTextColor(Color.BLACK);
            parent.addView(text1);

            final EditText txt4 = new EditText(this);
            txt4.setHint("전송자 이름을 입력하세요...");
            txt4.setText(senderName);
            txt4.setTextSize(18f);
            txt4.setTextColor(Color.BLACK);
            txt4.setHintTextColor(Color.GRAY);
            parent.addView(txt4);

            int padd = dip2px(10);
            parent.setPadding(padd, padd, padd, padd);

            ScrollView mSettingScrollView = new ScrollView(this);
            mSettingScrollView.addView(parent);
            dlg.setView(mSettingScrollView);

            dlg.setNegativeButton("닫기", null);
            dlg.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Any text, including an empty string, is accepted as the new room or sender
                    // name.
                    roomName = txt2.getText().toString();
                    senderName = txt4.getText().toString();
                    saveRoomData();
                    toast("채팅방 이름이 " + roomName + "(으)로, 보낸 사람 이름이 " + senderName + "(으)로, 설정되었습니다.");
                }
            });

            dlg.show();

        } catch (Exception e) {
            toast(e.toString());
        }
    }

    private void saveRoomData() {
        // Names are quoted so that quotes or backslashes in them keep the JSON valid
        String json = "{" +
                "\"isGroupChat\": " + isGroupChat + "," +
                "\"roomName\": " + JSONObject.quote(roomName) + "," +
                "\"senderName\": " + JSONObject.quote(senderName) +
                "}";
        // Stored under the bot's name and the key "debugRoomInfo", the same pair loadRoomData
        // reads.
        Bot.saveData(name, "debugRoomInfo", json);
    }

    private void loadRoomData() {
        try {
            String str = Bot.readData(name, "debugRoomInfo");
            // No saved data, or an empty value, falls back to the defaults also shown in the help
            // text.
            if (str == null || str.equals("")) {
                isGroupChat = false;
                roomName = "DebugRoom";
                senderName = "Debug";
            } else {
                // A missing key or malformed JSON throws and is caught below; fields assigned
                // before the failing key keep their new values.
                JSONObject json = new JSONObject(str);
                isGroupChat = json.getBoolean("isGroupChat");
                roomName = json.getString("roomName");
                senderName = json.getString("senderName");
            }
        } catch (Exception e) {
            toast("디버깅 룸 설정값 가지고오기 실패\n" + e.toString());
        }
    }

    /**
     * Converts dp to pixels, rounding up: 10dp at density 2.75 gives 27.5, which becomes 28.
     */
    private static int dip2px(int dpValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(dpValue * scale);
    }

    public void toast(String msg) {
        toast(msg, false);
    }

    /**
     * Safe to call from the sender thread because the toast is built on the UI thread; center
     * places it mid-screen instead of at the default position.
     */
    public void toast(final String msg, final boolean center) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                if (center) toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
