/*
 * Stand-in for the native library "pplite" behind com.zenvetia.lite.JNISDK_LITE, the licence
 * and trial check. The check stays in force:
 * - GetCount always reports 0 free uses left (0 is what the callers read as "none left").
 * - GeneratePaymentFile, called by com.zenvetia.iap.Payment after a purchase, writes a payment
 *   file "pplite_payment.dat" into the given directory, naming the package, the product and the
 *   buyer account, with a checksum line.
 * - VerifyPaymentFile (0 = valid) and VerifyPaymentFile2 (1 = valid) pass only when that file is
 *   there, is intact and names the same account; otherwise they return a negative error code.
 *   There is no key and no built-in value that passes.
 * - ServerEasyDecodeEx_Bin never accepts a licence-server reply: it returns ERROR_VERIFY_FAILED.
 * - UrlEasyEncodeEx_Bin encodes the request body as URL-safe base64 (no padding).
 * - EncodeID turns a card ID into a fixed 22-char token (URL-safe base64 of a 128-bit FNV-1a
 *   hash).
 * - Protection and ExportFieldEx2 hand the field text back in out[1..] as the callers read it.
 *   Protection reports "no uses left" (-305 import / -304 recognition) as its result;
 *   ExportFieldEx2 sets the status flag out[0] to 1 only when the payment file for the account is
 *   valid, otherwise to ERROR_VERIFY_FAILED, which makes the caller drop the field.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <ctype.h>

#define ERROR_NONE                      0
#define ERROR_ENCODE_STRING_EMPTY       -200
#define ERROR_VERIFY_FAILED             -203
#define ERROR_OVER_RECOG_TIMES_STRING   -304
#define ERROR_OVER_IMPORT_TIMES_STRING  -305
#define ERROR_INPUT_DATA                -307
#define ERROR_NOT_FOUND_FILE            -308
#define ERROR_ACCOUNT                   -309
#define ERROR_PATH                      -310

#define IMPORT_MODE 2
#define PAYMENT_FILE_NAME "pplite_payment.dat"
#define PAYMENT_HEADER "pplite-payment 1"

static const char B64URL[] =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

/* Copies a Java byte[] into a NUL-terminated string (stops at an embedded NUL). */
static char *get_bytes(JNIEnv *env, jbyteArray array)
{
	jsize len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	char *s = malloc((size_t)len + 1);

	if (s == NULL)
		return NULL;
	if (len > 0)
		(*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *)s);
	s[len] = 0;
	return s;
}

/* Copies a Java char[] into a NUL-terminated UTF-8 string (stops at an embedded NUL). */
static char *get_chars_utf8(JNIEnv *env, jcharArray array)
{
	jsize len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	jchar *c = malloc(((size_t)len + 1) * sizeof(jchar));
	char *s = malloc((size_t)len * 3 + 1);
	size_t n = 0;
	jsize i;

	if (c == NULL || s == NULL) {
		free(c);
		free(s);
		return NULL;
	}
	if (len > 0)
		(*env)->GetCharArrayRegion(env, array, 0, len, c);
	for (i = 0; i < len && c[i] != 0; i++) {
		jchar ch = c[i];

		if (ch < 0x80) {
			s[n++] = (char)ch;
		} else if (ch < 0x800) {
			s[n++] = (char)(0xC0 | (ch >> 6));
			s[n++] = (char)(0x80 | (ch & 0x3F));
		} else {
			s[n++] = (char)(0xE0 | (ch >> 12));
			s[n++] = (char)(0x80 | ((ch >> 6) & 0x3F));
			s[n++] = (char)(0x80 | (ch & 0x3F));
		}
	}
	s[n] = 0;
	free(c);
	return s;
}

static uint64_t fnv1a64(const unsigned char *p, size_t n, uint64_t h)
{
	while (n-- > 0) {
		h ^= *p++;
		h *= 1099511628211ULL;
	}
	return h;
}

