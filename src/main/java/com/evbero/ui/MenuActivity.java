/*
 * Shows a menu of seven table rows handled by one onClick that branches on the row id. Row 1 opens
 * ControlActivity and closes the menu; rows 2, 4, 5 and 6 open WebViewActivity with a bundled
 * asset page in the url extra; rows 3 and 7 open a web address in an external browser through
 * ACTION_VIEW.
 */
package com.evbero.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.evbero.wifi.R;

public class MenuActivity extends Activity implements View.OnClickListener {
	private TableRow row1, row2, row3, row4, row5, row6, row7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		row1 = (TableRow) findViewById(R.id.row1);
		row2 = (TableRow) findViewById(R.id.row2);
		row3 = (TableRow) findViewById(R.id.row3);
		row4 = (TableRow) findViewById(R.id.row4);
		row5 = (TableRow) findViewById(R.id.row5);
		row6 = (TableRow) findViewById(R.id.row6);
		row7 = (TableRow) findViewById(R.id.row7);
		// The activity itself is the listener for all seven rows, so each click reaches onClick
		// and is told apart only by view id.
		row1.setOnClickListener(this);
		row2.setOnClickListener(this);
		row3.setOnClickListener(this);
		row4.setOnClickListener(this);
		row5.setOnClickListener(this);
		row6.setOnClickListener(this);
		row7.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.row1:
			intent = new Intent(this, ControlActivity.class);
			startActivity(intent);
			// Only this row finishes the menu; the other rows leave it on the back stack to return
			// to.
			this.finish();
			break;
		case R.id.row2:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", "file:///android_asset/welcome.html");
			startActivity(intent);
			break;
		case R.id.row3:
			Uri uri = Uri.parse("http://www.vendor.example");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.row4:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", "file:///android_asset/faq.html");
			startActivity(intent);
			break;
		case R.id.row5:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", "file:///android_asset/contact.html");
			startActivity(intent);
			break;
		case R.id.row6:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", "file:///android_asset/referfriend.html");
			startActivity(intent);
			break;
		case R.id.row7:
			Uri uri1 = Uri.parse("http://www.vendor.example");
			Intent it1 = new Intent(Intent.ACTION_VIEW, uri1);
			startActivity(it1);
			break;
		}
	}
}
