/*
 * Opens the EPUB file named by the launching intent, asks the native "epub" library whether it is
 * protected, and shows it chapter by chapter in a WebView. An unprotected or already licensed book
 * goes to loadEpub, which calls the native content function. That function writes the chapter to a
 * temporary file, and loadEpub wraps it with section and chapter navigation links. A book with no
 * license instead loads a license URL; when a license store page finishes, onPageFinished injects
 * a script that hands the page to MyJavaScriptInterface.showHTML, which saves V3.lic and reruns
 * DRMCheck. Every link click goes through PhpManualView, which first deletes the current chapter's
 * temporary files. The fields currentLink, contentReturn, toc, metaInfo, canPlay and handle are
 * shared state across these steps.
 */
package com.bradavio.epub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

/**
 * Holds both the fields parsed out of the native check result (m_info) and the reader's navigation
 * position.
 */
public class MainActivity extends Activity {
	private WebView webView;
	/**
	 * isDRM and canPlay together decide whether content() is called and with which key; canPlay
	 * also gates the menu.
	 */
	boolean isDRM = false;
	boolean canPlay = false;
	boolean showHTMLsent = false;
	/**
	 * Native archive handle parsed from m_info; 0 means none is open, and it is reset to 0 after
	 * closeZip.
	 */
	long handle = 0;
	private String version, //HAI info
			cid, expiredate, playcount, lainfo, kid, key;// DRM info
	private String m_info, m_url; //info return from DRMCheck and license store URL
	private String filename = ""; //epub file's name to be checked
	private String oebps_dir = "";
	private String baseUrl = "file:///data/data/com.bradavio.epub/files/";
	/**
	 * Parsed from m_info for protected books and passed to content(); unprotected books pass 0
	 * instead.
	 */
	int drmHeaderlen = 0;
	/**
	 * toc and metaInfo are loaded lazily and cached, so an empty string means "not read yet".
	 */
	String indexLink = "", //index page link
			currentLink = "", //current chapter link
			currentURL = "", // current URL (Web link)
			contentReturn = "", //content links return from content() function
			metaInfo = "", toc = "", //toc.html
			preChapter = "", //previous chapter link
			nextChapter = ""; // next chapter link

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get the file path from the intent
		filename = this.getIntent().getData().getPath();
		if (filename.startsWith("file:///"))
			filename = filename.substring(6);

		// The native calls write their temporary files (toc, epub_meta_info, chapter .txt files,
		// extracted resources) under this directory.
		new File("/data/data/com.bradavio.epub/files").mkdir(); //make the base directory

