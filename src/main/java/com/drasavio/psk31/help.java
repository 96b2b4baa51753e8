package com.drasavio.psk31;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the "URL" extra, such as file:///android_asset/home.html.
 */
public class help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		WebView page = (WebView) findViewById(R.id.help1);
		page.loadUrl(getIntent().getStringExtra("URL"));
	}
}
