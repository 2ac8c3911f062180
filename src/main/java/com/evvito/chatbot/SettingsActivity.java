/*
 * Builds a settings screen entirely in code: a toolbar over a scrolling column of three titled
 * sections, each filled by one add*Settings helper. Switches read their starting state through
 * Bot.loadSettings and write back through Bot.saveSettings on every toggle. Each switch's id is
 * its index in its section's arrays, and the listener uses that id to pick the key. Action rows
 * open confirmation dialogs that delete files under ChatBot/data on external storage, or send
 * intents to the KakaoTalkListener service, which does the actual clearing and foreground
 * switching. The JavaScript version and the package name are stored as strings through
 * Bot.saveData.
 */
package com.evvito.chatbot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Absolute root of external storage, resolved once when the activity object is created; every
     * file path below is built as sdcard + "/ChatBot/data/".
     */
    final String sdcard = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The outer column holds the toolbar above the scroll view, so the toolbar stays put while
        // only mainLay scrolls; ScrollView takes a single child, hence the inner column.
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        LinearLayout mainLay = new LinearLayout(this);
        mainLay.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolBar = Bot.createTitle(this, "환경 설정");
        LinearLayout.LayoutParams layPrm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layPrm.setMargins(0, 0, 0, 0);
        toolBar.setLayoutParams(layPrm);
        // Makes the toolbar built by Bot.createTitle act as this activity's action bar.
        setSupportActionBar(toolBar);
        lay.addView(toolBar);

        mainLay.addView(createTitle("UI 설정"));
        addUiSettings(mainLay);
        mainLay.addView(createTitle("단순 자동응답 설정"));
        addSimpleSettings(mainLay);
        mainLay.addView(createTitle("기타 설정"));
        addMiscSettings(mainLay);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(mainLay);
        lay.setBackgroundColor(Color.WHITE);
        lay.addView(scroll);
        setContentView(lay);
    }

    /**
     * Section header: white text on a translucent green band, padded by 5dp converted to pixels.
     */
    private TextView createTitle(String title) {
        int px = dp2px(5);
        TextView txt = new TextView(this);
        txt.setText(title);
        txt.setTextSize(17);
        txt.setTextColor(Color.WHITE);
        txt.setBackgroundColor(Color.argb(190, 76, 175, 80));
        txt.setPadding(px, px, px, px);
        return txt;
    }

    /**
     * The order of txt and keys must match, because each switch's id is its array index and the
     * listener looks the key up by that id; for example, toggling the third switch saves under
     * "wordwrap".
     */
    private void addUiSettings(LinearLayout mainLay) {
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);

        int px = dp2px(10);
        final String[] txt = {"소스 코드 표시", "소스 하이라이팅", "가로 스크롤 사용", "구버전 코드 에디터 UI 사용"};
        final String[] keys = {"showCode", "highlight", "wordwrap", "useLegacyEditor"};
        Switch[] swh = new Switch[txt.length];
        for (int n = 0; n < txt.length; n++) {
            // Dividers go only between rows, so the first row gets none.
            if (n > 0) {
                LineView line = new LineView(this);
                line.setColor(Color.LTGRAY);
                lay.addView(line.mv());
            }
            swh[n] = new Switch(this);
            swh[n].setText(txt[n]);
            swh[n].setTextSize(20);
            swh[n].setId(n);
            // Uses the one-argument loadSettings, so the value for a missing key is whatever Bot
            // returns by default.
            swh[n].setChecked(Bot.loadSettings(keys[n]));
            swh[n].setPadding(px, px, px, px);
            swh[n].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Bot.saveSettings(keys[buttonView.getId()], isChecked);
                    // Cases 0 and 1 only warn that they take effect with the legacy editor
                    // enabled; id 3 saves without a toast.
                    switch (buttonView.getId()) {
                        case 0:
                        case 1:
                            toast("'구버전 코드 에디터 UI 사용' 옵션이 활성화되어야 적용되는 옵션입니다.");
                            break;
                        case 2:
                            if(isChecked) toast("한 줄의 길이가 화면을 벗어날 정도로 길면 가로 스크롤이 활성화됩니다.");
                            else toast("한 줄의 길이가 화면을 벗어날 정도로 길면 다음 줄로 넘깁니다.");
                            break;
                    }
                }
            });
            lay.addView(swh[n]);
        }
        int sidePx = dp2px(20);
        lay.setPadding(sidePx, px, sidePx, px);
        mainLay.addView(lay);
    }

    /**
     * Three plain text rows act as buttons; the id is again the array index, and it selects the
     * action in onClick.
     */
    private void addSimpleSettings(LinearLayout mainLay) {
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);

        int px = dp2px(10);
        final String[] txt = {"변수 리셋", "생성된 파일 삭제", "차단 목록 초기화"};
        TextView[] txts = new TextView[txt.length];
        for (int n = 0; n < txt.length; n++) {
            if (n > 0) {
                LineView line = new LineView(this);
                line.setColor(Color.LTGRAY);
                lay.addView(line.mv());
            }
            txts[n] = new TextView(this);
            txts[n].setText(txt[n]);
            txts[n].setTextSize(20);
            txts[n].setTextColor(Color.BLACK);
            txts[n].setId(n);
            txts[n].setPadding(px, px, px, px);
            txts[n].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case 0:
                            showResetDialog();
                            break;
                        case 1:
                            // The hint toast follows the call, so it appears even when fileDialog
                            // found no files and showed its own message.
                            fileDialog();
                            toast("삭제할 파일을 선택하세요...");
                            break;
                        case 2:
                            // Clears at once, with no confirmation dialog, unlike the other two
                            // actions.
                            BlackList.clear();
                            toast("차단 목록이 초기화되었습니다.");
                            break;
                    }
                }
            });
            lay.addView(txts[n]);
        }
        int sidePx = dp2px(20);
        lay.setPadding(sidePx, px, sidePx, px);
        mainLay.addView(lay);
    }

    private void addMiscSettings(LinearLayout mainLay) {
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);

        int px = dp2px(10);

        LinearLayout jsSettLay = new LinearLayout(this);
        jsSettLay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView jsTxt = new TextView(this);
        jsTxt.setText("언어 버전 : ");
        jsTxt.setTextSize(20);
        jsTxt.setTextColor(Color.BLACK);
        jsTxt.setPadding(px, px, px, px);
        jsSettLay.addView(jsTxt);

        final String[] vers = {"Javascript 1.0", "Javascript 1.1", "Javascript 1.2", "Javascript 1.3", "Javascript 1.4", "Javascript 1.5", "Javascript 1.6", "Javascript 1.7", "Javascript 1.8", "ECMA Script 6"};
        final int[] vers2 = {100, 110, 120, 130, 140, 150, 160, 170, 180, 200};
        // turn the stored version number into its spinner position
        int selected = Bot.getJsVersion();
        // Example: a stored 170 matches vers2[7], so the spinner starts on "Javascript 1.7".
        // selected is reused as the index after a match; vers2 values are all 100 or more and
        // indices at most 9, so later iterations cannot match again.
        for (int n = 0; n < vers2.length; n++)
            if (vers2[n] == selected) selected = n;
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, vers);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        spinner.setPadding(dp2px(5), dp2px(1), dp2px(5), dp2px(1));
        spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Stores the numeric code for the chosen position, for example position 9 gives
                // "200", as a string under "jsVers", not the label text.
                Bot.saveData("jsVers", String.valueOf(vers2[pos]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        jsSettLay.addView(spinner);
        lay.addView(jsSettLay);

        final String[] txt = {"File 라이브러리 사용", "포그라운드에서 실행", "오류 발생시 스택 추적 출력"};
        final String[] keys = {"libFile", "useForeground", "showStackTrace"};
        // defs[n] supplies the default for keys[n] when nothing is stored: the File library and
        // foreground are on, and stack traces are off.
        final boolean[] defs = {true, true, false, true};
        Switch[] swh = new Switch[txt.length];
        for (int n = 0; n < txt.length; n++) {
            // Unlike the UI section, every row here gets a divider, including the first, which
            // separates it from the version spinner above.
            LineView line = new LineView(this);
            line.setColor(Color.LTGRAY);
            lay.addView(line.mv());

            swh[n] = new Switch(this);
            swh[n].setText(txt[n]);
            swh[n].setTextSize(20);
            swh[n].setId(n);
            swh[n].setChecked(Bot.loadSettings(keys[n], defs[n]));
            swh[n].setPadding(px, px, px, px);
            swh[n].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Bot.saveSettings(keys[buttonView.getId()], isChecked);
                    switch (buttonView.getId()) {
                        case 0:
                            if (isChecked) toast("File 보다는 FileStream 사용을 권장합니다.");
                            break;
                        case 1:
                            toast("장시간 사용 시 앱이 작동하지 않는 것 같다면, 한 번 사용해보는 것을 추천합니다.");
                            // The service receives "start" or "stop" under the "foreground" extra
                            // and does the switching itself; the advice toast shows in both
                            // directions.
                            Intent intent = new Intent(getApplicationContext(), KakaoTalkListener.class);
                            if (isChecked) intent.putExtra("foreground", "start");
                            else intent.putExtra("foreground", "stop");
                            startService(intent);
                            break;
                        case 2:
                            if(isChecked) toast("리로드 중 오류가 발생하면 스택 추적도 함께 띄우는 기능입니다.");
                            break;
                    }
                }
            });
            lay.addView(swh[n]);
        }

        // Final so the click listener can rewrite txts[1]'s label after interrupting.
        final TextView[] txts = new TextView[5];
        // The thread label embeds the pool's active count at the moment the screen is built; the
        // cast assumes KakaoTalkListener.pool is a ThreadPoolExecutor.
        String[] txt2 = {
                "세션 초기화",
                "모든 쓰레드 인터럽트 (" + ((ThreadPoolExecutor) KakaoTalkListener.pool).getActiveCount() + "개)",
                "반응할 앱 설정",
                "다른 앱 위에 그리기 권한 허용",
                "라이선스 정보"
        };
        for (int n = 0; n < txt2.length; n++) {
            LineView line = new LineView(this);
            line.setColor(Color.LTGRAY);
            lay.addView(line.mv());

            txts[n] = new TextView(this);
            txts[n].setText(txt2[n]);
            txts[n].setTextSize(20);
            txts[n].setTextColor(Color.BLACK);
            txts[n].setId(n);
            txts[n].setPadding(px, px, px, px);
            txts[n].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case 0:
                            SessionManager.clearSession();
                            toast("봇이 작동하면서 저장된 세션들이 초기화되었습니다.");
                            break;
                        case 1:
                            try {
                                // shutdownNow interrupts running tasks and makes the pool refuse
                                // new ones. The label is then refreshed with the count reported
                                // right afterwards, which can still be nonzero while interrupted
                                // tasks wind down.
                                KakaoTalkListener.pool.shutdownNow();
                                txts[1].setText("모든 쓰레드 인터럽트 (" + ((ThreadPoolExecutor) KakaoTalkListener.pool).getActiveCount() + "개)");
                                toast("앱에서 생성한 쓰레드들이 인터럽트 되었습니다.");
                            } catch (Exception e) {
                                toast("어라라. 인터럽트 요청을 실패한거에요?\n" + e.toString());
                            }
                            break;
                        case 2:
                            inputPackagename();
                            toast("패키지명 구분은 엔터입니다...");
                            break;
                        case 3:
                            // Opens the system screen for granting draw-over-other-apps
                            // permission, aimed at this app through the package: URI.
                            Uri uri = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", uri);
                            startActivityForResult(intent, 5469);
                            break;
                        case 4:
                            startActivity(new Intent(getApplicationContext(), LicenseActivity.class));
                            break;
                    }
                }
            });
            lay.addView(txts[n]);
        }

        int sidePx = dp2px(20);
        lay.setPadding(sidePx, px, sidePx, px);
        mainLay.addView(lay);
    }

    /**
     * Only asks for confirmation; the reset itself runs in KakaoTalkListener when it receives
     * clearData = true. Choosing the negative button just dismisses the dialog.
     */
    public void showResetDialog() {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("변수 리셋");
            dlg.setMessage(" 봇이 작동하면서 생성된 변수들을 모두 초기화하시겠습니까?");
            dlg.setNegativeButton("아니요", null);
            dlg.setPositiveButton("네", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), KakaoTalkListener.class);
                    intent.putExtra("clearData", true);
                    startService(intent);
                }
            });
            dlg.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Lists the file names directly inside ChatBot/data, sorted alphabetically. Tapping one opens
     * the single-file confirmation, while the positive button deletes every listed name with no
     * further prompt.
     */
    public void fileDialog() {
        try {
            final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("생성된 파일 삭제");
            // File.list returns null when the directory is missing or unreadable; Arrays.sort then
            // throws NullPointerException, which lands in the "no files" branch below.
            final String[] files = new File(sdcard + "/ChatBot/data/").list();
            Arrays.sort(files);
            dlg.setItems(files, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fileDialog(files[which]);
                }
            });
            dlg.setNegativeButton("취소", null);
            dlg.setPositiveButton("모두 삭제", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int n = 0; n < files.length; n++) {
                        File file = new File(sdcard + "/ChatBot/data/", files[n]);
                        // The exists check skips names removed since the list was read; the result
                        // of delete is not checked, so the success toast shows regardless.
                        if (file.exists()) file.delete();
                    }
                    toast("모든 파일들이 삭제되었습니다.");
                }
            });
            dlg.show();
        } catch (NullPointerException e) {
            toast("생성된 파일이 없습니다.");
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Puts the file's content, read through Bot.readFile, into the message so the user sees what
     * will be deleted. Any exception while reading stops the dialog from appearing and is shown as
     * a toast.
     */
    public void fileDialog(final String fileName) {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(fileName + " 삭제");
            dlg.setMessage("해당 파일을 삭제하시겠습니까?\n\n[파일 내용]\n" + Bot.readFile(sdcard + "/ChatBot/data/" + fileName));
            dlg.setNegativeButton("아니요", null);
            dlg.setPositiveButton("네", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File file = new File(sdcard + "/ChatBot/data/", fileName);
                    if (file.exists()) file.delete();
                    toast(fileName + " 파일이 삭제되었습니다.");
                }
            });
            dlg.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Edits the stored package name under "kakaoTalkPack", prefilled with the saved value, or
     * com.kakao.talk when none is stored.
     */
    private void inputPackagename() {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("패키지명 입력");
            LinearLayout lay = new LinearLayout(this);
            lay.setOrientation(LinearLayout.VERTICAL);
            final EditText txt = new EditText(this);
            String kakaoTalkPack = Bot.readData("kakaoTalkPack");
            if (kakaoTalkPack == null) txt.setText("com.kakao.talk");
            else txt.setText(kakaoTalkPack);
            lay.addView(txt);
            int px = dp2px(10);
            lay.setPadding(px, px, px, px);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(lay);
            dlg.setView(scroll);
            dlg.setNegativeButton("취소", null);
            dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String KTpack = txt.getText().toString();
                    // An empty entry falls back to the default package instead of saving an empty
                    // string. Otherwise the text is saved exactly as typed, line breaks included.
                    if (KTpack.equals("")) KTpack = "com.kakao.talk";
                    Bot.saveData("kakaoTalkPack", KTpack);
                    toast("저장되었습니다.");
                }
            });
            dlg.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Rounds up, so any nonzero dp gives at least 1 px; at density 2.75, 5dp is 13.75 and becomes
     * 14.
     */
    private int dp2px(int dp) {
        return (int) Math.ceil(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Plain message dialog with only a close button; errors while building it are shown as a
     * toast.
     */
    public void showDialog(String title, String msg) {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(title);
            dlg.setMessage(msg);
            dlg.setNegativeButton("닫기", null);
            dlg.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Posts to the UI thread, so it works the same from dialog callbacks and from background
     * threads.
     */
    public void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Divider row: a TextView with no text, 1dp high, whose background color draws the line; mv
     * returns the view to add to a layout.
     */
    private static class LineView {
        private Context ctx;
        private TextView txt;

        public LineView(Context ctx) {
            this.ctx = ctx;
            txt = new TextView(ctx);
            txt.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            txt.setHeight(dp2px(1));
        }

        public void setColor(int color) {
            txt.setBackgroundColor(color);
        }

        public TextView mv() {
            return txt;
        }

        /**
         * Same rounding as the activity's dp2px but through the stored Context, since this static
         * nested class holds no activity reference.
         */
        private int dp2px(int dp) {
            return (int) java.lang.Math.ceil(dp * ctx.getResources().getDisplayMetrics().density);
        }
    }
}
