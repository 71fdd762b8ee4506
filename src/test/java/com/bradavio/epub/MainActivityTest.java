/*
 * Drives MainActivity as a user would. Each test opens a book built by Books through an
 * ACTION_VIEW intent, then taps links through the web view client, clicks options-menu items or
 * sends back key events, and checks the HTML last passed to loadDataWithBaseURL. Tap targets use
 * the app's own link forms: a spine file with ?PAGE or ?ANCHOR,PAGE, and toc#SECTION for the
 * contents. The app unpacks files into its files directory, which clearFiles empties before each
 * test so nothing carries over between tests. The protected-book tests check that the licence page
 * is requested instead of a page being shown.
 */
package com.bradavio.epub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * BASE is the base URL the app gives with each page; tap prefixes it to relative hrefs.
	 */
	static final String FILES = "/data/data/com.bradavio.epub/files/", BASE = "file://" + FILES + "OEBPS/";
	/**
	 * The CID, KID and LT values here must reappear in the licence URL that assertLicencePageAsked
	 * matches.
	 */
	static final String RIGHTS = "<XDRM><VERSION>3.0</VERSION><LT>7</LT><CID>C42</CID><KID>K42</KID>"
			+ "<LAINFO>http://localhost/licence.php</LAINFO></XDRM>";
	MainActivity activity;
	WebView webView;

	@Before
	public void clearFiles() throws Exception {
		// Files.walk lists parents before children; reversing the order deletes children first, so
		// each directory is empty when its turn comes.
		Path files = Paths.get(FILES);
		if (Files.exists(files))
			Files.walk(files).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	void open(File book) {
		// setup() runs create, start and resume, so the first page is already loaded when open
		// returns.
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
		webView = activity.findViewById(R.id.webview);
	}

	void openSample() throws Exception {
		open(Books.write("sample", 12, true, null));
	}

	String page() {
		// Throws NullPointerException if nothing has been loaded with a base URL yet, as happens
		// for a protected book without a licence.
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	// a tap on a link of the page, HREF as the page shows it
	String tap(String href) {
		// An href without a colon is joined to BASE, so "ch3.html#part1" becomes BASE +
		// "ch3.html#part1"; an href with a colon, such as a web link, is passed unchanged.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, href.contains(":") ? href : BASE + href);
		return page();
	}

	void back() {
		// Sends a full press, down then up, as a device would.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	String dialogMessage(int menuItem) {
		shadowOf(activity).clickMenuItem(menuItem);
		// Reads the newest alert dialog, so the clicked item must open one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void opensFirstPageOfFirstSpineItem() throws Exception {
		openSample();
		String page = page();
		assertEquals(BASE, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(page.contains("<h1>Chapter 1</h1>"));
		// The number after ? is a page index counted from 0; Next Chapter points to page 0 of the
		// next spine item.
		assertTrue(page.contains("<a href=\"OEBPS/ch1.html?1\">Next</a>"));
		assertTrue(page.contains("<a href=\"OEBPS/ch2.html?0\">Next Chapter</a>"));
		assertFalse(page.contains("Previous"));
	}

	@Test
	public void pagesEndAfterTheFirstParagraphPast4096Bytes() throws Exception {
		openSample();
		assertTrue(page().contains("Paragraph 58 ") && !page().contains("Paragraph 59 "));
		String second = tap("OEBPS/ch1.html?1");
		// A continuation page starts with the next paragraph inside the two wrapping divs, with no
		// chapter heading before it.
		assertTrue(second.contains("<div><div><p>Paragraph 59 ") && second.contains("Paragraph 60 "));
		assertTrue(second.contains("<a href=\"OEBPS/ch1.html?0\">Previous</a>"));
		assertFalse(second.contains(">Next</a>"));
		// The trailing space stops "Paragraph 1 " from matching paragraphs 10 to 19.
		assertTrue(tap("OEBPS/ch1.html?0").contains("Paragraph 1 "));
	}

	@Test
	public void chapterLinksFollowTheTableOfContents() throws Exception {
		openSample();
		String second = tap("OEBPS/ch2.html?0");
		// Chapter 2's Next Chapter link follows the next NCX entry, which is chapter 3's part1
		// anchor, so it takes the ?ANCHOR,PAGE form.
		assertTrue(second.contains("<a href=\"OEBPS/ch1.html?0\">Previous Chapter</a> | <a href=\"OEBPS/ch3.html?part1,0\">Next Chapter</a>"));
		tap("OEBPS/ch1.html?0");
		// A plain chapter link shows the whole file, both parts together.
		String third = tap("ch3.html");
		assertTrue(third.contains("<h1>Chapter 3</h1>") && third.contains("first part") && third.contains("second part"));
	}

	@Test
	public void anchorLinkShowsItsPartUpToTheNextTocEntry() throws Exception {
		openSample();
		String part1 = tap("ch3.html#part1");
		// Part 1 stops before part2's heading, the next NCX entry, even though both are in the
		// same file.
		assertTrue(part1.contains("<div><div><h2 id=\"part1\">Part 1</h2><p>first part</p></div></div>"));
		String part2 = tap("OEBPS/ch3.html?part2,0");
		assertTrue(part2.contains("<div><div><h2 id=\"part2\">Part 2</h2><p>second part</p></div></div>"));
	}

	@Test
	public void pictureIsWrittenForItsPageAndRemovedWhenLeft() throws Exception {
		openSample();
		// The app copies the picture out of the book for the page that shows it; its size must
		// match the 4 bytes Books wrote.
		File picture = new File(FILES + Books.PICTURE);
		assertTrue(tap("OEBPS/ch2.html?0").contains("<img src=\"images/pic.png\""));
		assertEquals(4, picture.length());
		// Moving to a page without the picture deletes the copy.
		tap("OEBPS/ch3.html?part1,0");
		assertFalse(picture.exists());
	}

	@Test
	public void contentsShowTenEntriesASection() throws Exception {
		openSample();
		// The contents page links use the NCX form of each href, not the ?PAGE form.
		shadowOf(activity).clickMenuItem(R.id.mainMenuContent);
		String first = page();
		assertTrue(first.contains("<li><a href=\"OEBPS/ch1.html\">Chapter 1</a></li><li><a href=\"OEBPS/ch2.html\">Chapter 2</a></li>"
				+ "<li><a href=\"OEBPS/ch3.html#part1\">Part 1</a></li>"));
		// The first ten entries are chapters 1 and 2, parts 1 and 2, then chapters 4 to 9, so the
		// first section ends at chapter 9.
		assertTrue(first.contains("Chapter 9<") && !first.contains("Chapter 10<"));
		assertTrue(first.contains("<a href=\"toc#1\">Next Section</a>") && !first.contains("Previous Section"));
		String second = tap("toc#1");
		assertTrue(second.contains("Chapter 10<") && second.contains("Chapter 12<") && !second.contains("Chapter 9<"));
		assertTrue(second.contains("<a href=\"toc#0\">Previous Section</a>") && !second.contains("Next Section"));
		assertTrue(tap("OEBPS/ch10.html").contains("<h1>Chapter 10</h1>"));
	}

	@Test
	public void tenTocEntriesMakeOneSection() throws Exception {
		// Nine chapters give ten NCX entries because chapter 3 counts twice; that is exactly one
		// section, so no section links appear.
		open(Books.write("ten", 9, true, null));
		shadowOf(activity).clickMenuItem(R.id.mainMenuContent);
		assertTrue(page().contains("Chapter 9<"));
		assertFalse(page().contains("Section"));
	}

	@Test
	public void returnToIndexShowsTheFirstPage() throws Exception {
		openSample();
		tap("OEBPS/ch2.html?0");
		shadowOf(activity).clickMenuItem(R.id.mainMenuReturnToIndex);
		assertTrue(page().contains("<h1>Chapter 1</h1>"));
	}

	@Test
	public void bookInformationShowsTheMetadata() throws Exception {
		openSample();
		// Each line is a dc element's local name, a colon and its text, in document order.
		assertEquals("title:A Small Book\ncreator:Ann Author\nlanguage:en\n", dialogMessage(R.id.mainMenuInfo));
	}

	@Test
	public void usageRightsOfAnUnprotectedBook() throws Exception {
		openSample();
		assertEquals("This file is not protected.", dialogMessage(R.id.mainMenuRights));
	}

	@Test
	public void aboutOpensTheAboutDialog() throws Exception {
		openSample();
		shadowOf(activity).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The about dialog's content is a single TextView holding the long app name.
		TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.app_name_long), text.getText().toString());
	}

	@Test
	public void backFromAWebLinkReturnsToTheChapter() throws Exception {
		openSample();
		for (String link : new String[] { "http://example.org/", "https://example.org/s" }) {
			tap("OEBPS/ch1.html?1");
			// A web link is loaded as a URL instead of as page data; back then reloads chapter 1
			// from its first page and leaves the activity running.
			tap(link);
			assertEquals(link, shadowOf(webView).getLastLoadedUrl());
			back();
			assertFalse(activity.isFinishing());
			assertTrue(page().contains("Paragraph 1 "));
		}
	}

	@Test
	public void backOnABookPageClosesTheBook() throws Exception {
		openSample();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)); // another key leaves it open
		assertTrue(tap("OEBPS/ch2.html?0").contains("<h1>Chapter 2</h1>"));
		// A toc file exists in the files directory while a book is open; back on a book page
		// removes it, resets handle to 0 and finishes the activity.
		assertTrue(new File(FILES + "toc").exists());
		back();
		assertFalse(new File(FILES + "toc").exists());
		assertEquals(0, activity.handle);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bookWithoutNcxOpensAndPages() throws Exception {
		open(Books.write("nonav", 3, false, null));
		// Without an NCX no chapter links appear, but paging still works.
		assertTrue(page().contains("Paragraph 1 ") && !page().contains("Chapter</a>"));
		assertTrue(tap("OEBPS/ch1.html?1").contains("Paragraph 60 "));
	}

	// ******** protected books ********
	// the web view was sent to the book's licence page, no page shows and the options menu is empty
	void assertLicencePageAsked() {
		String url = shadowOf(webView).getLastLoadedUrl();
		// cid, kid and lt must echo the rights header, and ci must be 16 lowercase hex digits.
		assertTrue(url, url.matches("http://localhost/licence\\.php\\?cid=C42&kid=K42&ci=[0-9a-f]{16}&vid=1\\.2\\.4\\.0&lt=7&type=epub"));
		assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
		// A fresh menu is filled through onCreateOptionsMenu, which must add nothing while the
		// book is locked.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(0, menu.size());
	}

	@Test
	public void protectedBookWithoutLicenceAsksItsLicencePage() throws Exception {
		open(Books.write("protected", 3, true, RIGHTS));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5StringUtil.md5StringFor("")); // the client id is MD5 hex
		assertLicencePageAsked();
	}

	@Test
	public void licencePageWithoutLicenceLeavesTheBookClosed() throws Exception {
		open(Books.write("protected", 3, true, RIGHTS));
		// the page's scripts reach only annotated methods: on platforms from 17 on, for an app that targets them
		assertNotNull(MainActivity.MyJavaScriptInterface.class.getMethod("showHTML", String.class).getAnnotation(JavascriptInterface.class));
		assertTrue(activity.getApplicationInfo().minSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1);
		String licstore = "http://localhost/licstore.php";
		// A finished page load makes the client ask the page for its HTML through the HTMLOUT
		// interface, which appears here as a javascript: URL.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, licstore);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.showHTML("));
		((MainActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT"))
				.showHTML("<head></head><body><p>No licence for this device.</p></body>");
		// A reply without a licence stores no V3.lic under either path, keeps canPlay false and
		// shows no page.
		assertFalse(activity.getFileStreamPath("V3.lic").exists() || new File(FILES + "V3.lic").exists());
		assertFalse(activity.canPlay);
		assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
	}

	@Test
	public void storedLicenceIsRefusedAndTheLicencePageAskedAgain() throws Exception {
		new File(FILES).mkdirs();
		// A stored licence with this book's KID and CID is still refused, so the licence page is
		// requested again.
		Files.write(Paths.get(FILES + "V3.lic"), "<LICSET><LIC><KID>K42</KID><CID>C42</CID><CONTENT>AAAA</CONTENT></LIC></LICSET>".getBytes());
		open(Books.write("protected", 3, true, RIGHTS));
		assertLicencePageAsked();
	}
}
