/*
 * Stand-in for the native library "addrconvert" behind com.zenvetia.addrconvert.JNISDK_ADDR:
 * real, small address joining.
 * The callers pass the parts in the order street, city, state, zip, country.
 * - AddressFormatID(street, city, state, zip, country, _, countryCode, recogLang, sysLcid)
 *   picks a format id: 3 East Asian (big to small: country, zip, state, city, street, no
 *   separators) for TW/CN/HK/MO/JP/KR or CJK text, 2 European ("street, zip city, state,
 *   country") for continental European and Latin American countries, 1 Western ("street, city,
 *   state zip, country") otherwise. Without a country code it looks at the text, then at the
 *   recognition language, then at the system language id. When the country part is an empty
 *   buffer and the country code is known, the country name is written into it.
 * - FullAddress(street, city, state, zip, country, formatId, out) joins the parts in that
 *   format (East Asian text in Latin letters is joined the Western way; an unknown id is chosen
 *   from the text). Returns the length, or -1 when out is missing or too small.
 * - GoogleMapAddress(p1..p5, out) joins the non-empty parts with ", " in the order given, for a
 *   map query. Returns the length, or -1 when out is missing or too small.
 * Empty or null parts are skipped; a part ends at its first NUL.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FORMAT_WESTERN    1
#define FORMAT_EUROPEAN   2
#define FORMAT_EAST_ASIAN 3

#define PART_COUNT 5
#define STREET  0
#define CITY    1
#define STATE   2
#define ZIP     3
#define COUNTRY 4

struct part {
	jchar *s;
	int n;
};

struct country_name {
	const char *code;
	int format;
	const char *name;	/* English */
	const jchar native[6];	/* used when the address is written in CJK */
};

static const struct country_name COUNTRIES[] = {
	{ "TW", FORMAT_EAST_ASIAN, "Taiwan", { 0x53F0, 0x7063, 0 } },
	{ "CN", FORMAT_EAST_ASIAN, "China", { 0x4E2D, 0x56FD, 0 } },
	{ "HK", FORMAT_EAST_ASIAN, "Hong Kong", { 0x9999, 0x6E2F, 0 } },
	{ "MO", FORMAT_EAST_ASIAN, "Macau", { 0x6FB3, 0x9580, 0 } },
	{ "JP", FORMAT_EAST_ASIAN, "Japan", { 0x65E5, 0x672C, 0 } },
	{ "KR", FORMAT_EAST_ASIAN, "South Korea", { 0xB300, 0xD55C, 0xBBFC, 0xAD6D, 0 } },
	{ "US", FORMAT_WESTERN, "United States", { 0 } },
	{ "CA", FORMAT_WESTERN, "Canada", { 0 } },
	{ "GB", FORMAT_WESTERN, "United Kingdom", { 0 } },
	{ "UK", FORMAT_WESTERN, "United Kingdom", { 0 } },
	{ "IE", FORMAT_WESTERN, "Ireland", { 0 } },
	{ "AU", FORMAT_WESTERN, "Australia", { 0 } },
	{ "NZ", FORMAT_WESTERN, "New Zealand", { 0 } },
	{ "IN", FORMAT_WESTERN, "India", { 0 } },
	{ "SG", FORMAT_WESTERN, "Singapore", { 0 } },
	{ "MY", FORMAT_WESTERN, "Malaysia", { 0 } },
	{ "ID", FORMAT_WESTERN, "Indonesia", { 0 } },
	{ "PH", FORMAT_WESTERN, "Philippines", { 0 } },
	{ "TH", FORMAT_WESTERN, "Thailand", { 0 } },
	{ "VN", FORMAT_WESTERN, "Vietnam", { 0 } },
	{ "DE", FORMAT_EUROPEAN, "Germany", { 0 } },
	{ "FR", FORMAT_EUROPEAN, "France", { 0 } },
	{ "IT", FORMAT_EUROPEAN, "Italy", { 0 } },
	{ "ES", FORMAT_EUROPEAN, "Spain", { 0 } },
	{ "PT", FORMAT_EUROPEAN, "Portugal", { 0 } },
	{ "NL", FORMAT_EUROPEAN, "Netherlands", { 0 } },
	{ "BE", FORMAT_EUROPEAN, "Belgium", { 0 } },
	{ "AT", FORMAT_EUROPEAN, "Austria", { 0 } },
	{ "CH", FORMAT_EUROPEAN, "Switzerland", { 0 } },
	{ "LI", FORMAT_EUROPEAN, "Liechtenstein", { 0 } },
	{ "LU", FORMAT_EUROPEAN, "Luxembourg", { 0 } },
	{ "NO", FORMAT_EUROPEAN, "Norway", { 0 } },
	{ "SE", FORMAT_EUROPEAN, "Sweden", { 0 } },
	{ "DK", FORMAT_EUROPEAN, "Denmark", { 0 } },
	{ "FI", FORMAT_EUROPEAN, "Finland", { 0 } },
	{ "PL", FORMAT_EUROPEAN, "Poland", { 0 } },
	{ "HU", FORMAT_EUROPEAN, "Hungary", { 0 } },
	{ "CZ", FORMAT_EUROPEAN, "Czech Republic", { 0 } },
	{ "SK", FORMAT_EUROPEAN, "Slovakia", { 0 } },
	{ "SI", FORMAT_EUROPEAN, "Slovenia", { 0 } },
	{ "HR", FORMAT_EUROPEAN, "Croatia", { 0 } },
	{ "RO", FORMAT_EUROPEAN, "Romania", { 0 } },
	{ "BG", FORMAT_EUROPEAN, "Bulgaria", { 0 } },
	{ "GR", FORMAT_EUROPEAN, "Greece", { 0 } },
	{ "CY", FORMAT_EUROPEAN, "Cyprus", { 0 } },
	{ "TR", FORMAT_EUROPEAN, "Turkey", { 0 } },
	{ "RU", FORMAT_EUROPEAN, "Russia", { 0 } },
	{ "BY", FORMAT_EUROPEAN, "Belarus", { 0 } },
	{ "UA", FORMAT_EUROPEAN, "Ukraine", { 0 } },
	{ "KZ", FORMAT_EUROPEAN, "Kazakhstan", { 0 } },
	{ "EE", FORMAT_EUROPEAN, "Estonia", { 0 } },
	{ "LV", FORMAT_EUROPEAN, "Latvia", { 0 } },
	{ "LT", FORMAT_EUROPEAN, "Lithuania", { 0 } },
	{ "BR", FORMAT_EUROPEAN, "Brazil", { 0 } },
	{ "MX", FORMAT_EUROPEAN, "Mexico", { 0 } },
};

