/*
 * Stand-in for the native library "cutphonenumber" behind com.zenvetia.cpn.JNISDK_CPN: small,
 * real phone-number and extension splitting.
 * - CutExtension(raw, number, ext) finds an extension marker after the first digit ("ext",
 *   "ext.", "extension", "x", "#", ",", ";", and CJK/Korean markers such as 分機, 轉, 內線, 내선)
 *   followed by digits. The number part before it goes to number and the extension digits to
 *   ext (both NUL-padded). Returns the extension length (0 when there is none).
 * - CutPhoneNumber(raw, out, country, addCountryCode) keeps the number as written; when
 *   addCountryCode is set, the country is known and the number is national (no leading '+' or
 *   "00", at least 6 digits), it drops the national trunk prefix and writes "+<calling code> "
 *   in front, e.g. TW "02-2345-6789" -> "+886 2-2345-6789". An extension and anything after it
 *   are kept unchanged. Returns the output length.
 * The country byte values are those of JNISDK_CPN (TW = 1 ... LT = 53; 0 = no country).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

struct country {
	const char *code;	/* calling code */
	const char *trunk;	/* national trunk prefix, "" when none is dropped */
};

/* Indexed by the JNISDK_CPN byte value. */
static const struct country COUNTRIES[] = {
	{ NULL, NULL },		/* 0 NO_COUNTRY */
	{ "886", "0" },		/* 1 TW */
	{ "1", "1" },		/* 2 US */
	{ "86", "0" },		/* 3 CN */
	{ "852", "" },		/* 4 HK */
	{ "1", "1" },		/* 5 CA */
	{ "44", "0" },		/* 6 UK */
	{ "91", "0" },		/* 7 IND */
	{ "65", "" },		/* 8 SG */
	{ "60", "0" },		/* 9 MY */
	{ "62", "0" },		/* 10 INA */
	{ "81", "0" },		/* 11 JP */
	{ "82", "0" },		/* 12 KR */
	{ "61", "0" },		/* 13 AU */
	{ "49", "0" },		/* 14 DE */
	{ "33", "0" },		/* 15 FR */
	{ "39", "" },		/* 16 IT */
	{ "34", "" },		/* 17 ES */
	{ "351", "" },		/* 18 PT */
	{ "31", "0" },		/* 19 NL */
	{ "55", "0" },		/* 20 BR */
	{ "43", "0" },		/* 21 AT */
	{ "32", "0" },		/* 22 BE */
	{ "41", "0" },		/* 23 CH */
	{ "47", "" },		/* 24 NO */
	{ "36", "06" },		/* 25 HU */
	{ "48", "" },		/* 26 PL */
	{ "46", "0" },		/* 27 SE */
	{ "45", "" },		/* 28 DK */
	{ "358", "0" },		/* 29 FI */
	{ "90", "0" },		/* 30 TR */
	{ "7", "8" },		/* 31 RU */
	{ "30", "" },		/* 32 GR */
	{ "52", "" },		/* 33 MX */
	{ "420", "" },		/* 34 CZ */
	{ "421", "0" },		/* 35 SK */
	{ "64", "0" },		/* 36 NZ */
	{ "63", "0" },		/* 37 PH */
	{ "66", "0" },		/* 38 TH */
	{ "84", "0" },		/* 39 VN */
	{ "359", "0" },		/* 40 BG */
	{ "357", "" },		/* 41 CY */
	{ "386", "0" },		/* 42 SI */
	{ "40", "0" },		/* 43 RO */
	{ "385", "0" },		/* 44 HR */
	{ "353", "0" },		/* 45 IE */
	{ "423", "" },		/* 46 LI */
	{ "352", "" },		/* 47 LU */
	{ "375", "8" },		/* 48 BY */
	{ "380", "0" },		/* 49 UA */
	{ "372", "" },		/* 50 EE */
	{ "7", "8" },		/* 51 KZ */
	{ "371", "" },		/* 52 LV */
	{ "370", "8" },		/* 53 LT */
};

#define COUNTRY_COUNT ((int)(sizeof(COUNTRIES) / sizeof(COUNTRIES[0])))

