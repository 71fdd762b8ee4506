/* libepub: MainActivity's native book reading (check, content, closeZip), on minizip */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <minizip/unzip.h>
#include "xdrm.h"

#define FILES "/data/data/com.bradavio.epub/files/"
#define PAGE 4096

// a growing string
typedef struct {
	char *s;
	size_t n;
} buf;

static void addf(buf *b, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	b->s = realloc(b->s, b->n + n + 1);
	va_start(ap, fmt);
	vsnprintf(b->s + b->n, n + 1, fmt, ap);
	va_end(ap);
	b->n += n;
}

// the zip entry NAME, NUL-ended, decrypted with KEY unless it is "null"; NULL if missing or refused
static char *readEntry(unzFile zf, const char *name, const char *key, int drmHeaderLen, size_t *len) {
	unz_file_info info;
	if (unzLocateFile(zf, name, 1) != UNZ_OK || unzGetCurrentFileInfo(zf, &info, NULL, 0, NULL, 0, NULL, 0) != UNZ_OK
			|| unzOpenCurrentFile(zf) != UNZ_OK)
		return NULL;
	char *data = malloc(info.uncompressed_size + 1);
	long n = unzReadCurrentFile(zf, data, info.uncompressed_size);
	unzCloseCurrentFile(zf);
	if (n >= 0 && strcmp(key, "null") != 0)
		n = xdrm_decrypt(data, n, key, drmHeaderLen);
	if (n < 0) {
		free(data);
		return NULL;
	}
	data[n] = 0;
	if (len)
		*len = n;
	return data;
}

// writes LEN bytes to FILES + PATH, making its folders
static void writeFile(const char *path, const char *data, size_t len) {
	char *full;
	if (asprintf(&full, FILES "%s", path) < 0)
		return;
	for (char *p = full + 1; *p; p++)
		if (*p == '/') {
			*p = 0;
			mkdir(full, 0755);
			*p = '/';
		}
	FILE *f = fopen(full, "wb");
	if (f) {
		fwrite(data, 1, len, f);
		fclose(f);
	}
	free(full);
}

// the first tag NAME at or after P
static const char *findTag(const char *p, const char *name) {
	size_t n = strlen(name);
	while (p && (p = strchr(p, '<'))) {
		if (strncmp(++p, name, n) == 0 && strchr(" \t\r\n/>", p[n]))
			return p - 1;
	}
	return NULL;
}

// attribute NAME of the tag at TAG, or NULL
static char *attr(const char *tag, const char *name) {
	const char *end = strchr(tag, '>');
	size_t n = strlen(name);
	for (const char *p = tag; (p = strstr(p + 1, name)) && p < end; )
		if (strchr(" \t\r\n", p[-1]) && p[n] == '=' && (p[n + 1] == '"' || p[n + 1] == '\'')) {
			const char *v = p + n + 2, *e = strchr(v, p[n + 1]);
			return e ? strndup(v, e - v) : NULL;
		}
	return NULL;
}

// the text between the first OPEN after P and the CLOSE after it, or NULL
static char *between(const char *p, const char *open, const char *close) {
	const char *s = p ? strstr(p, open) : NULL, *e;
	if (!s || !(e = strstr(s += strlen(open), close)))
		return NULL;
	return strndup(s, e - s);
}

// HREF joined to folder DIR
static char *join(const char *dir, const char *href) {
	char *path;
	return asprintf(&path, "%s%s%s", dir, *dir ? "/" : "", href) < 0 ? NULL : path;
}

// the folder of PATH ("" for none)
static char *folder(const char *path) {
	const char *slash = strrchr(path, '/');
	return strndup(path, slash ? slash - path : 0);
}

// the manifest href of item ID, or NULL
static char *itemHref(const char *opf, const char *id) {
	for (const char *p = opf; (p = findTag(p, "item")); p++) {
		char *itemId = attr(p, "id");
		int found = itemId && strcmp(itemId, id) == 0;
		free(itemId);
		if (found)
			return attr(p, "href");
	}
	return NULL;
}