static jchar *get_chars(JNIEnv *env, jcharArray array, int *len)
{
	jsize n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	jchar *s;
	int i;

	*len = 0;
	if (n <= 0)
		return NULL;
	s = malloc((size_t)n * sizeof(jchar));
	if (s == NULL)
		return NULL;
	(*env)->GetCharArrayRegion(env, array, 0, n, s);
	for (i = 0; i < n && s[i] != 0; i++)
		;
	*len = i;
	return s;
}

static int is_space(jchar c)
{
	return c <= ' ' || c == 0x3000 || c == 0xA0;
}

/* Reads a part and trims it. */
static void get_part(JNIEnv *env, jcharArray array, struct part *p)
{
	int start = 0;

	p->s = get_chars(env, array, &p->n);
	while (start < p->n && is_space(p->s[start]))
		start++;
	while (p->n > start && is_space(p->s[p->n - 1]))
		p->n--;
	if (start > 0) {
		memmove(p->s, p->s + start, (size_t)(p->n - start) * sizeof(jchar));
		p->n -= start;
	}
}

static void free_parts(struct part *parts)
{
	int i;

	for (i = 0; i < PART_COUNT; i++)
		free(parts[i].s);
}

static int is_cjk(jchar c)
{
	return (c >= 0x3040 && c <= 0x30FF) || (c >= 0x3400 && c <= 0x9FFF) ||
		(c >= 0xAC00 && c <= 0xD7AF) || (c >= 0xF900 && c <= 0xFAFF) ||
		(c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F);
}

static int parts_have_cjk(const struct part *parts)
{
	int i, k;

	for (i = 0; i < PART_COUNT; i++)
		for (k = 0; k < parts[i].n; k++)
			if (is_cjk(parts[i].s[k]))
				return 1;
	return 0;
}

