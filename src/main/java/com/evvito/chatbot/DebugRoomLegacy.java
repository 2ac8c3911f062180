/*
 * Runs a test chat screen that feeds typed messages to a bot's handler and appends the bot's
 * replies to an on-screen transcript. onCreate builds the views in code, reads the bot name and a
 * type code from the launching Intent, then loads saved room settings. Each send echoes the
 * message and dispatches it on a new thread, as a service Intent (type 0), a Lua script call (type
 * 3) or a generic scripts call. Replies from the static reply method, DebugReply and DebugReplier
 * all post to one static Handler that appends to the static chat view. Room name, sender name and
 * group flag are edited in a dialog and saved as JSON under the bot's name.
 */
package com.evvito.chatbot;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class DebugRoomLegacy extends AppCompatActivity {

    /**
     * Application context kept statically so the static DebugReply class, which has no activity,
     * can still show a toast.
     */
    public static Context ctx;
    String name = null;
    /**
     * Defaults to -1 when the Intent has no "type" extra; -1 falls through to the default dispatch
     * branch in the send handler.
     */
    int type = -1;

    /**
     * Static, so it is shared with DebugReplier, which compares it against a reply's target room;
     * it can still hold a previous instance's value until loadRoomData runs.
     */
    static String roomName = "DebugRoom";
    String senderName = "Debug";
    boolean isGroupChat = false;

    /**
     * Static so the static reply paths can reach the transcript; it is null until onCreate runs,
     * and every appender checks for that before posting.
     */
    public static TextView chat;

    /**
     * Item IDs match those registered in onCreateOptionsMenu: 0 clears the transcript, 1 opens
     * room settings, 2 shows help, 3 closes the screen; the super result is returned whatever the
     * ID.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            switch (menuItem.getItemId()) {
                case 0:
                    if (chat != null) chat.setText("");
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
        return super.onOptionsItemSelected(menuItem);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The IDs 0 to 3 given here are the switch keys in onOptionsItemSelected; only the first
        // two carry icons and go to the action bar when space allows.
        menu.add(0, 0, 0, "대화 내역 삭제").setIcon(R.drawable.clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 1, 0, "채팅방 정보 설정").setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 0, "도움말");
        menu.add(0, 3, 0, "나가기");
        return super.onCreateOptionsMenu(menu);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = getApplicationContext();

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        // A missing extra yields -1, which is not 0 or 3 and so uses the generic scripts call.
        type = intent.getIntExtra("type", -1);

        LinearLayout base = new LinearLayout(this);
        base.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle("디버그 룸 (" + name + ")");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setBackgroundColor(Color.argb(255, 76, 175, 80));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dip2px(10));
        toolbar.setLayoutParams(params);
        ViewCompat.setElevation(toolbar, dip2px(5));
        setSupportActionBar(toolbar);
        base.addView(toolbar);

        // The weight sum of 5 gives the transcript scroll view weight 4 and the input bar weight
        // 1.
        layout.setWeightSum(5);

        chat = new TextView(this);
        chat.setText("");
        chat.setTextSize(18);
        chat.setTextColor(Color.BLACK);

        LinearLayout chatLayout = new LinearLayout(this);
        chatLayout.setOrientation(LinearLayout.VERTICAL);
        chatLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 4));
        chatLayout.addView(chat);
        scroll.addView(chatLayout);
        layout.addView(scroll);

        LinearLayout inputBar = new LinearLayout(this);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        inputBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(60), 1));
        inputBar.setWeightSum(5);
        int inputBarPadding = dip2px(3);
        inputBar.setPadding(inputBarPadding, inputBarPadding, inputBarPadding, inputBarPadding);

        EditText editText = new EditText(this);
        editText.setHint("채팅을 입력하세요...");
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        inputBar.addView(editText);

        Button send = new Button(this);
        send.setText("전송");
        // Clearing the transformation method stops the button from showing its label in all caps.
        send.setTransformationMethod(null);
        send.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 4));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is copied before the field is cleared, and the worker thread uses only
                // this copy.
                String input = editText.getText().toString();
                chat.append("[" + senderName + "] " + input + "\n");
                editText.setText("");

                // Dispatch runs off the UI thread; replies come back through the Handler and
                // failure toasts through runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        switch (type) {
                            case 0:
                                Intent intent = new Intent(DebugRoomLegacy.this, KakaoTalkListener.class);
                                // Besides this flag, the extras carry the bot name and the same
                                // sender, message, room and group values the other branches pass
                                // as arguments.
                                intent.putExtra("debug_room_request", true);
                                intent.putExtra("bot_name", name);
                                intent.putExtra("sender", senderName);
                                intent.putExtra("msg", input);
                                intent.putExtra("room", roomName);
                                intent.putExtra("is_group_chat", isGroupChat);
                                startService(intent);
                                break;

                            case 3:
                                // The DebugReply is wrapped by CoerceJavaToLua so the script can
                                // call it as a function; a false result shows a failure toast.
                                boolean success = KakaoTalkListener.LuaBot.callScriptMethodDebug(roomName, input, senderName, isGroupChat, name, CoerceJavaToLua.coerce(new DebugReply()));
                                if (!success) toast("이벤트 리스너 호출 실패");
                                break;
                            default:
                                // Arguments go in the order room, message, sender, group flag,
                                // replier, then null, and the bot name picks which scripts receive
                                // the "response" call.
                                success = KakaoTalkListener.callScriptsMethod("response", new Object[]{roomName, input, senderName, isGroupChat, new DebugReplier(), null}, name);
                                if (!success) toast("이벤트 리스너 호출 실패");
                        }
                    }
                }).start();
            }
        });
        inputBar.addView(send);
        layout.addView(inputBar);

        int padding = dip2px(15);
        layout.setPadding(padding, dip2px(20), padding, dip2px(10));
        ScrollView baseScroll = new ScrollView(this);
        baseScroll.addView(layout);
        base.addView(baseScroll);

        setContentView(base);

        // Runs after the layout is built and overwrites the field defaults with saved values, or
        // restores the defaults when nothing is saved.
        loadRoomData();
    }

    /**
     * Created during class initialization, so it is bound to the Looper of the thread that loads
     * the class, and every append to chat goes through it.
     */
    static Handler handler = new Handler();

    /**
     * Callable from any thread: it does nothing while chat is null, otherwise it posts the append
     * so the view is touched only on the Handler's thread.
     */
    public static void reply(final String msg) {
        if (chat != null) {
            handler.post(new Runnable() {
                public void run() {
                    chat.append("[봇] " + msg + "\n");
                }
            });
        }
    }

    public void showHelp() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("도움말");
            builder.setMessage(" 채팅 자동응답 봇을 테스트하는 곳입니다. 디버깅 룸은 봇이 비활성화된 상태에서도 작동합니다.\n\n 디버깅 룸은 1:1 채팅으로 인식되며, 방 이름은 DebugRoom, 보낸 사람은 Debug로 인식됩니다만, 이건 채팅방 정보 설정에서 변경하실 수 있습니다.");
            builder.setNegativeButton("닫기", null);
            builder.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * The switch changes isGroupChat at once, without Save, but writes nothing to storage; the two
     * name fields apply only on Save, so closing the dialog keeps a switch change in memory and
     * discards name edits.
     */
    public void roomSettings() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("채팅방 정보 설정");

            LinearLayout base = new LinearLayout(this);
            base.setOrientation(LinearLayout.VERTICAL);

            Switch groupSwitch = new Switch(this);
            groupSwitch.setText("단체 채팅방으로 설정");
            groupSwitch.setChecked(isGroupChat);
            groupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    isGroupChat = b;
                    if (isGroupChat)
                        toast("단체 채팅방으로 설정되었습니다.");
                    else
                        toast("1:1 채팅방으로 설정되었습니다.");
                }
            });
            base.addView(groupSwitch);

            TextView room = new TextView(this);
            room.setText("\n채팅방 이름 : ");
            room.setTextSize(18);
            room.setTextColor(Color.BLACK);
            base.addView(room);

            // This local shadows the static roomName, so the static field is reached through the
            // class name here and in the Save handler.
            final EditText roomName = new EditText(this);
            roomName.setHint("채팅방 이름을 입력하세요...");
            roomName.setText(DebugRoomLegacy.roomName);
            roomName.setTextSize(18);
            roomName.setTextColor(Color.BLACK);
            roomName.setHintTextColor(Color.GRAY);
            base.addView(roomName);

            TextView sender = new TextView(this);
            sender.setText("\n전송자 이름 : ");
            sender.setTextSize(18);
            sender.setTextColor(Color.BLACK);
            base.addView(sender);

            // Shadows the senderName field the same way, so the field is reached as
            // this.senderName or DebugRoomLegacy.this.senderName.
            final EditText senderName = new EditText(this);
            senderName.setHint("전송자 이름을 입력하세요...");
            senderName.setText(this.senderName);
            senderName.setTextSize(18);
            senderName.setTextColor(Color.BLACK);
            senderName.setHintTextColor(Color.GRAY);
            base.addView(senderName);

            int padding = dip2px(10);
            base.setPadding(padding, padding, padding, padding);
            ScrollView baseScroll = new ScrollView(this);
            baseScroll.addView(base);
            builder.setView(baseScroll);

            builder.setNegativeButton("닫기", null);
            builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DebugRoomLegacy.roomName = roomName.getText().toString();
                    DebugRoomLegacy.this.senderName = senderName.getText().toString();
                    // Called after both names are assigned, so the stored JSON holds the new names
                    // together with the current switch state.
                    saveRoomData();
                    toast("채팅방 이름이 " + DebugRoomLegacy.roomName + "(으)로, 보낸 사람 이름이 " + DebugRoomLegacy.this.senderName + "(으)로, 설정되었습니다.");
                }
            });
            builder.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    private void saveRoomData() {
        // Builds JSON by hand with the keys loadRoomData reads: the flag as bare true or false and
        // both names escaped by JSONObject.quote, e.g. {"isGroupChat": false,"roomName":
        // "DebugRoom","senderName": "Debug"} for the defaults.
        Bot.saveData(name, "debugRoomInfo", "{\"isGroupChat\": " + isGroupChat + ",\"roomName\": " + JSONObject.quote(roomName) + ",\"senderName\": " + JSONObject.quote(senderName) + "}");
    }

    private void loadRoomData() {
        try {
            String value = Bot.readData(name, "debugRoomInfo");
            // Nothing stored yet, or an empty value, restores the defaults "DebugRoom" and "Debug"
            // with one-to-one chat.
            if (value == null || value.equals("")) {
                isGroupChat = false;
                roomName = "DebugRoom";
                senderName = "Debug";
            } else {
                // getBoolean and getString throw when a key is missing or has the wrong type;
                // fields assigned before the throw keep their new values, the rest keep their
                // current ones, and a toast shows the error.
                JSONObject json = new JSONObject(value);
                isGroupChat = json.getBoolean("isGroupChat");
                roomName = json.getString("roomName");
                senderName = json.getString("senderName");
            }
        } catch (Exception e) {
            toast("디버깅 룸 설정값 가지고오기 실패\n" + e.toString());
        }
    }


    /**
     * Lua-callable one-argument reply function: it appends the message's string form to the
     * transcript via the Handler and returns the argument unchanged to the script.
     */
    private static class DebugReply extends OneArgFunction {
        public LuaValue call(final LuaValue msg) {
            try {
                if (chat != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            chat.append("[봇] " + msg.tojstring() + "\n");
                        }
                    });
                }
            } catch (Exception e) {
                Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
            }
            return msg;
        }
    }

    /**
     * Plain Java reply object passed to scripts through the generic call; its one-argument reply
     * behaves like the static reply method.
     */
    public static class DebugReplier {
        public void reply(final String msg) {
            if (chat != null) {
                handler.post(new Runnable() {
                    public void run() {
                        chat.append("[봇] " + msg + "\n");
                    }
                });
            }
        }

        /**
         * Replies aimed at the current static room name go to the transcript; any other room is
         * passed to the listener's reply with a null third argument.
         */
        public void reply(String room, String msg) {
            if (room.equals(roomName))
                reply(msg);
            else
                KakaoTalkListener.KakaoTalk.reply(room, msg, null);
        }
    }

    /**
     * Rounds up rather than truncating, so a small nonzero size never becomes 0 px; e.g. 10 dp at
     * density 2.75 is 27.5, giving 28 px.
     */
    private int dip2px(int dip) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) Math.ceil(dip * scale);
    }

    /**
     * Shorthand for a long-duration toast at the default position.
     */
    public void toast(String message) {
        toast(message, false);
    }

    /**
     * Posts to the UI thread, so worker threads can call it. center only centres the toast.
     */
    public void toast(final String message, final boolean center) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                if (center)
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        });
    }
}
