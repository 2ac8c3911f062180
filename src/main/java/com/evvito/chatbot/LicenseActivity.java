/*
 * Builds a scrollable list of open-source license notices in code. onCreate calls loadLicenseInfo
 * once per entry, in display order, and each call appends a bold name, a "by developer, license"
 * line and the text of assets licenses/<fileName>.txt in a tinted box. Texts longer than 1500
 * characters are cut and made tappable, opening the full text in a dialog titled with the license
 * name.
 */
package com.evvito.chatbot;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class LicenseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout layout2 = new LinearLayout(this);
            layout2.setOrientation(LinearLayout.VERTICAL);

            Toolbar toolbar = Bot.createTitle(this, "라이선스 정보");
            setSupportActionBar(toolbar);
            layout2.addView(toolbar);

            // Only this first entry passes true, so it alone is drawn without the leading line
            // break.
            loadLicenseInfo(layout, "Rhino JS Engine", "Rhino", "MPL 2.0", "Mozilla", true);
            loadLicenseInfo(layout, "CoffeeScript", "CoffeeScript", "MIT License", "Jeremy Ashkenas");
            // The second argument names the asset file, not the library, so entries share files:
            // "Apache License 2.0" serves four of them and "Rhino" two.
            loadLicenseInfo(layout, "jcoffeescript", "Apache License 2.0", "Apache License 2.0", "yeungda");
            loadLicenseInfo(layout, "CoffeeScriptCompiler", "CoffeeScriptCompiler", "Apache License 2.0", "Sample Developer");
            loadLicenseInfo(layout, "Lua", "Lua", "MIT License", "Lua.org & PUC-Rio");
            loadLicenseInfo(layout, "LuaJ", "LuaJ", "MIT License", "LuaJ");
            loadLicenseInfo(layout, "jsoup", "jsoup", "MIT License", "Jonathan Hedley");
            loadLicenseInfo(layout, "vb2js", "vb2js", "Apache License 2.0", "Google Inc");
            loadLicenseInfo(layout, "Guava", "Apache License 2.0", "Apache License 2.0", "Google");
            loadLicenseInfo(layout, "Material Design", "Apache License 2.0", "Apache License 2.0", "Google");
            loadLicenseInfo(layout, "Roboto Mono", "Apache License 2.0", "Apache License 2.0", "Christian Robertson");
            loadLicenseInfo(layout, "PrimitiveWrapFactory", "Rhino", "MPL 2.0", "Mozilla");
            int s = dip2px(20);
            // 20 dp on the sides and bottom, 10 dp on top.
            layout.setPadding(s, dip2px(10), s, s);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(layout);
            layout2.addView(scroll);

            layout2.setBackgroundColor(Color.WHITE);
            setContentView(layout2);
        }catch(Exception e){
            toast(e.toString());
        }
    }

    private void loadLicenseInfo(LinearLayout layout, String libraryName, String fileName, String license, String developer){
        // Every entry but the first goes through here with first set to false.
        loadLicenseInfo(layout, libraryName, fileName, license, developer, false);
    }

    private void loadLicenseInfo(LinearLayout layout, String libraryName, String fileName, String license, String developer, boolean first){
        try{
            final int s = dip2px(10);
            TextView libraryTitle = new TextView(this);
            // The second tag is "<b>", not "</b>", so the bold tag is never closed.
            if(first) libraryTitle.setText(Html.fromHtml("<b>" + libraryName + "<b>"));
            else libraryTitle.setText(Html.fromHtml("<br><b>" + libraryName + "<b>"));
            libraryTitle.setTextSize(24);
            libraryTitle.setTextColor(Color.BLACK);
            libraryTitle.setPadding(s, 0, s, dip2px(1));
            layout.addView(libraryTitle);

            TextView librarySubtitle = new TextView(this);
            librarySubtitle.setText("  by " + developer + ", " + license);
            librarySubtitle.setTextSize(20);
            librarySubtitle.setTextColor(Color.BLACK);
            librarySubtitle.setPadding(s, 0, s, s);
            layout.addView(librarySubtitle);

            // On a read failure loadLicense returns a short message instead, which is shown in the
            // box like license text.
            final String content = loadLicense(fileName);
            final TextView tv = new TextView(this);
            // For example a 4000-character file shows its first 1500 characters with newlines
            // turned into <br>, because Html.fromHtml would otherwise collapse them; the whole
            // text is reached only through the dialog.
            if(content.length() > 1500) {
                tv.setText(Html.fromHtml(content.substring(0, 1500).replace("\n", "<br>") + "..." + "<font color='#757575'><b>[Show All]</b></font>"));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog shows the full text as plain text, titled with the license
                        // name rather than the library name.
                        showDialog(license, content);
                    }
                });
            }else{
                // Short texts are set as plain text, keeping their newlines, and get no click
                // listener.
                tv.setText(content);
            }
            tv.setTextSize(17);
            tv.setTextColor(Color.BLACK);
            tv.setPadding(s, s, s, s);
            tv.setBackgroundColor(Color.parseColor("#E8F5E9"));
            layout.addView(tv);
        }catch(Exception e){
            // Naming both library and file shows which entry failed; views already added for it
            // stay in the layout.
            toast(libraryName + ", " + fileName + "\n" + e.toString());
        }
    }

    private String loadLicense(String name){
        try {
            return Bot.readData(getAssets().open("licenses/" + name + ".txt"));
        }catch(Exception e){
            toast(e.toString());
            return "라이선스 정보 불러오기 실패";
        }
    }

    public void showDialog(String title, String content){
        try{
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(title);
            ad.setMessage(content);
            ad.setNegativeButton("닫기", null);
            ad.show();
        }catch(Exception e){
            toast(e.toString());
        }
    }

    private int dip2px(int dp) {
        // Rounds up to whole pixels: 20 dp at density 1.5 is exactly 30 px, at 1.33 it is 26.6 and
        // becomes 27.
        return (int) Math.ceil(dp * getResources().getDisplayMetrics().density);
    }

    public void toast(final String msg){
        // Posted through runOnUiThread so toast works when called from any thread.
        runOnUiThread(new Runnable(){
            public void run(){
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