// the NCX's navPoints as list items, a <li>*</li> after every tenth and after the last
static void writeToc(unzFile zf, const char *opf, const char *spine, const char *dir) {
	buf toc = { NULL, 0 };
	int count = 0;
	char *id = spine ? attr(spine, "toc") : NULL, *href = id ? itemHref(opf, id) : NULL;
	char *path = href ? join(dir, href) : NULL, *ncx = path ? readEntry(zf, path, "null", 0, NULL) : NULL;
	for (const char *p = ncx; p && (p = findTag(p, "navPoint")); p++) {
		const char *c = findTag(p, "content");
		char *label = between(p, "<text>", "</text>"), *src = c ? attr(c, "src") : NULL;
		char *link = src ? join(dir, src) : NULL;
		if (link) {
			addf(&toc, "<li><a href=\"%s\">%s</a></li>", link, label ? label : "");
			if (++count % 10 == 0)
				addf(&toc, "<li>*</li>");
		}
		free(label);
		free(src);
		free(link);
	}
	if (count % 10)
		addf(&toc, "<li>*</li>");
	writeFile("toc", toc.s ? toc.s : "", toc.n);
	free(toc.s);
	free(id);
	free(href);
	free(path);
	free(ncx);
}

// a protected book's answer, from its XDRM header RIGHTS and a licence in V3.lic for its KID
static void drmAnswer(buf *out, const char *rights, size_t headerLen, const char *client, const char *indexLink,
		unzFile zf) {
	char *lt = between(rights, "<LT>", "</LT>"), *version = between(rights, "<VERSION>", "</VERSION>");
	char *cid = between(rights, "<CID>", "</CID>"), *kid = between(rights, "<KID>", "</KID>");
	char *lainfo = between(rights, "<LAINFO>", "</LAINFO>"), *content = NULL, *lics = NULL, key[256];
	long playCount;
	long long expiry;
	size_t size = 0;
	FILE *f = fopen(FILES "V3.lic", "rb");
	if (f) {
		getdelim(&lics, &size, 0, f); // the whole file
		fclose(f);
	}
	for (const char *p = lics; !content && kid && p && (p = strstr(p, "<LIC>")); p++) {
		char *licKid = between(p, "<KID>", "</KID>");
		if (licKid && strcmp(licKid, kid) == 0)
			content = between(p, "<CONTENT>", "</CONTENT>");
		free(licKid);
	}
	if (content && xdrm_decode_licence(content, client, key, sizeof key, &playCount, &expiry))
		addf(out, "%s;%s;%zu;XDRM_V3_Key=%s;%ld;%lld;%s;%lld;", client, kid, headerLen, key, playCount, expiry,
				indexLink, (long long) (intptr_t) zf);
	else {
		addf(out, "%s;%s;%zu;%s;%s;%s;%s;XDRM_V3_NOLIC;", client, lt ? lt : "", headerLen, version ? version : "",
				cid ? cid : "", lainfo ? lainfo : "", kid ? kid : "");
		unzClose(zf);
	}
	free(lt);
	free(version);
	free(cid);
	free(kid);
	free(lainfo);
	free(content);
	free(lics);
}

JNIEXPORT jstring JNICALL Java_com_bradavio_epub_MainActivity_check(JNIEnv *env, jclass cls, jstring jPath,
		jstring jClient) {
	const char *filePath = (*env)->GetStringUTFChars(env, jPath, NULL);
	const char *client = (*env)->GetStringUTFChars(env, jClient, NULL);
	buf out = { NULL, 0 };
	unzFile zf = unzOpen(filePath);
	char *container = zf ? readEntry(zf, "META-INF/container.xml", "null", 0, NULL) : NULL;
	const char *rootfile = findTag(container, "rootfile");
	char *opfPath = rootfile ? attr(rootfile, "full-path") : NULL;
	char *opf = opfPath ? readEntry(zf, opfPath, "null", 0, NULL) : NULL;
	if (opf) {
		char *dir = folder(opfPath);
		writeFile("oebps_dir", dir, strlen(dir));
		const char *meta = findTag(opf, "metadata"), *metaEnd = meta ? strstr(meta, "</metadata>") : NULL;
		writeFile("epub_meta_info", meta, metaEnd ? metaEnd - meta : 0);
		const char *spine = findTag(opf, "spine"), *itemref = spine ? findTag(spine, "itemref") : NULL;
		writeToc(zf, opf, spine, dir);
		char *idref = itemref ? attr(itemref, "idref") : NULL, *href = idref ? itemHref(opf, idref) : NULL;
		char *indexLink = join(dir, href ? href : "");
		size_t headerLen;
		char *rights = readEntry(zf, "META-INF/rights.xml", "null", 0, &headerLen);
		if (rights)
			drmAnswer(&out, rights, headerLen, client, indexLink, zf);
		else
			addf(&out, "Not Protected.%s;%lld;", indexLink, (long long) (intptr_t) zf);
		free(rights);
		free(indexLink);
		free(href);
		free(idref);
		free(dir);
	} else if (zf)
		unzClose(zf);
	free(opf);
	free(opfPath);
	free(container);
	(*env)->ReleaseStringUTFChars(env, jPath, filePath);
	(*env)->ReleaseStringUTFChars(env, jClient, client);
	jstring ret = (*env)->NewStringUTF(env, out.s ? out.s : "");
	free(out.s);
	return ret;
}

