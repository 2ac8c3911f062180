/*
 * Shows a JavaScript chat-bot lecture in a WebView. The Intent extra "type" picks the content: 0
 * loads a bundled asset page with a toolbar and padding, 1 loads a remote lecture page without the
 * toolbar. Script in the page calls back through JSLinker, registered as "android", which posts to
 * the main thread to open the help dialog or an example dialog built from assets examples/<n>.js.
 * Back walks the WebView history before closing, and the options menu links to an outside lecture,
 * shows help or exits.
 */
package com.evvito.chatbot;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvito.library.CodeEditor;

public class LectureActivity extends AppCompatActivity{
    WebView web;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout layout2 = new LinearLayout(this);
            layout2.setOrientation(LinearLayout.VERTICAL);

            // Defaults to 0 when the extra is absent; any value other than 0 or 1 loads nothing
            // and adds no toolbar.
            int type = getIntent().getIntExtra("type", 0);
            Toolbar toolbar = Bot.createTitle(this, "채팅 자동응답 봇 (JS) 기본 강좌");
            if (type == 0) {
                setSupportActionBar(toolbar);
                layout2.addView(toolbar);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, dip2px(10));
            web = new WebView(this);
            web.setLayoutParams(params);
            web.getSettings().setJavaScriptEnabled(true);
            // Page script reaches this JSLinker instance as window.android; only its
            // @JavascriptInterface methods are callable from there.
            web.addJavascriptInterface(new JSLinker(), "android");
            web.setWebChromeClient(new WebChromeClient());
            // A plain WebViewClient keeps followed links inside this WebView, which gives
            // onBackPressed a history to walk.
            web.setWebViewClient(new WebViewClient());
            switch(type){
                case 1:
                    web.loadUrl("https://lecture.example/IceBlock/");
                    break;
                case 0:
                    web.loadUrl("file:///android_asset/kakaobot/index.html");
                    int s = dip2px(10);
                    layout.setPadding(s, s, s, dip2px(5));
                    break;
            }
            layout.addView(web);
            layout2.addView(layout);

            layout2.setBackgroundColor(Color.WHITE);
            setContentView(layout2);
        }catch(Exception e){
            toast(e.toString());
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      try{
        // The item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, "샘플봇 강좌");
        menu.add(0, 1, 0, "도움말");
        menu.add(0, 2, 0, "나가기");
      }catch(Exception e){
        toast(e.toString());
      }
        return super.onCreateOptionsMenu(menu);
    }
  
  	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
      try{
        switch(item.getItemId()){
          case 0:
            Uri uri = Uri.parse("https://lecture.example/kakaobot/");
            // Opens the page in another app via ACTION_VIEW; if no app can handle it,
            // startActivity throws and the catch toasts the error.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            toast("Sample Maker(Play 스토어에서는 SampleApp)님이 만드신 카카오톡 봇과 관련된 강좌(?)입니다.\n그 보라색 아이콘인 앱이에요.");
            break;
          case 1:
            showHelp();
            break;
          case 2:
            finish();
            break;
        }
      }catch(Exception e){
        toast(e.toString());
      }
        return super.onOptionsItemSelected(item);
    }

    private int dip2px(int dp) {
        // Rounds up, so 10 dp at density 2.75 is 27.5 and becomes 28 px.
        return (int) Math.ceil(dp * getResources().getDisplayMetrics().density);
    }

    private void toast(final String msg){
        // Posting through runOnUiThread lets toast be called from the JavaScript bridge thread as
        // well as the main thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showHelp(){
        try {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("도움말");
            ad.setMessage(" 대부분이 기본적인 자바스크립트 문법에 대한 부실한 설명입니다. 귀찮아서 생략한게 많습니다. 이는 여기서 다루는 것을 모른다면... 읍읍읍.\n\n 하여튼, 여기서 다루는 것들은 너스티에 들어있는 채팅 자동응답 봇과 초록색 아이콘인 채팅 자동응답 봇을 기준으로 작성되었습니다.");
            ad.setNegativeButton("닫기", null);
            ad.show();
        }catch(Exception e){
            toast(e.toString());
        }
    }

    private void showExample(int type){
        try{
            String[] titles = { "특정 말이 수신되면 반응", "특정 말이 포함되면 반응", "따라하기", "현재 날짜 및 시간", "파싱" };
            // type indexes both the asset name and titles, so only 0 to 4 give a dialog; other
            // values fail here or below and end in the catch's toast.
            final String data = Bot.readData(getAssets().open("examples/" + type + ".js"));
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(titles[type]);
            // Strips each block comment that contains no '>' before highlighting; the copy button
            // still copies the raw file with its comments.
            SpannableStringBuilder ssb = new SpannableStringBuilder(data.replaceAll("(\\/\\*([^>]+?)\\*\\/)", "").trim());
            Utils.codeHighlight(ssb, CodeEditor.keywords(1), CodeEditor.NUMBERS, true, 1);
            ad.setMessage(ssb);
            ad.setNegativeButton("닫기", null);
            ad.setPositiveButton("복사", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", data);
                    clipboard.setPrimaryClip(clip);
                    toast("클립보드로 복사되었습니다.");
                }
            });
            ad.show();
        }catch(Exception e){
            toast(e.toString());
        }
    }

    @Override
    public void onBackPressed(){
        // Only once the WebView is at its first page does back close the activity.
        if(web.canGoBack()) web.goBack();
        else finish();
    }

    /**
     * WebView calls these methods on a background thread, so each one posts its work to a
     * main-looper Handler before building dialogs.
     */
    private class JSLinker{
        @JavascriptInterface
        public void showHelpDialog(){
            (new Handler(Looper.getMainLooper())).post(new Runnable(){
                @Override
                public void run(){
                    showHelp();
                }
            });
        }
        @JavascriptInterface
        public void showExamples(final int type){
            (new Handler(Looper.getMainLooper())).post(new Runnable(){
                @Override
                public void run(){
                    showExample(type);
                }
            });
        }
    }
}
