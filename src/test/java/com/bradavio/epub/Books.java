/*
 * Builds each chapter's XHTML entry while collecting manifest items, spine itemrefs and NCX
 * navPoints in three builders. The NCX and the package document are written last because they need
 * those complete lists. Every entry goes through put as UTF-8 text except the picture, which is
 * four raw bytes. Calling write again with a name already used overwrites that book, so tests can
 * reuse names.
 */
package com.bradavio.epub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Writes the small EPUB books that the tests (and the README's start) open, to target/books/NAME.epub:
// CHAPTERS chapters, an NCX when ncx is set, META-INF/rights.xml (an XDRM V3 header) when rights is not null.
// Chapter 1 spans two pages and links to chapter 3, to its anchors and to the web; chapter 2 shows a picture;
// chapter 3 has the anchors part1 and part2, which the NCX lists.
class Books {
	/**
	 * Zip path of the picture; tests add it to the app's files directory to find the copy the app
	 * writes out.
	 */
	static final String PICTURE = "OEBPS/images/pic.png";

	/**
	 * Returns the absolute path of the written book; a chapters value below 1 leaves the manifest
	 * and spine with no chapter entries.
	 */
	static File write(String name, int chapters, boolean ncx, String rights) throws IOException {
		File file = new File("target/books/" + name + ".epub").getAbsoluteFile();
		// The result of mkdirs is ignored; it is false when the directory already exists, which is
		// the usual case.
		file.getParentFile().mkdirs();
		// These fragments are emitted only after the loop: items and spine go into content.opf,
		// and nav goes into toc.ncx.
		StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// mimetype is the first entry, as EPUB readers expect.
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			if (rights != null)
				put(zip, "META-INF/rights.xml", rights);
			for (int i = 1; i <= chapters; i++) {
				StringBuilder body = new StringBuilder("<h1>Chapter " + i + "</h1>");
				if (i == 1) {
					body.append("<p><a href=\"ch3.html\">to chapter 3</a> <a href=\"ch3.html#part1\">to part 1</a> "
							+ "<a href=\"http://example.org/\">web</a> <a href=\"https://example.org/s\">secure web</a></p>");
					// Sixty paragraphs make chapter 1 span two pages; MainActivityTest expects the
					// first page to end after paragraph 58.
					for (int p = 1; p <= 60; p++)
						body.append("<p>Paragraph ").append(p).append(" of the first chapter, long enough to fill pages.</p>");
				} else if (i == 2)
					body.append("<p><img src=\"images/pic.png\" alt=\"picture\"/></p>");
				else if (i == 3)
					body.append("<h2 id=\"part1\">Part 1</h2><p>first part</p><h2 id=\"part2\">Part 2</h2><p>second part</p>");
				put(zip, "OEBPS/ch" + i + ".html", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + i
						+ "</title></head><body>" + body + "</body></html>");
				items.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i).append(".html\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"ch").append(i).append("\"/>");
				// Chapter 3 gets one NCX entry for each anchor instead of one for the file, so the
				// contents list Part 1 and Part 2 in its place.
				if (i == 3)
					nav.append(navPoint("ch3.html#part1", "Part 1")).append(navPoint("ch3.html#part2", "Part 2"));
				else
					nav.append(navPoint("ch" + i + ".html", "Chapter " + i));
			}
			// Written whatever the chapter count is, although only chapter 2 refers to it.
			zip.putNextEntry(new ZipEntry(PICTURE));
			zip.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			// Without ncx the spine gets no toc attribute, and the collected nav fragments are
			// dropped.
			if (ncx) {
				items.append("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
				put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
						+ "<docTitle><text>A Small Book</text></docTitle><navMap>" + nav + "</navMap></ncx>");
			}
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">\n"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<dc:title>A Small Book</dc:title>\n"
					+ "<dc:creator>Ann Author</dc:creator>\n<dc:language>en</dc:language>\n</metadata>\n"
					+ "<manifest>" + items + "</manifest><spine" + (ncx ? " toc=\"ncx\"" : "") + ">" + spine + "</spine></package>");
		}
		return file;
	}

	/**
	 * label and src are inserted unescaped, so they must not contain markup characters.
	 */
	private static String navPoint(String src, String label) {
		return "<navPoint><navLabel><text>" + label + "</text></navLabel><content src=\"" + src + "\"/></navPoint>";
	}

	/**
	 * putNextEntry closes the previous entry, so entries need no explicit close before the stream
	 * itself is closed.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