/* Extension markers written in UTF-16. */
static const jchar M_FENJI_T[] = { 0x5206, 0x6A5F, 0 };	/* 分機 */
static const jchar M_FENJI_S[] = { 0x5206, 0x673A, 0 };	/* 分机 */
static const jchar M_ZHUAN_T[] = { 0x8F49, 0 };		/* 轉 */
static const jchar M_ZHUAN_S[] = { 0x8F6C, 0 };		/* 转 */
static const jchar M_NEIXIAN_T[] = { 0x5167, 0x7DDA, 0 };	/* 內線 */
static const jchar M_NEIXIAN_J[] = { 0x5185, 0x7DDA, 0 };	/* 内線 */
static const jchar M_NEIXIAN_S[] = { 0x5185, 0x7EBF, 0 };	/* 内线 */
static const jchar M_NAESEON[] = { 0xB0B4, 0xC120, 0 };	/* 내선 */
static const jchar *const CJK_MARKERS[] = {
	M_FENJI_T, M_FENJI_S, M_ZHUAN_T, M_ZHUAN_S, M_NEIXIAN_T, M_NEIXIAN_J, M_NEIXIAN_S, M_NAESEON
};
/* Latin markers, longest first; matched ignoring case. */
static const char *const LATIN_MARKERS[] = { "extension", "ext.", "ext", "ex.", "x", "#", ",", ";" };

static int is_digit(jchar c)
{
	return (c >= '0' && c <= '9') || (c >= 0xFF10 && c <= 0xFF19);
}

static int is_space(jchar c)
{
	return c == ' ' || c == '\t' || c == 0x3000 || c == 0xA0;
}

static jchar lower(jchar c)
{
	return (c >= 'A' && c <= 'Z') ? (jchar)(c + 32) : c;
}

/* Length of the marker at s[i] (0 if none). */
static int marker_at(const jchar *s, int n, int i)
{
	size_t m;
	int k;

	for (m = 0; m < sizeof(LATIN_MARKERS) / sizeof(LATIN_MARKERS[0]); m++) {
		const char *mk = LATIN_MARKERS[m];
		int len = (int)strlen(mk);

		if (i + len > n)
			continue;
		for (k = 0; k < len && lower(s[i + k]) == (jchar)mk[k]; k++)
			;
		if (k == len) {
			/* a word marker must not run on into more letters ("exit", "xy") */
			if ((mk[0] == 'e' || mk[0] == 'x') && i + len < n && lower(s[i + len]) >= 'a' &&
				lower(s[i + len]) <= 'z')
				continue;
			return len;
		}
	}
	for (m = 0; m < sizeof(CJK_MARKERS) / sizeof(CJK_MARKERS[0]); m++) {
		const jchar *mk = CJK_MARKERS[m];

		for (k = 0; mk[k] != 0 && i + k < n && s[i + k] == mk[k]; k++)
			;
		if (mk[k] == 0)
			return k;
	}
	return 0;
}

/*
 * Finds the extension. On success returns 1 and sets *numEnd (end of the number text),
 * *extStart and *extEnd (the extension digits).
 */
static int find_extension(const jchar *s, int n, int *numEnd, int *extStart, int *extEnd)
{
	int i, seenDigit = 0;

	for (i = 0; i < n; i++) {
		int len, j;

		if (is_digit(s[i])) {
			seenDigit = 1;
			continue;
		}
		if (!seenDigit || (len = marker_at(s, n, i)) == 0)
			continue;
		j = i + len;
		while (j < n && (is_space(s[j]) || s[j] == '.' || s[j] == ':' || s[j] == 0xFF1A))
			j++;
		if (j >= n || !is_digit(s[j]))
			continue;
		*extStart = j;
		while (j < n && is_digit(s[j]))
			j++;
		*extEnd = j;
		/* the number ends before the marker and any separators in front of it */
		j = i;
		while (j > 0 && (is_space(s[j - 1]) || s[j - 1] == '-' || s[j - 1] == '/' ||
			s[j - 1] == ','))
			j--;
		*numEnd = j;
		return 1;
	}
	return 0;
}

/* Reads a char[] up to its length or the first NUL; returns a malloc'd copy and its length. */
static jchar *get_chars(JNIEnv *env, jcharArray array, int *len)
{
	jsize n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	jchar *s = malloc(((size_t)n + 1) * sizeof(jchar));
	int i;

	*len = 0;
	if (s == NULL)
		return NULL;
	if (n > 0)
		(*env)->GetCharArrayRegion(env, array, 0, n, s);
	for (i = 0; i < n && s[i] != 0; i++)
		;
	*len = i;
	return s;
}