static const struct country_name *find_country(const jchar *code, int n)
{
	size_t i;
	jchar a, b;

	if (code == NULL || n < 2)
		return NULL;
	a = code[0] >= 'a' && code[0] <= 'z' ? (jchar)(code[0] - 32) : code[0];
	b = code[1] >= 'a' && code[1] <= 'z' ? (jchar)(code[1] - 32) : code[1];
	for (i = 0; i < sizeof(COUNTRIES) / sizeof(COUNTRIES[0]); i++)
		if (a == (jchar)COUNTRIES[i].code[0] && b == (jchar)COUNTRIES[i].code[1])
			return &COUNTRIES[i];
	return NULL;
}

/* JNISDK recognition language ids (B5 0, HK 1, GB 2, EN 3, DE 4 ... JP 15, KS 16 ...). */
static int format_of_recog_lang(int lang)
{
	if (lang == 0 || lang == 1 || lang == 2 || lang == 15 || lang == 16)
		return FORMAT_EAST_ASIAN;
	if (lang == 3 || lang == 25 || lang == 26)
		return FORMAT_WESTERN;
	if (lang >= 4 && lang <= 24)
		return FORMAT_EUROPEAN;
	return 0;
}

/* Windows language ids as in JNISDK_ADDR.WCA_*; only the primary language is looked at. */
static int format_of_lcid(int lcid)
{
	switch (lcid & 0x3FF) {
	case 0x04: case 0x11: case 0x12:	/* Chinese, Japanese, Korean */
		return FORMAT_EAST_ASIAN;
	case 0x07: case 0x0C: case 0x10: case 0x0A: case 0x16: case 0x13: case 0x14:
	case 0x1D: case 0x06: case 0x0B: case 0x15: case 0x0E: case 0x05: case 0x1B:
	case 0x24: case 0x1A: case 0x18: case 0x02: case 0x08: case 0x1F: case 0x19:
	case 0x23: case 0x22: case 0x25: case 0x26: case 0x27:
		return FORMAT_EUROPEAN;
	default:
		return FORMAT_WESTERN;
	}
}

/* Output builder bounded by the Java array length. */
struct out {
	jchar *s;
	int n, cap, overflow;
};

static void put(struct out *o, const jchar *s, int n)
{
	int i;

	for (i = 0; i < n; i++) {
		if (o->n >= o->cap) {
			o->overflow = 1;
			return;
		}
		o->s[o->n++] = s[i];
	}
}

static void put_ascii(struct out *o, const char *s)
{
	for (; *s != 0; s++) {
		jchar c = (jchar)*s;

		put(o, &c, 1);
	}
}

/* Adds a part, with sep in front of it unless it is the first thing written. */
static void add(struct out *o, const struct part *p, const char *sep)
{
	if (p->n == 0)
		return;
	if (o->n > 0)
		put_ascii(o, sep);
	put(o, p->s, p->n);
}

static void join(struct out *o, const struct part *parts, int format, int cjk)
{
	if (format == FORMAT_EAST_ASIAN && cjk) {
		add(o, &parts[COUNTRY], "");
		add(o, &parts[ZIP], "");
		add(o, &parts[STATE], "");
		add(o, &parts[CITY], "");
		add(o, &parts[STREET], "");
	} else if (format == FORMAT_EUROPEAN) {
		int before = o->n;

		add(o, &parts[STREET], ", ");
		if (parts[ZIP].n > 0 || parts[CITY].n > 0) {
			if (o->n > before)
				put_ascii(o, ", ");
			put(o, parts[ZIP].s, parts[ZIP].n);
			if (parts[ZIP].n > 0 && parts[CITY].n > 0)
				put_ascii(o, " ");
			put(o, parts[CITY].s, parts[CITY].n);
		}
		add(o, &parts[STATE], ", ");
		add(o, &parts[COUNTRY], ", ");
	} else {
		add(o, &parts[STREET], ", ");
		add(o, &parts[CITY], ", ");
		if (parts[STATE].n > 0 || parts[ZIP].n > 0) {
			if (o->n > 0)
				put_ascii(o, ", ");
			put(o, parts[STATE].s, parts[STATE].n);
			if (parts[STATE].n > 0 && parts[ZIP].n > 0)
				put_ascii(o, " ");
			put(o, parts[ZIP].s, parts[ZIP].n);
		}
		add(o, &parts[COUNTRY], ", ");
	}
}

