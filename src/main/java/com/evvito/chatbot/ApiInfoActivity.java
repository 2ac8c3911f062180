/*
 * Shows a toolbar built by Bot.createTitle above a WebView that loads a bundled HTML API page.
 * When the launching intent has the boolean extra "lua" set to true, the Lua page is loaded
 * instead of the default page. Errors while building the screen appear as a toast.
 */
package com.evvito.chatbot;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ApiInfoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			final LinearLayout wrapper = new LinearLayout(this);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			final LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			final Toolbar toolbar = Bot.createTitle(this, "채팅 자동응답 봇 API");
			setSupportActionBar(toolbar);
			mainLayout.addView(toolbar);
			final WebView webView = new WebView(this);
			LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			webParams.setMargins(0, 0, 0, dip2px(10));
			webView.setLayoutParams(webParams);
			webView.setWebChromeClient(new WebChromeClient());
			// Setting a WebViewClient keeps pages opened from links inside this WebView instead of
			// handing them to another app.
			webView.setWebViewClient(new WebViewClient());
			// The extra defaults to false, so an intent without it gets the default page.
			if (this.getIntent().getBooleanExtra("lua", false)) {
				webView.loadUrl("file:///android_asset/apiInfo/api_lua.html");
			} else webView.loadUrl("file:///android_asset/apiInfo/api.html");
			wrapper.addView(webView);
			final int padding = dip2px(10);
			wrapper.setPadding(padding, padding, padding, dip2px(5));
			mainLayout.addView(wrapper);
			mainLayout.setBackgroundColor(Color.WHITE);
			setContentView(mainLayout);
		} catch (Exception e) {
			toast(e.toString());
		}
	}

	/**
	 * Converts dp to pixels, rounding up; for example 10 dp at density 1.5 gives 15.
	 */
	private int dip2px(int p) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) Math.ceil(p * scale);
	}

	/**
	 * Runs on the UI thread so it can be called from any thread; uses the short toast duration.
	 */
	private void toast(final String txt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
