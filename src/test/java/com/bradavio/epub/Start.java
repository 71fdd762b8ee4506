/*
 * Remembers the last page data, loaded URL and dialog it printed, so that show reports each new
 * one only once. pageUrl holds the newest base URL or loaded URL, and typed hrefs resolve against
 * it. The loop stops when the activity finishes or standard input ends.
 */
package com.bradavio.epub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

// The start: opens MainActivity on the EPUB that -Dbook names, prints what the web view is given, then takes
// taps from standard input: a link's href as the page shows it, "menu ITEM" (an options-menu item's id name)
// or "back". target/start runs it under JUnitCore (see the README), as Robolectric is the app's host here.
@RunWith(RobolectricTestRunner.class)
public class Start {
	private WebView webView;
	/**
	 * Compared with !=, so only a new object counts as new output.
	 */
	private Object lastData, lastUrl;
	private Dialog lastDialog;
	/**
	 * Starts empty and is updated by show from each new page's base URL or loaded URL.
	 */
	private String pageUrl = "";

	@Test
	public void run() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("book")).getAbsoluteFile()));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		webView = activity.findViewById(R.id.webview);
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; !activity.isFinishing() && (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (line.startsWith("menu ")) {
				// The name after "menu " is looked up by reflection as a field of R.id; an unknown
				// name throws NoSuchFieldException, which ends the run.
				shadowOf(activity).clickMenuItem(R.id.class.getField(line.substring(5)).getInt(null));
			} else if (line.length() > 0) {
				// resolved as a web view does, which keeps file:/// whole
				String url = URI.create(pageUrl).resolve(line).toString().replaceFirst("^file:/(?!/)", "file:///");
				System.out.println("> " + url);
				shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
			}
			show();
		}
		System.out.println(activity.isFinishing() ? "[the activity has finished]" : "[end of input]");
	}

	// prints what the web view or a dialog was given since the last look
	private void show() {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
		String url = shadowOf(webView).getLastLoadedUrl();
		// Checks run in order: page data, then loaded URL, then dialog. A web link loaded in the
		// same round therefore replaces the pageUrl that the page data set.
		if (data != null && data != lastData) {
			lastData = data;
			pageUrl = data.baseUrl;
			System.out.println("[page, base " + pageUrl + "]\n" + data.data);
		}
		if (url != null && url != lastUrl) {
			lastUrl = pageUrl = url;
			System.out.println("[web view sent to " + pageUrl + "]");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// isShowing skips dialogs already dismissed; an alert dialog prints its title and message,
		// and any other dialog prints the text of its content view's first child.
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			if (dialog instanceof AlertDialog)
				System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + "\n"
						+ shadowOf((AlertDialog) dialog).getMessage());
			else
				System.out.println("[dialog] " + ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText());
		}
	}
}