		setContentView(R.layout.main);
		// load the native library so we can access it
		System.loadLibrary("epub");
		// setup the web view
		webView = findViewById(R.id.webview);
		// Routes every link click through PhpManualView, so local links are rendered by loadEpub
		// or LoadToc instead of being loaded directly.
		webView.setWebViewClient(new PhpManualView());
		webView.getSettings().setJavaScriptEnabled(true);
		// book pages are loaded from file URLs; keep their scripts from reading other local files
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// Exposes showHTML to page scripts as window.HTMLOUT; onPageFinished's injected script
		// calls it on license store pages.
		webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		// Runs last because it may load a URL or call loadEpub, both of which need the configured
		// webView.
		DRMCheck(filename);
	}

	// ******** start DRM Check ********
	private void DRMCheck(String FileName) {
		//DEBUG TOOLS
		new File("/sdcard/debug.txt").delete();
		//
		String clientinfo;
		//get device parameters for DRM
		int idx;
		// The build fields are concatenated, MD5-hashed, and the first 16 characters of the digest
		// string become the client id sent to check and to the license URL.
		String s_VERSION_INCREMENTAL = android.os.Build.VERSION.INCREMENTAL;
		String s_VERSION_RELEASE = android.os.Build.VERSION.RELEASE;
		String s_VERSION_SDK = android.os.Build.VERSION.SDK;
		String s_BOARD = android.os.Build.BOARD;
		String s_BRAND = android.os.Build.BRAND;
		String s_DEVICE = android.os.Build.DEVICE;
		String s_DISPLAY = android.os.Build.DISPLAY;
		String s_FINGERPRINT = android.os.Build.FINGERPRINT;
		String s_HOST = android.os.Build.HOST;
		String s_ID = android.os.Build.ID;
		String s_MODEL = android.os.Build.MODEL;
		String s_PRODUCT = android.os.Build.PRODUCT;
		String s_TAGS = android.os.Build.TAGS;
		String s_TYPE = android.os.Build.TYPE;
		String s_USER = android.os.Build.USER;
		String macString = s_VERSION_INCREMENTAL + s_VERSION_RELEASE
				+ s_VERSION_SDK + s_BOARD + s_BRAND + s_DEVICE + s_DISPLAY
				+ s_FINGERPRINT + s_HOST + s_ID + s_MODEL + s_PRODUCT + s_TAGS
				+ s_TYPE + s_USER;
		macString = MD5StringUtil.md5StringFor(macString);
		clientinfo = macString.substring(0, 16);
		// check returns a semicolon-separated record and, as a side effect, writes the oebps_dir
		// file, so that file can only be read after this call.
		m_info = check(filename, clientinfo);
		// read the OEBPS directory name written by the native check
		try {
			oebps_dir = readFileAsString("/data/data/com.bradavio.epub/files/oebps_dir");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Deleted right after reading so a later DRMCheck (after a license is saved) reads the
		// name freshly written by check.
		new File("/data/data/com.bradavio.epub/files/oebps_dir").delete();
		// Pointing baseUrl inside the OEBPS folder makes relative image and style references in
		// chapter HTML resolve; shouldOverrideUrlLoading strips this same prefix from clicked
		// URLs.
		if (oebps_dir.length() > 0)
			baseUrl = "file:///data/data/com.bradavio.epub/files/" + oebps_dir + "/";
		// Unprotected layout is "Not Protected.<indexLink>;<handle>;" and 14 is the prefix length,
		// e.g. "Not Protected.OEBPS/index.html;42;" gives indexLink "OEBPS/index.html" and handle
		// 42.
		if (m_info.startsWith("Not Protected.")) {
			isDRM = false;
			canPlay = true; // play unencrypted HTML file
			idx = m_info.indexOf(";", 14);
			indexLink = m_info.substring(14, idx);
			int idx1 = idx + 1;
			int idx2 = m_info.indexOf(";", idx1);
			handle = Long.parseLong(m_info.substring(idx1, idx2));
			// ******** start Play HTML Here ********
			loadEpub(webView, indexLink);
			// ******** end Play HTML Here ********
		} else {
			isDRM = true;
			String parsedstring, kInfo;
			// No-license layout is clientinfo;LT;headerLen;version;cid;lainfo;kid; and idx and
			// idx1 leapfrog, each pre-increment stepping past the semicolon just found.
			if (m_info.indexOf("XDRM_V3_NOLIC;") > 0) // no license found
			{
				canPlay = false;
				idx = m_info.indexOf(";");
				clientinfo = m_info.substring(0, idx);
				int idx1 = m_info.indexOf(";", ++idx);
				String strLT = m_info.substring(idx, idx1);
				idx = m_info.indexOf(";", ++idx1);
				drmHeaderlen = Integer.parseInt(m_info.substring(idx1, idx));
				idx1 = m_info.indexOf(";", ++idx);
				version = m_info.substring(idx, idx1);
				idx = m_info.indexOf(";", ++idx1);
				cid = m_info.substring(idx1, idx);
				idx1 = m_info.indexOf(";", ++idx);
				lainfo = m_info.substring(idx, idx1);
				idx = m_info.indexOf(";", ++idx1);
				kid = m_info.substring(idx1, idx);
				// lainfo is the license server address; loading this URL starts acquisition, and
				// onPageFinished then watches for a licstore page.
				String link = lainfo + "?cid=" + cid + "&kid=" + kid + "&ci="
						+ clientinfo + "&vid=1.2.4.0&lt=" + strLT + "&type=epub";
				showHTMLsent = false; //reset flag before requesting the license
				// request license
				webView.loadUrl(link);
			} else // license found
			{
				// License present: the key runs from just after "XDRM_V3_Key=" to the next
				// semicolon; if the tag is missing, canPlay stays false and key stays unset.
				String keyTag = "XDRM_V3_Key=";
				idx = m_info.indexOf(keyTag);
				if (idx > 0) {
					idx += keyTag.length();
					canPlay = true; // read V3 License, play protected HTML file
					// onCreateOptionsMenu inflates the menu only when canPlay is true, so it has
					// to be rebuilt now.
					invalidateOptionsMenu(); // the menu may have been built before the license was obtained
					int idx1 = m_info.indexOf(";", idx);
					key = m_info.substring(idx, idx1);
				}
				// The first three fields (client id, key info, DRM header length) are read again
				// from the start of the record.
				idx = 0;
				int idx1 = m_info.indexOf(";", idx);
				clientinfo = m_info.substring(idx, idx1);
				idx = idx1 + 1;
				idx1 = m_info.indexOf(";", idx);
				kInfo = m_info.substring(idx, idx1);
				idx = idx1 + 1;
				idx1 = m_info.indexOf(";", idx);
				drmHeaderlen = Integer.parseInt(m_info.substring(idx, idx1));
				idx = idx1 + 1;
				if (m_info.length() != 14)
				{
					// After the key tag the fields follow in this order: a value up to the next
					// semicolon, play count, expiry, index link and content handle.
					idx1 = m_info.indexOf(keyTag) + keyTag.length() + 1;
					idx = m_info.indexOf(";", idx1);
					parsedstring = m_info.substring(idx1, idx);
					idx1 = idx + 1;
					idx = m_info.indexOf(";", idx1);
					playcount = m_info.substring(idx1, idx);
					idx1 = idx + 1;
					// Offset between the FILETIME and Unix epochs in 100-nanosecond ticks;
					// dividing the difference by 10000 gives milliseconds, e.g. timediff +
					// 36000000000 gives 3600000 ms, one hour after the Unix epoch.
					long timediff = 116444736000000000L; // Filetime to Unix
															// Time
					idx = m_info.indexOf(";", idx1);
					long expireint = Long.parseLong(m_info.substring(idx1, idx));
					idx1 = idx + 1;
					long expmilsec = (expireint - timediff) / 10000;
					DateFormat formatter = new DateFormat();
					Date expirestamp = new Date(expmilsec);
					formatter.format("yyyy-MM-dd hh:mm:ss", expirestamp);
					// The stored expiredate, shown by the Rights menu item, uses the device
					// locale's date format.
					expiredate = expirestamp.toLocaleString();
					//read index page and content handle
					idx = m_info.indexOf(";", idx1);
					indexLink = m_info.substring(idx1, idx);
					idx1 = idx + 1;
					idx = m_info.indexOf(";", idx1);
					handle = Long.parseLong(m_info.substring(idx1, idx));
					idx = idx1 + 1;
				}
				// ******** start Play HTML Here ********
				loadEpub(webView, indexLink);
				// ******** end Play HTML Here ********
			}
		}
	}

	//************** library functions **************
	// check if an epub/drm file
	private static native String check(String filePath, String clientInfo);

	//get content from epub book
	private static native String content(String fileName, String resName, String bodyStart, String bodyEnd, int section, String key,
			int drmHeaderLen, long handle);

	//close handle
	private static native void closeZip(long handle);

	// ******** function library ********
	// read a text file and return as a string
	private static String readFileAsString(String filePath) throws IOException {
		// Reads the whole file with FileReader's default charset; a missing file throws
		// IOException, and every caller catches it and keeps its previous value.
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			fileData.append(buf, 0, numRead);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}

	//to remove res name's arguments (from #)
	String removeArc(String str) {
		// Cuts from the last '#', e.g. "ch1.html#s2" becomes "ch1.html"; the idx > 0 test leaves a
		// string that starts with '#' unchanged.
		String ret = str;
		int idx = str.lastIndexOf("#");
		if (idx > 0) {
			ret = str.substring(0, idx);
		}
		return ret;
	}

	//get arguments of res name (after #)
	String getArc(String str) {
		// Returns the text after the last '#', e.g. "ch1.html#s2" gives "s2"; with no '#' it
		// returns "".
		String ret = "";
		int idx = str.lastIndexOf("#");
		if (idx > 0) {
			ret = str.substring(idx + 1, str.length());
		}
		return ret;
	}

	//process res name 's argument (from ?)
	String renameRes2(String str) {
		// Turns the internal "?arc,section" form back into a link that can match toc entries:
		// "ch1.html?s2,1" becomes "ch1.html#s2" and "ch1.html?3" becomes "ch1.html".
		String ret = str;
		int idx = str.lastIndexOf("?");
		if (idx > 0) {
			String param = str.substring(idx + 1, str.length());
			int idx1 = param.indexOf(",");
			if (idx1 >= 0) {
				//use # for internal link
				ret = str.substring(0, idx) + "#" + param.substring(0, idx1);
			} else {
				ret = str.substring(0, idx);
			}
		}
		return ret;
	}

	// to add ?0 to end of Res name string
	// to convert #section to ?section
	String renameRes(String str) {
		// The reverse direction: "ch1.html#s2" becomes "ch1.html?s2,0", "ch1.html" becomes
		// "ch1.html?0", and anything already containing '?' is kept.
		String ret = str;
		int idx = str.lastIndexOf("#");
		if (idx > 0) {
			ret = str.substring(0, idx) + "?" + str.substring(idx + 1, str.length()) + ",0";
		} else if (str.lastIndexOf("?") == -1)// make it internal page
		{
			ret = str + "?0";
		}
		return ret;
	}

	//generate a param string for get content function with internal chapter link 
	// ?arc,section
	String GenParam(String strArc, String Section) {
		// ("s2", "3") gives "s2,3" and ("", "3") gives "3", matching the parameter form that
		// loadEpub parses.
		String ret;
		if (strArc.length() > 0)
			ret = strArc + "," + Section;
		else
			ret = Section;
		return ret;
	}

	//display internal links (pages and ch)
	// user arguments from link, and append previous and following ch link
	public void loadEpub(WebView view, String url) {
		File f1 = new File("/data/data/com.bradavio.epub/files/META-INF");
		// The extracted META-INF folder is removed on every page load.
		deleteDir(f1);
		// Clearing currentURL marks that local content is shown, so the back key no longer treats
		// the view as a web page.
		currentURL = "";
		int Section = 0;
		String strArc = "";
		String resName = url;
		currentLink = renameRes2(url);//to get the link without argument
		resName = renameRes(resName);//get the ?section or ?arc,section arguments from link
		// Trace: url "OEBPS/ch1.html?s2,1" gives currentLink "OEBPS/ch1.html#s2" and resName
		// "OEBPS/ch1.html?s2,1", parsed below into strArc "s2", Section 1 and resName
		// "OEBPS/ch1.html".
		int idxParam = resName.indexOf("?");
		if (idxParam > 0) {
			String strParam = resName.substring(idxParam + 1);
			int idxSec = strParam.indexOf(",");
			if (idxSec > 0) {
				strArc = strParam.substring(0, idxSec);
				Section = Integer.parseInt(strParam.substring(idxSec + 1, strParam.length()));
			} else
				Section = Integer.parseInt(strParam);
			resName = resName.substring(0, idxParam);
		}
		//check for meta info, it is only needed once.  
		//process meta info and delete temporary file if it is not yet done
		if (metaInfo.length() == 0) {
			try {
				String metaStr = readFileAsString("/data/data/com.bradavio.epub/files/epub_meta_info");
				int idx = metaStr.indexOf(">");
				metaStr = metaStr.substring(idx + 1);
				int pos, end = 0;
				//process tags, dropping the dc: prefix from the tag names
				do {
					pos = metaStr.indexOf("<", end);
					if (pos >= 0) {
						end = metaStr.indexOf(">", ++pos);
						String key = metaStr.substring(pos, end);
						//check if it is <meta> tag
						if (!key.startsWith("meta ")) {
							//not <meta> tags
							if (key.startsWith("dc:"))
								key = key.substring(3);
							pos = end + 1;
							end = metaStr.indexOf("</", pos);
							String value = metaStr.substring(pos, end);
							metaInfo += key + ":";
							metaInfo += value + "\n";
							// Skips past "</" so the next search for '<' finds the following
							// opening tag instead of this closing one; <meta> tags leave end at
							// their '>' and are passed over.
							end+=2;
						}
					}
				} while (pos > 0 && end > 0);
			} catch (IOException e) {
				e.printStackTrace();
			}

			//delete the temporary meta info file
			new File("/data/data/com.bradavio.epub/files/epub_meta_info").delete();
		}
		//end of meta info process

		//get prev/next chapter links
		GetPrevNextChapter();

		//if both of them are empty
		if (nextChapter.length() == 0 && preChapter.length() == 0) {
			//remove arguments (if any) of the ch link 
			int j = toc.indexOf("#", 0);//is one of the link in toc one with '#'
			// Retries the lookup with the fragment removed when the toc has no '#' links, then
			// restores currentLink so the rendered page keeps its fragment.
			if (j == -1) {
				String tempLink = currentLink;
				currentLink = removeArc(currentLink);
				//try to get prev/next links again
				GetPrevNextChapter();
				currentLink = tempLink;
			}
		}
		//check if argument(s) are for internal link
		String tagBody1, tagBody2; //html argument
		// content() extracts the text between the two markers: either the whole body, or from the
		// element with id strArc up to the next toc entry's id when that entry is in the same
		// file, otherwise to </body>.
		if (strArc.length() == 0) {
			tagBody1 = "<body";
			tagBody2 = "</body>";
		} else {
			tagBody1 = " id=\"" + strArc + "\"";
			// is current ch the same as the next ch
			String path1, path2;
			path1 = removeArc(currentLink);
			path2 = removeArc(nextChapter);
			if (path1.equals(path2)) {
				// current ch have arguments
				tagBody2 = " id=\"" + getArc(nextChapter) + "\"";//has the same ch, but may diff arguments
			} else {
				tagBody2 = "</body>";//two chs are not the same
			}
		}
		//get content from the given link if can play it
		if (isDRM && canPlay)
			//contentReturn ends with "Sections: nnn;nnn;nnn;", split off below
			contentReturn = content(filename, resName, tagBody1, tagBody2, Section, key, drmHeaderlen, handle);
		else if (!isDRM) {
			//contentReturn ends with "Sections: nnn;nnn;nnn;", split off below
			contentReturn = content(filename, resName, tagBody1, tagBody2, Section, "null", 0, handle);
		}
		// Before "Sections:" is a semicolon list of extracted resource files (deleted later by
		// PhpManualView); after it is the section list, and 9 is the length of "Sections:".
		int idxSec = contentReturn.indexOf("Sections:", 0);
		String strSection = contentReturn.substring(idxSec + 9);
		contentReturn = contentReturn.substring(0, idxSec);

		//get content files from temporary files
		String fnTxt = "/data/data/com.bradavio.epub/files/" + resName + ".txt";
		String contentStr = "";
		try {
			contentStr = readFileAsString(fnTxt);
		} catch (IOException e) {
			e.printStackTrace();
		}
		//remove temporary files
		f1 = new File(fnTxt);
		f1.delete();
		//

		String strSecInfo2 = "";
		String strSecInfo = "";
		String strPrev;// in case of section is 0, the Previous link will be empty
		// The Previous link points to Section - 1 of the same resource, e.g. resName
		// "OEBPS/ch1.html", strArc "s2", Section 3 gives href "OEBPS/ch1.html?s2,2".
		if (Section == 0)
			strPrev = "";
		else
			strPrev = "<a href=\"" + resName + "?" + GenParam(strArc, String.valueOf(Section - 1)) + "\">Previous</a>";

		String strNext;
		//calculate total sections using the strSection string
		int idxSec1;
		// Counts semicolons after the first character, e.g. "120;340;560;" gives 3, so Next is
		// hidden at Section 2; with no semicolons the total is 0 and Next is always shown.
		idxSec1 = strSection.indexOf(";", 0);
		int totalSections = 0;
		while (idxSec1 > 0) {
			totalSections++;
			idxSec1 = strSection.indexOf(";", idxSec1 + 1);
		}
		//if section is the last section of this chapter then next is empty
		if (Section == totalSections - 1)
			strNext = "";
		else
			strNext = "<a href=\"" + resName + "?" + GenParam(strArc, String.valueOf(Section + 1)) + "\">Next</a>";
		//if both prev and next is not empty, insert "|" between them
		if (strPrev.length() > 0 && strNext.length() > 0)
			strSecInfo = strPrev + " | " + strNext;
		else
			strSecInfo = strPrev + strNext;

		//if strSecInfo is not empty, show the whole line
		if (strSecInfo.length() > 0) {
			// The same navigation line appears above and below the content, with the rule placed
			// between it and the text each time.
			strSecInfo += " page of this chapter";
			strSecInfo2 = strSecInfo;
			strSecInfo += "<hr />";
			strSecInfo2 = "<hr />" + strSecInfo2;
		}

		String strChapter = "", strChapter2 = "";
		String strNextCh = "", strPrevCh = "";
		if (preChapter.length() > 0)
			strPrevCh = "<a href=\"" + renameRes(preChapter) + "\">Previous Chapter</a>";
		if (nextChapter.length() > 0)
			strNextCh = "<a href=\"" + renameRes(nextChapter) + "\">Next Chapter</a>";
		if (strPrevCh.length() > 0 && strNextCh.length() > 0)
			strChapter = strPrevCh + " | " + strNextCh;
		else
			strChapter = strPrevCh + strNextCh;
		if (strChapter.length() > 0) {
			strChapter2 = strChapter;
			strChapter += "<hr />";
			strChapter2 = "<hr />" + strChapter2;
		}

		//from the common part to form entire webpage info
		String webContent = "<html><body>" + strSecInfo + strChapter + "<div><div>" + contentStr + "</div></div>" + strSecInfo2 + strChapter2
				+ "</body></html>";
		// baseUrl lets the relative links and extracted resources resolve; clicking any of them
		// comes back through PhpManualView.
		webView.loadDataWithBaseURL(baseUrl, webContent, "text/html", "utf-8", "");
	}

	//remove temporary file and folder
	public boolean deleteDir(File dir) {
		// Depth-first delete that stops and returns false at the first child that cannot be
		// removed; a path that does not exist simply returns dir.delete()'s false.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	//get prev/next chapter links
	private void GetPrevNextChapter() {
		//read toc file if it is not open yet
		if (toc.length() == 0) {
			try {
				toc = readFileAsString("/data/data/com.bradavio.epub/files/toc");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		preChapter = "";
		nextChapter = "";
		int idx1, idx2, idx3, idx4;
		// Only the first occurrence of currentLink in the toc is used; if it is not found, both
		// links stay empty.
		idx1 = toc.indexOf(currentLink, 0);//this is the position of ch link start in the toc string
		if (idx1 == 13)//the start of the toc string
			preChapter = "";
		else if (idx1 == -1)//not founded
			return;
		//found, get prev ch link
		else {
			// Searches backwards for the last `<a href=` before the current entry; the +9 skips
			// `<a href="` so the substring is the href value up to its closing quote.
			String temp = toc.substring(0, idx1 - 10);
			idx2 = temp.lastIndexOf("<a href=");//found last ch link
			if (idx2 > 0) {
				//found, get string from position after the link tag and before it's tag closure
				idx2 += 9;
				idx3 = temp.indexOf("\"", idx2);//this is the associate link
				preChapter = temp.substring(idx2, idx3);
				// When the previous href is the same file, the search steps back one more entry,
				// at most twice, so a repeated entry of the same file is not offered as the
				// previous chapter.
				if (preChapter.equals(currentLink)) {
					//not prev, go one level up. remember to search position backward
					temp = toc.substring(0, idx2 - 15);
					idx2 = temp.lastIndexOf("<a href=");//found last ch link
					if (idx2 > 0) {
						idx2 += 9;
						idx3 = temp.indexOf("\"", idx2);//this is the associate link
						preChapter = temp.substring(idx2, idx3);
						if (preChapter.equals(currentLink)) {
							//not prev, go one level up again
							temp = toc.substring(0, idx2 - 15);
							idx2 = temp.lastIndexOf("<a href=");//found last ch link
							if (idx2 > 0) {
								idx2 += 9;
								idx3 = temp.indexOf("\"", idx2);//this is the associate link
								preChapter = temp.substring(idx2, idx3);
							}
						}
					}
				}
			}
		}
		//get next ch link
		//use ch link position index in toc to start search for the next link
		idx2 = idx1 + currentLink.length();
		idx3 = toc.indexOf("<a href=", idx2);
		if (idx3 > 0) {
			idx3 += 9;
			idx4 = toc.indexOf("\"", idx3);
			nextChapter = toc.substring(idx3, idx4);
			if (nextChapter.equals(currentLink)) {//not next, go one same level down
				idx3 = toc.indexOf("<a href=", idx4);
				if (idx3 > 0) {
					//found, get string from position after the link tag and before it's tag closure
					idx3 += 9;
					idx4 = toc.indexOf("\"", idx3);//this is the associate link
					nextChapter = toc.substring(idx3, idx4);
					if (nextChapter.equals(currentLink)) {
						////not next, go one same level down again
						idx3 = toc.indexOf("<a href=", idx4);
						if (idx3 > 0) {
							//found, get string from position after the link tag and before it's tag closure
							idx3 += 9;
							idx4 = toc.indexOf("\"", idx3);//this is the associate link
							nextChapter = toc.substring(idx3, idx4);
						}
					}
				}
			}
		} else
			nextChapter = "";
	}

	//show toc.html
	//force webView at base_url (file:///data/data/com.bradavio.epub/files/
	private void LoadToc(int Section) {
		// Local toc view, so currentURL is cleared the same way loadEpub clears it.
		currentURL = "";
		//read toc file if it is not open yet
		if (toc.length() == 0) {
			try {
				toc = readFileAsString("/data/data/com.bradavio.epub/files/toc");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		int idx1, idx2, i;
		idx2 = 0;
		// The toc is split into sections by "<li>*</li>" markers (10 characters). For
		// "A<li>*</li>B<li>*</li>" and Section 1 the loop stops with idx2 at 11 and idx1 at 12,
		// giving sectionToc "B".
		idx1 = toc.indexOf("<li>*</li>", idx2);
		i = 0;
		while (idx1 > 0 && i != Section) {
			i++;
			idx2 = idx1 + 10;
			idx1 = toc.indexOf("<li>*</li>", idx2);
		}
		String sectionToc;
		// A Section past the last marker shows the whole toc.
		if (idx1 > 0)
			sectionToc = toc.substring(idx2, idx1);
		else
			sectionToc = toc;
		String strPrev;// in case of section is 0, the Previous link will be empty
		if (Section == 0)
			strPrev = "";
		else
			strPrev = "<a href=\"toc#" + String.valueOf(Section - 1) + "\">Previous Section</a>";

		String strNext;
		//if the section is the last one then next is empty
		if (idx1 == toc.length() - 10)
			strNext = "";
		else
			strNext = "<a href=\"toc#" + String.valueOf(Section + 1) + "\">Next Section</a>";
		String strSection;
		//if both prev and next is not empty, insert "|" between them
		if (strPrev.length() > 0 && strNext.length() > 0)
			strSection = strPrev + "|" + strNext;
		else
			strSection = strPrev + strNext;
		String webContent = "<html><body><div>" + strSection + "<br />" + "<ol style=\"list-style-type: disc\">" + sectionToc + "</ol>" + "<br />"
				+ strSection + "</div></body></html>";
		webView.loadDataWithBaseURL(baseUrl, webContent, "text/html", "utf-8", "");
	}

	//  ******** end of function library ********

	//back key: go back from a web page to the current chapter,
	//otherwise clean up before leaving
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a web page, back returns to the current chapter and consumes the key; otherwise the
		// toc file is deleted and the native handle closed before default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			if (currentURL.startsWith("http://") || currentURL.startsWith("https://")) {
				loadEpub(webView, currentLink);
				currentURL = "";
				return true;
			} else {
				new File("/data/data/com.bradavio.epub/files/toc").delete();
				//now to close handle
				if (handle != 0) {
					closeZip(handle);
					handle = 0;
				}
			}
		return super.onKeyDown(keyCode, event);
	}

	// menu options
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (canPlay)
			getMenuInflater().inflate(R.menu.menu_main, menu);
		// Without a license no menu is inflated; DRMCheck calls invalidateOptionsMenu so it is
		// built once canPlay is true.
		return true;
	}

	// menu items action
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The dialog is created on every call but shown only for the about item.
		Dialog aboutDialog = new Dialog(this);
		Window aboutWindow = aboutDialog.getWindow();
		boolean retval = false;
		switch (item.getItemId()) {
			case R.id.mainMenuReturnToIndex:
				loadEpub(webView, indexLink);
				retval = true;
				break;
			case R.id.mainMenuContent:
				if (canPlay)
					LoadToc(0);
				retval = true;
				break;
			case R.id.mainMenuRights:
				if (canPlay) {
					String u;
					// playcount and expiredate are set only in DRMCheck's license-found branch.
					if (!isDRM)//unprotected epub
						u = "This file is not protected.";
					else
						//protected epub
						u = "Rights of this file: " + "Remaining play count: " + playcount + ", Expire date: " + expiredate;
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
					alt_bld.setMessage(u).setCancelable(false)
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = alt_bld.create();
					alert.setTitle("Epub Usage Rights");
					alert.show();
				}
				retval = true;
				break;
			case R.id.mainMenuInfo:
				if (canPlay) {
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
					alt_bld.setMessage(metaInfo).setCancelable(false)
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = alt_bld.create();
					alert.setTitle("Epub Information");
					alert.show();
				}
				retval = true;
				break;
			case R.id.about:
				aboutWindow.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				// requestFeature has to be called before setContentView.
				aboutWindow.requestFeature(Window.FEATURE_NO_TITLE);
				aboutDialog.setContentView(R.layout.about);
				aboutDialog.show();

				retval = true;
		}
		return retval;
	}

	//receives the license store page HTML from JavaScript and saves the license
	class MyJavaScriptInterface {

		@JavascriptInterface
		public void showHTML(String html) {

			// Acts only while no license is held and only when the last finished page was a
			// licstore page; the repeated canPlay checks return early once an earlier call has
			// saved a license.
			if (!canPlay) // license not obtained yet, obtain it first
			{
				//check here for need to save/send license (test for shops)
				if (!m_url.toLowerCase().endsWith("licstore.aspx")
						&& //
						!m_url.toLowerCase().endsWith("licstore.asp")
						&& //
						!m_url.toLowerCase().endsWith("licstore.php")
						&& //
						!m_url.toLowerCase().endsWith("licstore.jsp"))
					return;
				if (canPlay)//license got
					return;
				String xmllic;
				int table_idx = html.indexOf("License_table_DRM-x1", 0);
				if (table_idx > 0) {
					// The license is the text of the first <td> after the "License_table_DRM-x1"
					// marker; 4 is the length of "<td>".
					int idx_td1 = html.indexOf("<td>", table_idx) + 4;
					int idx_td2 = html.indexOf("</td>", idx_td1);
					xmllic = html.substring(idx_td1, idx_td2);
					// ******** start get License ********
					String FILENAME = "V3.lic";
					File ffile = getBaseContext().getFileStreamPath(FILENAME);
					if (canPlay)//license got
						return;
					// An empty license file is removed so it takes the new-file path below.
					if (ffile.exists() && ffile.length() == 0) {
						// if exists but empty, remove it
						ffile.delete();
					}
					String content = null;
					if (ffile.exists()) {
						// if there is already a license
						// -> append the new license to it
						byte[] infile = new byte[(int) ffile.length()];
						FileInputStream fis;
						try {
							fis = new FileInputStream(ffile);
							@SuppressWarnings("resource")
							BufferedInputStream bis = new BufferedInputStream(fis);
							@SuppressWarnings("resource")
							DataInputStream dis = new DataInputStream(bis);
							try {
								int filelength = dis.read(infile);
								String filestring = new String(infile, 0, filelength);
								int idx_licset = filestring.indexOf("</LICSET>");
								// Keeps everything before "</LICSET>" and appends a new <LIC>
								// entry with this book's kid and cid before closing the set again.
								content = filestring.substring(0, idx_licset) //
										+ "<LIC><KID>" + kid + "</KID><CID>" + cid //
										+ "</CID><CONTENT>" + xmllic + "</CONTENT></LIC></LICSET>";
								Log.d("License", "FILE CONTENT length=" + filelength);
								fis.close();
								bis.close();
								dis.close();
							} catch (IOException iox) {
								Log.d("License", "File read error...");
								iox.printStackTrace();
							}
						} catch (FileNotFoundException fnf) {
							Log.d("License", "File not found...");
							fnf.printStackTrace();
						}
					} else {
						// V3.lic doesn't exist yet, create it
						content = "<LICSET>" + "<LIC><KID>" + kid + "</KID><CID>" + cid + "</CID><CONTENT>" + xmllic
								+ "</CONTENT></LIC>" + "</LICSET>";
					}

					// The file is always deleted and rewritten whole with the new content.
					ffile.delete();
					if (canPlay)//license got
						return;
					try {
						ffile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					DataOutputStream dos = null;
					if (canPlay)//license got
						return;
					try {
						FileOutputStream fos = new FileOutputStream(ffile);
						dos = new DataOutputStream(fos);
						dos.writeBytes(content);
						// canPlay becomes true only after the license bytes are written.
						canPlay = true;
						fos.close();

					} catch (FileNotFoundException fnf) {
						System.out.println("Specified file not found" + fnf);
					} catch (IOException ioe) {
						System.out.println("Error while writing file" + ioe);
					} finally {
						if (dos != null) {
							try {
								dos.flush();
								dos.close();
							} catch (Exception e) {/* ignore cleanup errors */
							}
						}
					}
					// ******** end get license ********
				}
				// Rerunning DRMCheck makes the native check find the saved license, take the
				// license-found branch and load the index page.
				if (canPlay)
					DRMCheck(filename);
			}
		}
	}

	// handles link clicks and finished page loads in the web view
	private class PhpManualView extends WebViewClient {
		// prevents new windows from opening, this allows us to keep our
		// application pretty insulated
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Before leaving a chapter, its temporary files are removed: the folder named by
			// currentLink's first path segment, each semicolon-separated file in contentReturn,
			// and that list's top folder. For example "OEBPS/a.png;OEBPS/s.css;" deletes both
			// files and then "OEBPS".
			if (canPlay) {
				if (currentLink.length() > 0) {
					//delete temp files of current ch
					File f;
					int idx = currentLink.indexOf("/", 0);
					if (idx > 0) {
						f = new File("/data/data/com.bradavio.epub/files/" + currentLink.substring(0, idx));
						deleteDir(f);
					}
				}

				if (contentReturn.length() > 0) {
					File f;
					int idx1, idx2;
					//delete temp files of current ch
					String fnRes;
					idx2 = 0;
					idx1 = contentReturn.indexOf(";", 0);
					while (idx1 > 0) {
						fnRes = contentReturn.substring(idx2, idx1);
						f = new File("/data/data/com.bradavio.epub/files/" + fnRes);
						f.delete();
						idx2 = idx1 + 1;
						idx1 = contentReturn.indexOf(";", idx2);
					}
					//delete temp folder of current ch
					int idx = contentReturn.indexOf("/", 0);
					if (idx > 0) {
						f = new File("/data/data/com.bradavio.epub/files/" + contentReturn.substring(0, idx));
						deleteDir(f);
					}
				}
				contentReturn = "";

				// determine if this is a local link or not
				if (url.startsWith("http://") || url.startsWith("https://")) {
					// a network link is loaded in the web view
					view.loadUrl(url);
					currentURL = url;
				} else {
					// a local link, parse it and show the webview
					String newUrl = url.substring(baseUrl.length());

					if (newUrl.startsWith("toc#")) {
						int section = Integer.parseInt(newUrl.substring(4));
						LoadToc(section);
					} else {
						if (oebps_dir.length() > 0 && !newUrl.startsWith(oebps_dir)) {
							newUrl = oebps_dir + "/" + newUrl;
						}
						loadEpub(view, newUrl);
					}
					currentURL = "";
				}
			} else
				view.loadUrl(url);

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("License", url);
			// m_url records the last finished URL, which showHTML checks.
			m_url = url;
			// loadDataWithBaseURL also ends here, so a chapter's extracted files are deleted once
			// its page finishes loading.
			if (currentLink.length() > 0) {
				//delete temp files of current ch
				File f;
				int idx = currentLink.indexOf("/", 0);
				if (idx > 0) {
					f = new File("/data/data/com.bradavio.epub/files/" + currentLink.substring(0, idx));
					deleteDir(f);
				}
			}
			if (contentReturn.length() > 0) {
				File f;
				int idx1, idx2;
				//delete temp files of current ch
				String fnRes;
				idx2 = 0;
				idx1 = contentReturn.indexOf(";", 0);
				while (idx1 > 0) {
					fnRes = contentReturn.substring(idx2, idx1);
					f = new File("/data/data/com.bradavio.epub/files/" + fnRes);
					f.delete();
					idx2 = idx1 + 1;
					idx1 = contentReturn.indexOf(";", idx2);
				}
				//delete temp folder of current ch
				int idx = contentReturn.indexOf("/", 0);
				if (idx > 0) {
					f = new File("/data/data/com.bradavio.epub/files/" + contentReturn.substring(0, idx));
					deleteDir(f);
				}
			}
			contentReturn = "";

			// on a license store page, hand the page HTML to showHTML
			if (m_url.toLowerCase().endsWith("licstore.aspx")
					|| //
					m_url.toLowerCase().endsWith("licstore.asp")
					|| //
					m_url.toLowerCase().endsWith("licstore.php")
					|| //
					m_url.toLowerCase().endsWith("licstore.jsp")) {
				if (!canPlay) {
					showHTMLsent = true;
					// Passes the page's html innerHTML, wrapped in "<head>", to showHTML through
					// HTMLOUT, only while no license is held.
					view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the native handle if the back key has not already closed it.
		if (handle != 0) {
			closeZip(handle);
			handle = 0;
		}
		super.finalize();
	}
}