// the start of the tag that holds P
static const char *tagStart(const char *text, const char *p) {
	while (p > text && *p != '<')
		p--;
	return p;
}

JNIEXPORT jstring JNICALL Java_com_bradavio_epub_MainActivity_content(JNIEnv *env, jclass cls, jstring jFile,
		jstring jRes, jstring jStart, jstring jEnd, jint section, jstring jKey, jint drmHeaderLen, jlong handle) {
	const char *resName = (*env)->GetStringUTFChars(env, jRes, NULL);
	const char *bodyStart = (*env)->GetStringUTFChars(env, jStart, NULL);
	const char *bodyEnd = (*env)->GetStringUTFChars(env, jEnd, NULL);
	const char *key = (*env)->GetStringUTFChars(env, jKey, NULL);
	unzFile zf = (unzFile) (intptr_t) handle;
	size_t len = 0;
	char *text = readEntry(zf, resName, key, drmHeaderLen, &len);
	if (!text)
		text = calloc(1, 1);
	// the part from bodyStart to bodyEnd
	const char *s = text, *from = text, *p = strstr(text, bodyStart), *e;
	if (p) {
		from = p + strlen(bodyStart);
		s = *bodyStart == '<' ? ((e = strchr(p, '>')) ? e + 1 : text + len) : tagStart(text, p);
	}
	if (!(e = strstr(from, bodyEnd)))
		e = text + len;
	else if (*bodyEnd != '<')
		e = tagStart(text, e);
	if (e < s)
		e = s;
	// its sections: each ends after the first </p> at or beyond 4096 bytes of it
	buf out = { NULL, 0 }, lengths = { NULL, 0 };
	size_t n = e - s, a = 0, b, pageLen = 0;
	const char *page = s;
	int i = 0;
	do {
		b = n;
		const char *q = a + PAGE < n ? strstr(s + a + PAGE, "</p>") : NULL;
		if (q && q + 4 <= e)
			b = q + 4 - s;
		if (i++ == section) {
			page = s + a;
			pageLen = b - a;
		}
		addf(&lengths, "%zu;", b - a);
		a = b;
	} while (a < n);
	char *txt;
	if (asprintf(&txt, "%s.txt", resName) >= 0) {
		writeFile(txt, page, pageLen);
		free(txt);
	}
	// the page's pictures, from the chapter's folder
	char *dir = folder(resName);
	for (p = page; (p = memmem(p, page + pageLen - p, "src=\"", 5)); ) {
		const char *v = p + 5, *q = memchr(v, '"', page + pageLen - v);
		if (!q)
			break;
		char *src = strndup(v, q - v), *path = join(dir, src), *data;
		size_t size;
		if ((data = readEntry(zf, path, key, drmHeaderLen, &size))) {
			writeFile(path, data, size);
			addf(&out, "%s;", path);
			free(data);
		}
		free(src);
		free(path);
		p = q;
	}
	addf(&out, "Sections:%s", lengths.s);
	free(dir);
	free(text);
	free(lengths.s);
	(*env)->ReleaseStringUTFChars(env, jRes, resName);
	(*env)->ReleaseStringUTFChars(env, jStart, bodyStart);
	(*env)->ReleaseStringUTFChars(env, jEnd, bodyEnd);
	(*env)->ReleaseStringUTFChars(env, jKey, key);
	jstring ret = (*env)->NewStringUTF(env, out.s);
	free(out.s);
	return ret;
}

JNIEXPORT void JNICALL Java_com_bradavio_epub_MainActivity_closeZip(JNIEnv *env, jclass cls, jlong handle) {
	unzClose((unzFile) (intptr_t) handle);
}
