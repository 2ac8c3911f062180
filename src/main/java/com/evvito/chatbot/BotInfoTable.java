/*
 * Builds one card view for a bot: a top row with the bot's name in bold and a grey "E" edit label,
 * and below it an on/off switch whose text shows the bot's kind or language. The switch starts
 * from the stored "botOn" setting through Bot.loadSettings, and each toggle writes it back with
 * Bot.saveSettings and shows a toast. Callers build the card with the constructor, add the view
 * returned by mv() to a parent, and attach taps to the name or the edit label with
 * setOnClickListener and the TYPE_ constants.
 */
package com.evvito.chatbot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class BotInfoTable {

    private String name;
    private Context ctx;
    public LinearLayout layout;
    public TextView title, set;
    public Switch subtitle;
    /**
     * The label is drawn in the asset font loaded in initView, so what appears is that font's
     * glyph for this letter.
     */
    private final String EDIT = "E";
    private int botType;
    /**
     * Values passed to setOnClickListener to pick the name view or the edit label; any other value
     * attaches nothing.
     */
    public static final int TYPE_NAME = 0, TYPE_SETTINGS = 1;

    public BotInfoTable(Context ctx, String name, int botType) {

        this.ctx = ctx;
        this.name = name;
        this.botType = botType;

        initView();

    }

    private void initView() {
        // Any exception here, such as a missing font asset, is only shown as a toast, so the
        // constructor never throws; views not yet created stay null, and a later
        // setOnClickListener or setId on them would then throw.
        try {
            layout = new LinearLayout(ctx);
            layout.setOrientation(LinearLayout.VERTICAL);


            //첫째 줄 start
            LinearLayout first = new LinearLayout(ctx);
            first.setOrientation(LinearLayout.HORIZONTAL);
            // Both children are MATCH_PARENT wide, so their weights act inversely: for a row of
            // width W the leftover is W minus 2W, which is minus W, split 1/6 and 5/6, leaving the
            // title 5W/6 and the edit label W/6.
            first.setWeightSum(6);

            // For example, at density 2.0 this is 10 px, used on three sides of both header views
            // with no bottom padding.
            final int PAD = dip2px(5);
            title = new TextView(ctx);
            title.setText(Html.fromHtml("<b>" + name + "</b>"));
            title.setTextSize(24);
            title.setTextColor(Color.BLACK);
            title.setPadding(PAD, PAD, PAD, 0);
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            first.addView(title);

            set = new TextView(ctx);
            set.setText(EDIT);
            set.setTextSize(22);
            set.setTextColor(Color.parseColor("#9E9E9E"));
            // Typeface.createFromAsset throws if the file is not in assets, which lands in the
            // catch below.
            set.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "NustyMusic.ttf"));
            set.setGravity(Gravity.RIGHT);
            set.setPadding(PAD, PAD, PAD, 0);
            set.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 5));
            first.addView(set);

            layout.addView(first);
            //첫째 줄 end


            //둘째 줄 start
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // These zero margins apply only to the switch; the card's margins are set on a copy
            // of params further down.
            params.setMargins(0, 0, 0, 0);
            final int SIZE = dip2px(7);
            subtitle = new Switch(ctx);
            // botType picks the label; any value outside 0 to 6 leaves the switch without text.
            switch (botType) {
                case 0:
                    subtitle.setText(Html.fromHtml("<small>&nbsp;</small><br>종류: 단순 자동응답"));
                    break;
                case 1:
                    subtitle.setText(Html.fromHtml("<small>&nbsp;</small><br>언어: 자바스크립트"));
                    break;
                case 2:
                    subtitle.setText(Html.fromHtml("<small>&nbsp;</small><br>언어: 커피스크립트"));
                    break;
                case 3:
                    subtitle.setText(Html.fromHtml("<small>&nbsp;</small><br>언어: 루아 (Lua)"));
                    break;
                case 4:
                    subtitle.setText(Html.fromHtml("<small>&nbsp;</small><br>언어: 라코스크립트"));
                    break;
                case 5:
                    subtitle.setText(Html.fromHtml("<small>&nbsp;</small><br>언어: 비주얼 베이직"));
                    break;
                case 6:
                    subtitle.setText(Html.fromHtml("<small>&nbsp;</small><br>종류: IceBlock.js"));
                    break;
            }
            subtitle.setTextSize(14);
            subtitle.setLayoutParams(params);
            subtitle.setPadding(SIZE, 0, SIZE, SIZE);
            // The stored state is applied before the listener is attached; setChecked would
            // otherwise fire the listener and save the value again and show a toast while the card
            // is only being built.
            subtitle.setChecked(Bot.loadSettings(name, "botOn"));
            subtitle.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The value is saved before the toast, under the same name and key
                            // that loadSettings read above.
                            Bot.saveSettings(name, "botOn", isChecked);
                            if (isChecked)
                                toast(name + "(이)가 활성화되었습니다.");
                            else
                                toast(name + "(이)가 비활성화되었습니다.");
                        }
                    }
            );
            layout.addView(subtitle);
            //둘째 줄 end
            final int pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);
            final int margin = dip2px(5);
            // The card gets its own copy of params, so the switch keeps its zero margins.
            params = new LinearLayout.LayoutParams(params);
            params.setMargins(margin, pad, margin, pad);
            layout.setLayoutParams(params);
            layout.setBackgroundColor(Color.WHITE);
            // ViewCompat applies elevation only on API 21 and later; on older devices the card has
            // no shadow.
            ViewCompat.setElevation(layout, dip2px(5));

        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Only one listener is kept per view, so calling again for the same type replaces the earlier
     * one.
     */
    public void setOnClickListener(View.OnClickListener l, int type) {
        switch (type) {
            case TYPE_NAME:
                title.setOnClickListener(l);
                break;
            case TYPE_SETTINGS:
                set.setOnClickListener(l);
                break;
        }
    }

    /**
     * Both views get the same id, so one shared listener can read the same value from getId
     * whichever view was tapped.
     */
    public void setId(int id) {
        title.setId(id);
        set.setId(id);
    }

    public View mv() {
        return layout;
    }

    private void toast(String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    private int dip2px(int dip) {
        // Rounds up so small sizes never shrink to zero: 5 dip at density 2.75 is 13.75, which
        // becomes 14 px.
        return (int) Math.ceil(dip * ctx.getResources().getDisplayMetrics().density);
    }
}
