/*
 * Clicks each row of MenuActivity and takes the intent it fired from the Robolectric shadow's
 * started-activity queue. For page rows, it then builds WebViewActivity from that same intent to
 * see which asset URL its WebView loaded.
 */
package com.evbero.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.evbero.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/** Rows 2, 4, 5, 6 show bundled pages in WebViewActivity; rows 3 and 7 the web address; row 1 control. */
	@Test
	public void rowsOpenPagesSiteAndControl() throws IOException {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		int[] rows = { R.id.row2, R.id.row4, R.id.row5, R.id.row6 };
		String[] pages = { "welcome", "faq", "contact", "referfriend" };
		for (int i = 0; i < rows.length; i++) {
			menu.findViewById(rows[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked on
			// its own.
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
			WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
			assertEquals("file:///android_asset/" + pages[i] + ".html",
					shadowOf((WebView) page.findViewById(R.id.wv1)).getLastLoadedUrl());
			// Opening the asset throws IOException if the page is not bundled, so the test also
			// proves each URL names a real file.
			menu.getAssets().open(pages[i] + ".html").close();
		}
		for (int row : new int[] { R.id.row3, R.id.row7 }) {
			menu.findViewById(row).performClick();
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW + " http://www.vendor.example", next.getAction() + " " + next.getData());
		}
		// The page and site rows leave the menu running; only row1 finishes it.
		assertFalse(menu.isFinishing());
		menu.findViewById(R.id.row1).performClick();
		assertEquals(ControlActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}
}