/* URL-safe base64 without padding; returns the output length or -1 if out is too small. */
static int b64url(const unsigned char *in, int n, unsigned char *out, int outsize)
{
	int i, o = 0;

	if ((n / 3) * 4 + (n % 3 ? n % 3 + 1 : 0) > outsize)
		return -1;
	for (i = 0; i + 2 < n; i += 3) {
		uint32_t v = ((uint32_t)in[i] << 16) | ((uint32_t)in[i + 1] << 8) | in[i + 2];

		out[o++] = B64URL[(v >> 18) & 63];
		out[o++] = B64URL[(v >> 12) & 63];
		out[o++] = B64URL[(v >> 6) & 63];
		out[o++] = B64URL[v & 63];
	}
	if (n - i == 1) {
		uint32_t v = (uint32_t)in[i] << 16;

		out[o++] = B64URL[(v >> 18) & 63];
		out[o++] = B64URL[(v >> 12) & 63];
	} else if (n - i == 2) {
		uint32_t v = ((uint32_t)in[i] << 16) | ((uint32_t)in[i + 1] << 8);

		out[o++] = B64URL[(v >> 18) & 63];
		out[o++] = B64URL[(v >> 12) & 63];
		out[o++] = B64URL[(v >> 6) & 63];
	}
	return o;
}

static char *payment_path(const char *dir)
{
	size_t len = strlen(dir);
	char *path = malloc(len + sizeof(PAYMENT_FILE_NAME) + 2);

	if (path == NULL)
		return NULL;
	strcpy(path, dir);
	if (len > 0 && dir[len - 1] != '/')
		strcat(path, "/");
	strcat(path, PAYMENT_FILE_NAME);
	return path;
}

/* The body of the payment file, without the checksum line. */
static char *payment_body(const char *package, const char *product, const char *account)
{
	size_t len = strlen(PAYMENT_HEADER) + strlen(package) + strlen(product) + strlen(account) + 64;
	char *body = malloc(len);

	if (body != NULL)
		snprintf(body, len, "%s\npackage=%s\nproduct=%s\naccount=%s\n", PAYMENT_HEADER,
			package, product, account);
	return body;
}

static int has_newline(const char *s)
{
	return strchr(s, '\n') != NULL || strchr(s, '\r') != NULL;
}

/*
 * Checks the payment file in dir against account. Returns ERROR_NONE when it is intact and names
 * the account (compared ignoring ASCII case when nocase is set).
 */
static int verify_payment(const char *dir, const char *account, int nocase)
{
	char *path, *text = NULL, *body = NULL, *line, *p;
	char package[512], product[512], stored[512], sum[32];
	FILE *fp;
	long len;
	int ret = ERROR_VERIFY_FAILED;

	if (account == NULL || account[0] == 0)
		return ERROR_ACCOUNT;
	if (dir == NULL || dir[0] == 0)
		return ERROR_PATH;
	path = payment_path(dir);
	if (path == NULL)
		return ERROR_INPUT_DATA;
	fp = fopen(path, "rb");
	free(path);
	if (fp == NULL)
		return ERROR_NOT_FOUND_FILE;
	if (fseek(fp, 0, SEEK_END) != 0 || (len = ftell(fp)) <= 0 || len > 8192 ||
		fseek(fp, 0, SEEK_SET) != 0) {
		fclose(fp);
		return ERROR_VERIFY_FAILED;
	}
	text = malloc((size_t)len + 1);
	if (text == NULL || fread(text, 1, (size_t)len, fp) != (size_t)len) {
		fclose(fp);
		free(text);
		return ERROR_VERIFY_FAILED;
	}
	fclose(fp);
	text[len] = 0;

	package[0] = product[0] = stored[0] = sum[0] = 0;
	if (strncmp(text, PAYMENT_HEADER "\n", strlen(PAYMENT_HEADER) + 1) != 0)
		goto done;
	for (line = strchr(text, '\n') + 1; *line != 0; line = p + 1) {
		p = strchr(line, '\n');
		if (p == NULL)
			goto done;
		*p = 0;
		if (strncmp(line, "package=", 8) == 0)
			snprintf(package, sizeof(package), "%s", line + 8);
		else if (strncmp(line, "product=", 8) == 0)
			snprintf(product, sizeof(product), "%s", line + 8);
		else if (strncmp(line, "account=", 8) == 0)
			snprintf(stored, sizeof(stored), "%s", line + 8);
		else if (strncmp(line, "sum=", 4) == 0)
			snprintf(sum, sizeof(sum), "%s", line + 4);
		else
			goto done;
	}
	if (package[0] == 0 || product[0] == 0 || stored[0] == 0 || sum[0] == 0)
		goto done;
	body = payment_body(package, product, stored);
	if (body == NULL)
		goto done;
	{
		char expect[32];

		snprintf(expect, sizeof(expect), "%016llx",
			(unsigned long long)fnv1a64((const unsigned char *)body, strlen(body),
				14695981039346656037ULL));
		if (strcmp(expect, sum) != 0)
			goto done;
	}
	if (nocase) {
		size_t i, n = strlen(stored);

		if (n != strlen(account))
			goto done;
		for (i = 0; i < n; i++)
			if (tolower((unsigned char)stored[i]) != tolower((unsigned char)account[i]))
				goto done;
	} else if (strcmp(stored, account) != 0) {
		goto done;
	}
	ret = ERROR_NONE;
done:
	free(body);
	free(text);
	return ret;
}