/* Writes the builder into the Java array (NUL-padded); returns the length or -1. */
static int finish(JNIEnv *env, jcharArray output, struct out *o)
{
	int ret = -1;

	if (output != NULL && !o->overflow) {
		int i;

		for (i = o->n; i < o->cap; i++)
			o->s[i] = 0;
		if (o->cap > 0)
			(*env)->SetCharArrayRegion(env, output, 0, o->cap, o->s);
		ret = o->n;
	}
	free(o->s);
	return ret;
}

static int start_out(JNIEnv *env, jcharArray output, struct out *o)
{
	o->n = 0;
	o->overflow = 0;
	o->cap = output == NULL ? 0 : (*env)->GetArrayLength(env, output);
	o->s = malloc(((size_t)o->cap + 1) * sizeof(jchar));
	return o->s != NULL;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_addrconvert_JNISDK_1ADDR_AddressFormatID(JNIEnv *env,
	jclass cls, jcharArray part1, jcharArray part2, jcharArray part3, jcharArray part4,
	jcharArray part5, jint language, jcharArray countryCode, jint recogLang, jint sysLcid)
{
	struct part parts[PART_COUNT];
	const struct country_name *country;
	jchar *code;
	int codeLen, format = 0, cjk;

	(void)cls; (void)language;
	get_part(env, part1, &parts[STREET]);
	get_part(env, part2, &parts[CITY]);
	get_part(env, part3, &parts[STATE]);
	get_part(env, part4, &parts[ZIP]);
	get_part(env, part5, &parts[COUNTRY]);
	code = get_chars(env, countryCode, &codeLen);
	country = find_country(code, codeLen);
	free(code);
	cjk = parts_have_cjk(parts);

	if (country != NULL)
		format = country->format;
	else if (cjk)
		format = FORMAT_EAST_ASIAN;
	if (format == 0 && recogLang >= 0)
		format = format_of_recog_lang(recogLang);
	if (format == 0)
		format = format_of_lcid(sysLcid);

	/* fill in an empty country buffer from the country code */
	if (country != NULL && part5 != NULL && parts[COUNTRY].n == 0) {
		jsize cap = (*env)->GetArrayLength(env, part5);
		jchar name[64];
		int n = 0;

		if (cjk && country->native[0] != 0) {
			for (n = 0; country->native[n] != 0; n++)
				name[n] = country->native[n];
		} else {
			for (n = 0; country->name[n] != 0 && n < 63; n++)
				name[n] = (jchar)country->name[n];
		}
		if (n < cap)
			(*env)->SetCharArrayRegion(env, part5, 0, n, name);
	}
	free_parts(parts);
	return format;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_addrconvert_JNISDK_1ADDR_FullAddress(JNIEnv *env,
	jclass cls, jcharArray part1, jcharArray part2, jcharArray part3, jcharArray part4,
	jcharArray part5, jint format, jcharArray output)
{
	struct part parts[PART_COUNT];
	struct out o;
	int cjk;

	(void)cls;
	get_part(env, part1, &parts[STREET]);
	get_part(env, part2, &parts[CITY]);
	get_part(env, part3, &parts[STATE]);
	get_part(env, part4, &parts[ZIP]);
	get_part(env, part5, &parts[COUNTRY]);
	cjk = parts_have_cjk(parts);
	if (format != FORMAT_WESTERN && format != FORMAT_EUROPEAN && format != FORMAT_EAST_ASIAN)
		format = cjk ? FORMAT_EAST_ASIAN : FORMAT_WESTERN;
	if (!start_out(env, output, &o)) {
		free_parts(parts);
		return -1;
	}
	join(&o, parts, format, cjk);
	free_parts(parts);
	return finish(env, output, &o);
}

JNIEXPORT jint JNICALL Java_com_zenvetia_addrconvert_JNISDK_1ADDR_GoogleMapAddress(JNIEnv *env,
	jclass cls, jcharArray part1, jcharArray part2, jcharArray part3, jcharArray part4,
	jcharArray part5, jcharArray output)
{
	struct part parts[PART_COUNT];
	struct out o;
	int i;

	(void)cls;
	get_part(env, part1, &parts[0]);
	get_part(env, part2, &parts[1]);
	get_part(env, part3, &parts[2]);
	get_part(env, part4, &parts[3]);
	get_part(env, part5, &parts[4]);
	if (!start_out(env, output, &o)) {
		free_parts(parts);
		return -1;
	}
	for (i = 0; i < PART_COUNT; i++)
		add(&o, &parts[i], ", ");
	free_parts(parts);
	return finish(env, output, &o);
}