/* Writes s[0..n) into out, NUL-padding the rest; returns the number of chars written. */
static int put_chars(JNIEnv *env, jcharArray out, const jchar *s, int n)
{
	jsize outlen;
	jchar *buf;
	int i;

	if (out == NULL)
		return 0;
	outlen = (*env)->GetArrayLength(env, out);
	if (outlen <= 0)
		return 0;
	buf = calloc((size_t)outlen, sizeof(jchar));
	if (buf == NULL)
		return 0;
	if (n > outlen)
		n = outlen;
	for (i = 0; i < n; i++)
		buf[i] = s[i];
	(*env)->SetCharArrayRegion(env, out, 0, outlen, buf);
	free(buf);
	return n;
}

static void trim(const jchar *s, int *start, int *end)
{
	while (*start < *end && (is_space(s[*start]) || s[*start] < ' '))
		(*start)++;
	while (*end > *start && (is_space(s[*end - 1]) || s[*end - 1] < ' '))
		(*end)--;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_cpn_JNISDK_1CPN_CutExtension(JNIEnv *env, jclass cls,
	jcharArray raw, jcharArray name, jcharArray ext)
{
	int n, numEnd, extStart, extEnd, start = 0, end;
	jchar *s = get_chars(env, raw, &n);
	int ret = 0;

	(void)cls;
	if (s == NULL)
		return 0;
	end = n;
	if (find_extension(s, n, &numEnd, &extStart, &extEnd)) {
		end = numEnd;
		put_chars(env, ext, s + extStart, extEnd - extStart);
		ret = extEnd - extStart;
	} else {
		put_chars(env, ext, s, 0);
	}
	trim(s, &start, &end);
	put_chars(env, name, s + start, end - start);
	free(s);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_cpn_JNISDK_1CPN_CutPhoneNumber(JNIEnv *env, jclass cls,
	jcharArray raw, jcharArray mobile, jbyte countryCode, jboolean returnCountryCode)
{
	int n, numEnd, extStart, extEnd, start = 0, end, first, digits = 0, i, o = 0, ret;
	jchar *s = get_chars(env, raw, &n);
	jchar *out;
	const struct country *c = NULL;

	(void)cls;
	if (s == NULL)
		return 0;
	out = malloc(((size_t)n + 32) * sizeof(jchar));
	if (out == NULL) {
		free(s);
		return 0;
	}
	end = n;
	trim(s, &start, &end);
	numEnd = end;
	if (find_extension(s, n, &numEnd, &extStart, &extEnd) && numEnd < end) {
		/* the extension part is kept as written */
	} else {
		numEnd = end;
	}
	if (countryCode > 0 && countryCode < COUNTRY_COUNT)
		c = &COUNTRIES[(int)countryCode];
	for (i = start; i < numEnd; i++)
		if (is_digit(s[i]))
			digits++;
	for (first = start; first < numEnd && !is_digit(s[first]); first++)
		;

	if (returnCountryCode && c != NULL && digits >= 6) {
		int national = 1;

		/* only spaces and an opening bracket may come before the first digit */
		for (i = start; i < first; i++)
			if (!is_space(s[i]) && s[i] != '(')
				national = 0;
		if (national && first + 1 < numEnd && s[first] == '0' && s[first + 1] == '0')
			national = 0;
		if (national) {
			const char *p;
			int skip = first, t = 0, tlen = (int)strlen(c->trunk);

			/* drop the trunk prefix digits, and a separator left directly after them */
			while (t < tlen && skip < numEnd) {
				if (is_digit(s[skip])) {
					if (s[skip] != (jchar)c->trunk[t])
						break;
					t++;
				} else if (s[skip] != '-' && !is_space(s[skip])) {
					break;
				}
				skip++;
			}
			if (t < tlen)
				skip = first;
			else
				while (skip < numEnd && (s[skip] == '-' || is_space(s[skip])))
					skip++;
			out[o++] = '+';
			for (p = c->code; *p != 0; p++)
				out[o++] = (jchar)*p;
			out[o++] = ' ';
			/* keep an opening bracket that came before the digits */
			for (i = start; i < first; i++)
				if (s[i] == '(')
					out[o++] = '(';
			for (i = skip; i < end; i++)
				out[o++] = s[i];
			ret = put_chars(env, mobile, out, o);
			free(out);
			free(s);
			return ret;
		}
	}
	ret = put_chars(env, mobile, s + start, end - start);
	free(out);
	free(s);
	return ret;
}