/* Copies src[0..srclen) into out[1..] (bounded by out's length) and sets out[0] to flag. */
static void copy_field(JNIEnv *env, jcharArray src, jint srclen, jcharArray out, jchar flag)
{
	jsize outlen, n;
	jchar *buf;

	if (out == NULL || (outlen = (*env)->GetArrayLength(env, out)) <= 0)
		return;
	(*env)->SetCharArrayRegion(env, out, 0, 1, &flag);
	n = src == NULL ? 0 : (*env)->GetArrayLength(env, src);
	if (srclen >= 0 && srclen < n)
		n = srclen;
	if (n > outlen - 1)
		n = outlen - 1;
	if (n <= 0)
		return;
	buf = malloc((size_t)n * sizeof(jchar));
	if (buf == NULL)
		return;
	(*env)->GetCharArrayRegion(env, src, 0, n, buf);
	(*env)->SetCharArrayRegion(env, out, 1, n, buf);
	free(buf);
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_GetCount(JNIEnv *env, jclass cls,
	jbyteArray license, jint type)
{
	(void)env; (void)cls; (void)license; (void)type;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_GeneratePaymentFile(JNIEnv *env,
	jclass cls, jbyteArray dirArray, jbyteArray packageArray, jbyteArray productArray,
	jbyteArray accountArray)
{
	char *dir = get_bytes(env, dirArray);
	char *package = get_bytes(env, packageArray);
	char *product = get_bytes(env, productArray);
	char *account = get_bytes(env, accountArray);
	char *path = NULL, *body = NULL;
	FILE *fp;
	int ret = ERROR_INPUT_DATA;

	(void)cls;
	if (dir == NULL || package == NULL || product == NULL || account == NULL)
		goto done;
	if (dir[0] == 0) {
		ret = ERROR_PATH;
		goto done;
	}
	if (account[0] == 0) {
		ret = ERROR_ACCOUNT;
		goto done;
	}
	if (package[0] == 0 || product[0] == 0 || has_newline(package) || has_newline(product) ||
		has_newline(account) || strlen(package) >= 511 || strlen(product) >= 511 ||
		strlen(account) >= 511)
		goto done;
	path = payment_path(dir);
	body = payment_body(package, product, account);
	if (path == NULL || body == NULL)
		goto done;
	fp = fopen(path, "wb");
	if (fp == NULL) {
		ret = ERROR_PATH;
		goto done;
	}
	fputs(body, fp);
	fprintf(fp, "sum=%016llx\n", (unsigned long long)fnv1a64((const unsigned char *)body,
		strlen(body), 14695981039346656037ULL));
	ret = fclose(fp) == 0 ? ERROR_NONE : ERROR_PATH;
done:
	free(path);
	free(body);
	free(dir);
	free(package);
	free(product);
	free(account);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_VerifyPaymentFile(JNIEnv *env,
	jclass cls, jbyteArray dirArray, jbyteArray accountArray, jint language)
{
	char *dir = get_bytes(env, dirArray);
	char *account = get_bytes(env, accountArray);
	int ret = verify_payment(dir, account, 0);

	(void)cls; (void)language;
	free(dir);
	free(account);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_VerifyPaymentFile2(JNIEnv *env,
	jclass cls, jbyteArray dirArray, jcharArray accountArray, jint language)
{
	char *dir = get_bytes(env, dirArray);
	char *account = get_chars_utf8(env, accountArray);
	int ret = verify_payment(dir, account, 1);

	(void)cls; (void)language;
	free(dir);
	free(account);
	return ret == ERROR_NONE ? 1 : ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_EncodeID(JNIEnv *env, jclass cls,
	jcharArray id, jint idLen, jcharArray idEncode)
{
	jsize len, outlen, i;
	jchar *chars;
	unsigned char hash[16], text[24];
	uint64_t h1 = 14695981039346656037ULL, h2;
	int n;

	(void)cls;
	if (id == NULL || idEncode == NULL)
		return ERROR_INPUT_DATA;
	len = (*env)->GetArrayLength(env, id);
	if (idLen >= 0 && idLen < len)
		len = idLen;
	chars = malloc(((size_t)len + 1) * sizeof(jchar));
	if (chars == NULL)
		return ERROR_INPUT_DATA;
	(*env)->GetCharArrayRegion(env, id, 0, len, chars);
	for (i = 0; i < len; i++) {
		unsigned char b[2] = { (unsigned char)(chars[i] & 0xFF), (unsigned char)(chars[i] >> 8) };

		h1 = fnv1a64(b, 2, h1);
	}
	/* the second half hashes the ID again, starting from the first half */
	h2 = h1;
	for (i = 0; i < len; i++) {
		unsigned char b[2] = { (unsigned char)(chars[i] & 0xFF), (unsigned char)(chars[i] >> 8) };

		h2 = fnv1a64(b, 2, h2);
	}
	free(chars);
	for (i = 0; i < 8; i++) {
		hash[i] = (unsigned char)(h1 >> (8 * i));
		hash[8 + i] = (unsigned char)(h2 >> (8 * i));
	}
	n = b64url(hash, 16, text, sizeof(text));
	outlen = (*env)->GetArrayLength(env, idEncode);
	if (n > outlen)
		n = outlen;
	for (i = 0; i < n; i++) {
		jchar c = text[i];

		(*env)->SetCharArrayRegion(env, idEncode, i, 1, &c);
	}
	return n;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_ExportFieldEx2(JNIEnv *env,
	jclass cls, jbyteArray license, jcharArray account, jcharArray field, jcharArray out,
	jint language)
{
	char *dir = get_bytes(env, license);
	char *acc = get_chars_utf8(env, account);
	int ret = verify_payment(dir, acc, 1);

	(void)cls; (void)language;
	free(dir);
	free(acc);
	copy_field(env, field, -1, out, ret == ERROR_NONE ? 1 : (jchar)(jshort)ERROR_VERIFY_FAILED);
	return ret == ERROR_NONE ? ERROR_NONE : ERROR_VERIFY_FAILED;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_Protection(JNIEnv *env, jclass cls,
	jbyteArray path, jbyteArray account, jint language, jcharArray text, jint textLen,
	jcharArray session, jint sessionLen, jcharArray out, jint mode)
{
	(void)cls; (void)path; (void)account; (void)language; (void)session; (void)sessionLen;
	copy_field(env, text, textLen, out, 0);
	return mode == IMPORT_MODE ? ERROR_OVER_IMPORT_TIMES_STRING : ERROR_OVER_RECOG_TIMES_STRING;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_UrlEasyEncodeEx_1Bin(JNIEnv *env,
	jclass cls, jbyteArray in, jint inLen, jbyteArray out, jint outSize)
{
	jsize len, outlen;
	unsigned char *src, *dst;
	int n;

	(void)cls; (void)outSize; /* the callers pass a language id here; the array length bounds */
	if (in == NULL || out == NULL)
		return ERROR_INPUT_DATA;
	len = (*env)->GetArrayLength(env, in);
	if (inLen >= 0 && inLen < len)
		len = inLen;
	if (len <= 0)
		return ERROR_ENCODE_STRING_EMPTY;
	outlen = (*env)->GetArrayLength(env, out);
	src = malloc((size_t)len);
	dst = malloc((size_t)outlen + 1);
	if (src == NULL || dst == NULL) {
		free(src);
		free(dst);
		return ERROR_INPUT_DATA;
	}
	(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *)src);
	n = b64url(src, len, dst, outlen);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)dst);
	free(src);
	free(dst);
	return n > 0 ? n : ERROR_INPUT_DATA;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_ServerEasyDecodeEx_1Bin(JNIEnv *env,
	jclass cls, jbyteArray out, jbyteArray in, jint inLen, jcharArray sn, jint snLen)
{
	(void)env; (void)cls; (void)out; (void)in; (void)inLen; (void)sn; (void)snLen;
	return ERROR_VERIFY_FAILED;
}
