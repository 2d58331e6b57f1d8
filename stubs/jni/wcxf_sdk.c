/*
 * Stand-in for the native library "wcxf_sdk" behind com.zenvetia.bcr.wcxf.JNISDK_WCXF: a real
 * card exchange file that this library writes and reads back (it is not the original .wcxf
 * format).
 *
 * File layout (integers little endian):
 *   "WCXFSTUB" u32 version(1)
 *   u32 length, header block   (WCXFModel.mWCXFHeaderInfo)
 *   u32 length, record block   one per WriteOneRecord (WCXFModel.mWCCardRecord, then the
 *                              front, back and ID photo images as u32 length + JPEG bytes)
 * A block holds the fields of the model classes in the order of the tables below: int as u32,
 * String as u32 count + UTF-16 units (null is written as ""), WCXFDate as six ints (null as
 * zeros), a nested object as u8 present + its fields, a list as u32 count + elements.
 *
 * Writing: OpenWCXFFile(name, 1) returns 0, WriteRootInfo and WriteOneRecord return 1, and
 * CloseWCXFFile puts the number of records actually written into the header card count.
 * Images are read from mImageFilePath + mUniqueID + ext + ".jpg" (ext from the WCXFModel
 * constructor, e.g. "Front") when the record's image size is above 0.
 * Reading: OpenWCXFFile(name, 0) returns 0, GetRootInfo and ParseOneCardData return 0 and fill
 * the model (an empty stored ID keeps the ID the caller set); embedded images are written back
 * to the same path pattern and the image sizes are set from them.
 * Errors are negative: -1 bad argument / no file open / end of file, -2 not a file of this
 * format, -3 read or write error, -4 Java error.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define ERR_ARG  -1
#define ERR_FMT  -2
#define ERR_IO   -3
#define ERR_JAVA -4

#define MAGIC "WCXFSTUB"
#define VERSION 1
#define MAX_BLOCK (512u * 1024u * 1024u)

#define MODE_READ  0
#define MODE_WRITE 1

#define PKG "com/zenvetia/bcr/wcxf/WCXFModel$"

enum kind { K_END, K_INT, K_STR, K_DATE, K_OBJ, K_STRLIST, K_OBJLIST, K_DATELIST };

struct schema;

struct field {
	const char *name;
	enum kind kind;
	const struct schema *sub;
};

struct schema {
	const char *cls;
	const struct field *fields;
};

/* ---- the model, field by field ---- */

static const struct field DATE_FIELDS[] = {
	{ "mYear", K_INT, NULL }, { "mMonth", K_INT, NULL }, { "mDay", K_INT, NULL },
	{ "mHour", K_INT, NULL }, { "mMinute", K_INT, NULL }, { "mSecond", K_INT, NULL },
	{ NULL, K_END, NULL }
};
static const struct schema DATE = { PKG "WCXFDate", DATE_FIELDS };

static const struct field HEADER_FIELDS[] = {
	{ "mCardCount", K_INT, NULL },	/* must stay first: CloseWCXFFile rewrites it */
	{ "mFormatVersion", K_INT, NULL },
	{ "mGenerator", K_STR, NULL },
	{ "mFileID", K_STR, NULL },
	{ "mFileCreateTime", K_DATE, &DATE },
	{ NULL, K_END, NULL }
};
static const struct schema HEADER = { PKG "WCXFHeaderInfo", HEADER_FIELDS };

static const struct field V2GROUP_FIELDS[] = {
	{ "mDefaults", K_STRLIST, NULL }, { "mDefines", K_STRLIST, NULL }, { NULL, K_END, NULL }
};
static const struct schema V2GROUP = { PKG "WCCardV2Group", V2GROUP_FIELDS };

static const struct field USERDEFINE_FIELDS[] = {
	{ "mLabel", K_STR, NULL }, { "mContent", K_STR, NULL }, { NULL, K_END, NULL }
};
static const struct schema USERDEFINE = { PKG "WCCardUserDefine", USERDEFINE_FIELDS };

static const struct field TAG_FIELDS[] = {
	{ "mName", K_STR, NULL }, { "mData", K_STR, NULL }, { NULL, K_END, NULL }
};
static const struct schema TAG = { PKG "WCCardTag", TAG_FIELDS };

static const struct field NAME_FIELDS[] = {
	{ "mFull", K_STR, NULL }, { "mFirst", K_STR, NULL }, { "mMiddle", K_STR, NULL },
	{ "mLast", K_STR, NULL }, { "mPhoneticFull", K_STR, NULL },
	{ "mPhoneticFirst", K_STR, NULL }, { "mPhoneticMiddle", K_STR, NULL },
	{ "mPhoneticLast", K_STR, NULL }, { "mPrefix", K_STR, NULL }, { "mSuffix", K_STR, NULL },
	{ NULL, K_END, NULL }
};
static const struct schema NAME = { PKG "WCCardName", NAME_FIELDS };

static const struct field COMPANY_FIELDS[] = {
	{ "mName", K_STR, NULL }, { "mPhonetic", K_STR, NULL }, { NULL, K_END, NULL }
};
static const struct schema COMPANY = { PKG "WCCardCompany", COMPANY_FIELDS };

static const struct field PHONE_FIELDS[] = {
	{ "mWorkArray", K_STRLIST, NULL }, { "mHomeArray", K_STRLIST, NULL },
	{ "mOtherArray", K_STRLIST, NULL }, { "mMobileArray", K_STRLIST, NULL },
	{ "mMainArray", K_STRLIST, NULL }, { "mPrimaryArray", K_STRLIST, NULL },
	{ "mGoogleVoiceArray", K_STRLIST, NULL }, { "mIPhoneArray", K_STRLIST, NULL },
	{ "mPagerArray", K_STRLIST, NULL }, { "mWorkFaxArray", K_STRLIST, NULL },
	{ "mHomeFaxArray", K_STRLIST, NULL }, { "mOtherFaxArray", K_STRLIST, NULL },
	{ NULL, K_END, NULL }
};
static const struct schema PHONE = { PKG "WCCardPhone", PHONE_FIELDS };

static const struct field EMAIL_FIELDS[] = {
	{ "mWorkArray", K_STRLIST, NULL }, { "mHomeArray", K_STRLIST, NULL },
	{ "mOtherArray", K_STRLIST, NULL }, { NULL, K_END, NULL }
};
static const struct schema EMAIL = { PKG "WCCardEmail", EMAIL_FIELDS };

static const struct field URL_FIELDS[] = {
	{ "mWorkArray", K_STRLIST, NULL }, { "mHomeArray", K_STRLIST, NULL },
	{ "mOtherArray", K_STRLIST, NULL }, { "mHomePageArray", K_STRLIST, NULL },
	{ "mFacebookArray", K_STRLIST, NULL }, { "mTwitterArray", K_STRLIST, NULL },
	{ "mPlurkArray", K_STRLIST, NULL }, { "mLinkedInArray", K_STRLIST, NULL },
	{ "mProfileArray", K_STRLIST, NULL }, { "mBlogArray", K_STRLIST, NULL },
	{ NULL, K_END, NULL }
};
static const struct schema URL = { PKG "WCCardURL", URL_FIELDS };

static const struct field IMDETAIL_FIELDS[] = {
	{ "mAIMArray", K_STRLIST, NULL }, { "mYahooMessengerArray", K_STRLIST, NULL },
	{ "mMSNArray", K_STRLIST, NULL }, { "mICQArray", K_STRLIST, NULL },
	{ "mJabberArray", K_STRLIST, NULL }, { "mQQArray", K_STRLIST, NULL },
	{ "mGoogleTalkArray", K_STRLIST, NULL }, { NULL, K_END, NULL }
};
static const struct schema IMDETAIL = { PKG "WCCardIMDetail", IMDETAIL_FIELDS };

static const struct field IM_FIELDS[] = {
	{ "mWork", K_OBJ, &IMDETAIL }, { "mHome", K_OBJ, &IMDETAIL }, { "mOther", K_OBJ, &IMDETAIL },
	{ NULL, K_END, NULL }
};
static const struct schema IM = { PKG "WCCardIM", IM_FIELDS };

static const struct field CARDDATE_FIELDS[] = {
	{ "mAnniversaryArray", K_DATELIST, &DATE }, { "mOtherArray", K_DATELIST, &DATE },
	{ NULL, K_END, NULL }
};
static const struct schema CARDDATE = { PKG "WCCardDate", CARDDATE_FIELDS };

static const struct field ADDRDETAIL_FIELDS[] = {
	{ "mStreet", K_STR, NULL }, { "mCity", K_STR, NULL }, { "mState", K_STR, NULL },
	{ "mZIP", K_STR, NULL }, { "mCountry", K_STR, NULL }, { "mCountryCode", K_STR, NULL },
	{ "mGPS", K_STR, NULL }, { "mFormat", K_INT, NULL }, { NULL, K_END, NULL }
};
static const struct schema ADDRDETAIL = { PKG "WCCardAddressDetail", ADDRDETAIL_FIELDS };

static const struct field ADDRESS_FIELDS[] = {
	{ "mWorkArray", K_OBJLIST, &ADDRDETAIL }, { "mHomeArray", K_OBJLIST, &ADDRDETAIL },
	{ "mOtherArray", K_OBJLIST, &ADDRDETAIL }, { NULL, K_END, NULL }
};
static const struct schema ADDRESS = { PKG "WCCardAddress", ADDRESS_FIELDS };

static const struct field RECORD_FIELDS[] = {
	{ "mImageFlag", K_INT, NULL }, { "mFrontImageSize", K_INT, NULL },
	{ "mBackImageSize", K_INT, NULL }, { "mIDPhotoImageSize", K_INT, NULL },
	{ "mFrontRecogLang", K_INT, NULL }, { "mBackRecogLang", K_INT, NULL },
	{ "mUniqueID", K_STR, NULL }, { "mBloodType", K_STR, NULL }, { "mSex", K_STR, NULL },
	{ "mHoroscope", K_STR, NULL }, { "mEducation", K_STR, NULL }, { "mNote", K_STR, NULL },
	{ "mBirthday", K_DATE, &DATE }, { "mCreateTime", K_DATE, &DATE },
	{ "mModifiedTime", K_DATE, &DATE }, { "mRecognizedTime", K_DATE, &DATE },
	{ "mUnifiedBusinessNumberArray", K_STRLIST, NULL }, { "mChildrenArray", K_STRLIST, NULL },
	{ "mSpouseArray", K_STRLIST, NULL }, { "mOtherArray", K_STRLIST, NULL },
	{ "mGroupArray", K_STRLIST, NULL }, { "mNickNameArray", K_STRLIST, NULL },
	{ "mPositionArray", K_STRLIST, NULL }, { "mDepartmentArray", K_STRLIST, NULL },
	{ "mSkypeArray", K_STRLIST, NULL },
	{ "mV2GroupArray", K_OBJLIST, &V2GROUP }, { "mUserDefineArray", K_OBJLIST, &USERDEFINE },
	{ "mTagArray", K_OBJLIST, &TAG }, { "mPPAccountArray", K_STRLIST, NULL },
	{ "mNameArray", K_OBJLIST, &NAME }, { "mCompanyArray", K_OBJLIST, &COMPANY },
	{ "mPhone", K_OBJ, &PHONE }, { "mEmail", K_OBJ, &EMAIL }, { "mURL", K_OBJ, &URL },
	{ "mIM", K_OBJ, &IM }, { "mDate", K_OBJ, &CARDDATE }, { "mAddress", K_OBJ, &ADDRESS },
	{ NULL, K_END, NULL }
};
static const struct schema RECORD = { PKG "WCCardRecord", RECORD_FIELDS };

/* The three images of a record: size field and the WCXFModel field holding the name suffix. */
static const char *const IMAGE_SIZE_FIELDS[3] = {
	"mFrontImageSize", "mBackImageSize", "mIDPhotoImageSize"
};
static const char *const IMAGE_EXT_FIELDS[3] = { "mFrontExt", "mRearExt", "mIDPhotoExt" };

/* ---- open file ---- */

static FILE *g_fp = NULL;
static int g_mode = -1;
static long g_count_pos = -1;
static int g_records = 0;

/* ---- byte buffers ---- */

struct buf {
	unsigned char *p;
	size_t n, cap;
	int err;
};

static void put_bytes(struct buf *b, const void *data, size_t n)
{
	if (b->err)
		return;
	if (b->n + n > b->cap) {
		size_t cap = b->cap ? b->cap : 4096;
		unsigned char *p;

		while (cap < b->n + n)
			cap *= 2;
		p = realloc(b->p, cap);
		if (p == NULL) {
			b->err = 1;
			return;
		}
		b->p = p;
		b->cap = cap;
	}
	memcpy(b->p + b->n, data, n);
	b->n += n;
}

static void put_u32(struct buf *b, uint32_t v)
{
	unsigned char c[4] = { (unsigned char)v, (unsigned char)(v >> 8),
		(unsigned char)(v >> 16), (unsigned char)(v >> 24) };

	put_bytes(b, c, 4);
}

static void put_u8(struct buf *b, int v)
{
	unsigned char c = (unsigned char)v;

	put_bytes(b, &c, 1);
}

struct rd {
	const unsigned char *p;
	size_t n, pos;
	int err;
};

static const unsigned char *get_bytes(struct rd *r, size_t n)
{
	const unsigned char *p;

	if (r->err || n > r->n - r->pos) {
		r->err = 1;
		return NULL;
	}
	p = r->p + r->pos;
	r->pos += n;
	return p;
}

static uint32_t get_u32(struct rd *r)
{
	const unsigned char *c = get_bytes(r, 4);

	if (c == NULL)
		return 0;
	return (uint32_t)c[0] | ((uint32_t)c[1] << 8) | ((uint32_t)c[2] << 16) |
		((uint32_t)c[3] << 24);
}

static int get_u8(struct rd *r)
{
	const unsigned char *c = get_bytes(r, 1);

	return c == NULL ? 0 : c[0];
}

static uint32_t read_u32_file(FILE *fp, int *ok)
{
	unsigned char c[4];

	*ok = fread(c, 1, 4, fp) == 4;
	return (uint32_t)c[0] | ((uint32_t)c[1] << 8) | ((uint32_t)c[2] << 16) |
		((uint32_t)c[3] << 24);
}

/* ---- Java helpers ---- */

static jfieldID field_id(JNIEnv *env, jobject obj, const struct field *f)
{
	char sig[160];
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid;

	switch (f->kind) {
	case K_INT:
		strcpy(sig, "I");
		break;
	case K_STR:
		strcpy(sig, "Ljava/lang/String;");
		break;
	case K_DATE:
	case K_OBJ:
		snprintf(sig, sizeof(sig), "L%s;", f->sub->cls);
		break;
	default:
		strcpy(sig, "Ljava/util/ArrayList;");
		break;
	}
	fid = (*env)->GetFieldID(env, cls, f->name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return fid;
}

static jobject new_object(JNIEnv *env, const struct schema *sc)
{
	jclass cls = (*env)->FindClass(env, sc->cls);
	jmethodID ctor;
	jobject obj = NULL;

	if (cls == NULL)
		return NULL;
	ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	if (ctor != NULL)
		obj = (*env)->NewObject(env, cls, ctor);
	(*env)->DeleteLocalRef(env, cls);
	return obj;
}

struct list_methods {
	jmethodID size, get, add, clear;
	jclass cls;
};

static int list_methods(JNIEnv *env, struct list_methods *m)
{
	m->cls = (*env)->FindClass(env, "java/util/ArrayList");
	if (m->cls == NULL)
		return 0;
	m->size = (*env)->GetMethodID(env, m->cls, "size", "()I");
	m->get = (*env)->GetMethodID(env, m->cls, "get", "(I)Ljava/lang/Object;");
	m->add = (*env)->GetMethodID(env, m->cls, "add", "(Ljava/lang/Object;)Z");
	m->clear = (*env)->GetMethodID(env, m->cls, "clear", "()V");
	return m->size != NULL && m->get != NULL && m->add != NULL && m->clear != NULL;
}

/* ---- writing objects ---- */

static void put_string(JNIEnv *env, struct buf *b, jstring s)
{
	jsize len, i;
	const jchar *chars;

	if (s == NULL) {
		put_u32(b, 0);
		return;
	}
	len = (*env)->GetStringLength(env, s);
	chars = (*env)->GetStringChars(env, s, NULL);
	if (chars == NULL) {
		b->err = 1;
		return;
	}
	put_u32(b, (uint32_t)len);
	for (i = 0; i < len; i++) {
		unsigned char c[2] = { (unsigned char)chars[i], (unsigned char)(chars[i] >> 8) };

		put_bytes(b, c, 2);
	}
	(*env)->ReleaseStringChars(env, s, chars);
}

static int write_object(JNIEnv *env, struct buf *b, jobject obj, const struct schema *sc);

static void put_date(JNIEnv *env, struct buf *b, jobject date)
{
	int i;

	if (date == NULL) {
		for (i = 0; DATE_FIELDS[i].name != NULL; i++)
			put_u32(b, 0);
	} else if (!write_object(env, b, date, &DATE)) {
		b->err = 1;
	}
}

static int write_list(JNIEnv *env, struct buf *b, jobject list, const struct field *f)
{
	struct list_methods m;
	jint n, i;

	if (list == NULL) {
		put_u32(b, 0);
		return 1;
	}
	if (!list_methods(env, &m))
		return 0;
	n = (*env)->CallIntMethod(env, list, m.size);
	put_u32(b, (uint32_t)n);
	for (i = 0; i < n && !b->err; i++) {
		jobject e;

		if ((*env)->PushLocalFrame(env, 16) != 0)
			return 0;
		e = (*env)->CallObjectMethod(env, list, m.get, i);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->PopLocalFrame(env, NULL);
			return 0;
		}
		if (f->kind == K_STRLIST) {
			put_string(env, b, (jstring)e);
		} else if (f->kind == K_DATELIST) {
			put_date(env, b, e);
		} else {
			put_u8(b, e != NULL);
			if (e != NULL && !write_object(env, b, e, f->sub))
				b->err = 1;
		}
		(*env)->PopLocalFrame(env, NULL);
	}
	(*env)->DeleteLocalRef(env, m.cls);
	return !b->err;
}

static int write_object(JNIEnv *env, struct buf *b, jobject obj, const struct schema *sc)
{
	const struct field *f;
	int ok = 1;

	if ((*env)->PushLocalFrame(env, 32) != 0)
		return 0;
	for (f = sc->fields; ok && f->name != NULL; f++) {
		jfieldID fid = field_id(env, obj, f);
		jobject o;

		if (fid == NULL) {
			ok = 0;
			break;
		}
		switch (f->kind) {
		case K_INT:
			put_u32(b, (uint32_t)(*env)->GetIntField(env, obj, fid));
			break;
		case K_STR:
			o = (*env)->GetObjectField(env, obj, fid);
			put_string(env, b, (jstring)o);
			(*env)->DeleteLocalRef(env, o);
			break;
		case K_DATE:
			o = (*env)->GetObjectField(env, obj, fid);
			put_date(env, b, o);
			(*env)->DeleteLocalRef(env, o);
			break;
		case K_OBJ:
			o = (*env)->GetObjectField(env, obj, fid);
			put_u8(b, o != NULL);
			if (o != NULL)
				ok = write_object(env, b, o, f->sub);
			(*env)->DeleteLocalRef(env, o);
			break;
		default:
			o = (*env)->GetObjectField(env, obj, fid);
			ok = write_list(env, b, o, f);
			(*env)->DeleteLocalRef(env, o);
			break;
		}
		if (b->err || (*env)->ExceptionCheck(env))
			ok = 0;
	}
	(*env)->PopLocalFrame(env, NULL);
	return ok;
}

/* ---- reading objects ---- */

static jstring get_string(JNIEnv *env, struct rd *r)
{
	uint32_t len = get_u32(r), i;
	const unsigned char *p;
	jchar *chars;
	jstring s;

	if (r->err || len > (r->n - r->pos) / 2) {
		r->err = 1;
		return NULL;
	}
	p = get_bytes(r, (size_t)len * 2);
	chars = malloc(((size_t)len + 1) * sizeof(jchar));
	if (p == NULL || chars == NULL) {
		free(chars);
		r->err = 1;
		return NULL;
	}
	for (i = 0; i < len; i++)
		chars[i] = (jchar)(p[2 * i] | (p[2 * i + 1] << 8));
	s = (*env)->NewString(env, chars, (jsize)len);
	free(chars);
	if (s == NULL)
		r->err = 1;
	return s;
}

static int read_object(JNIEnv *env, struct rd *r, jobject obj, const struct schema *sc);

/* Returns the object in field fid, creating and storing one when it is null. */
static jobject field_object(JNIEnv *env, jobject obj, jfieldID fid, const struct schema *sc)
{
	jobject o = (*env)->GetObjectField(env, obj, fid);

	if (o == NULL) {
		if (sc != NULL)
			o = new_object(env, sc);
		else {
			jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
			jmethodID ctor = cls == NULL ? NULL :
				(*env)->GetMethodID(env, cls, "<init>", "()V");

			if (ctor != NULL)
				o = (*env)->NewObject(env, cls, ctor);
		}
		if (o != NULL)
			(*env)->SetObjectField(env, obj, fid, o);
	}
	return o;
}

static int read_list(JNIEnv *env, struct rd *r, jobject list, const struct field *f)
{
	struct list_methods m;
	uint32_t n, i;

	if (!list_methods(env, &m))
		return 0;
	(*env)->CallVoidMethod(env, list, m.clear);
	n = get_u32(r);
	for (i = 0; i < n && !r->err; i++) {
		jobject e = NULL;

		if ((*env)->PushLocalFrame(env, 16) != 0)
			return 0;
		if (f->kind == K_STRLIST) {
			e = get_string(env, r);
		} else if (f->kind == K_DATELIST) {
			e = new_object(env, &DATE);
			if (e == NULL || !read_object(env, r, e, &DATE))
				r->err = 1;
		} else if (get_u8(r)) {
			e = new_object(env, f->sub);
			if (e == NULL || !read_object(env, r, e, f->sub))
				r->err = 1;
		}
		if (!r->err)
			(*env)->CallBooleanMethod(env, list, m.add, e);
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			r->err = 1;
	}
	(*env)->DeleteLocalRef(env, m.cls);
	return !r->err;
}

static int read_object(JNIEnv *env, struct rd *r, jobject obj, const struct schema *sc)
{
	const struct field *f;
	int ok = 1;

	if ((*env)->PushLocalFrame(env, 32) != 0)
		return 0;
	for (f = sc->fields; ok && f->name != NULL; f++) {
		jfieldID fid = field_id(env, obj, f);
		jobject o;

		if (fid == NULL) {
			ok = 0;
			break;
		}
		switch (f->kind) {
		case K_INT:
			(*env)->SetIntField(env, obj, fid, (jint)get_u32(r));
			break;
		case K_STR:
			o = get_string(env, r);
			/* an empty stored ID keeps the one the caller set before parsing */
			if (o != NULL && !(sc == &RECORD && strcmp(f->name, "mUniqueID") == 0 &&
				(*env)->GetStringLength(env, (jstring)o) == 0))
				(*env)->SetObjectField(env, obj, fid, o);
			(*env)->DeleteLocalRef(env, o);
			break;
		case K_DATE:
			o = field_object(env, obj, fid, &DATE);
			ok = o != NULL && read_object(env, r, o, &DATE);
			(*env)->DeleteLocalRef(env, o);
			break;
		case K_OBJ:
			if (get_u8(r)) {
				o = field_object(env, obj, fid, f->sub);
				ok = o != NULL && read_object(env, r, o, f->sub);
				(*env)->DeleteLocalRef(env, o);
			}
			break;
		default:
			o = field_object(env, obj, fid, NULL);
			ok = o != NULL && read_list(env, r, o, f);
			(*env)->DeleteLocalRef(env, o);
			break;
		}
		if (r->err || (*env)->ExceptionCheck(env))
			ok = 0;
	}
	(*env)->PopLocalFrame(env, NULL);
	return ok;
}

/* ---- images ---- */

/* Reads a String field of obj as a malloc'd UTF-8 string ("" when null). */
static char *string_field(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	jstring s;
	const char *utf;
	char *copy;

	(*env)->DeleteLocalRef(env, cls);
	if (fid == NULL)
		return NULL;
	s = (jstring)(*env)->GetObjectField(env, obj, fid);
	if (s == NULL)
		return strdup("");
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	copy = utf == NULL ? NULL : strdup(utf);
	if (utf != NULL)
		(*env)->ReleaseStringUTFChars(env, s, utf);
	(*env)->DeleteLocalRef(env, s);
	return copy;
}

static jobject model_part(JNIEnv *env, jobject model, const char *name, const struct schema *sc)
{
	char sig[160];
	jclass cls = (*env)->GetObjectClass(env, model);
	jfieldID fid;

	snprintf(sig, sizeof(sig), "L%s;", sc->cls);
	fid = (*env)->GetFieldID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (fid == NULL)
		return NULL;
	return field_object(env, model, fid, sc);
}

/* Image path: mImageFilePath + mUniqueID + ext + ".jpg"; NULL when a part is missing. */
static char *image_path(JNIEnv *env, jobject model, jobject record, int which)
{
	char *dir = string_field(env, model, "mImageFilePath");
	char *id = string_field(env, record, "mUniqueID");
	char *ext = string_field(env, model, IMAGE_EXT_FIELDS[which]);
	char *path = NULL;

	if (dir != NULL && id != NULL && ext != NULL && dir[0] != 0 && id[0] != 0) {
		size_t len = strlen(dir) + strlen(id) + strlen(ext) + 5;

		path = malloc(len);
		if (path != NULL)
			snprintf(path, len, "%s%s%s.jpg", dir, id, ext);
	}
	free(dir);
	free(id);
	free(ext);
	return path;
}

static jfieldID int_field(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "I");

	(*env)->DeleteLocalRef(env, cls);
	return fid;
}

static void put_images(JNIEnv *env, struct buf *b, jobject model, jobject record)
{
	int i;

	for (i = 0; i < 3; i++) {
		jfieldID fid = int_field(env, record, IMAGE_SIZE_FIELDS[i]);
		char *path = NULL;
		FILE *fp = NULL;
		long len = 0;

		if (fid != NULL && (*env)->GetIntField(env, record, fid) > 0)
			path = image_path(env, model, record, i);
		if (path != NULL)
			fp = fopen(path, "rb");
		if (fp != NULL && fseek(fp, 0, SEEK_END) == 0 && (len = ftell(fp)) > 0 &&
			(unsigned long)len < MAX_BLOCK / 2 && fseek(fp, 0, SEEK_SET) == 0) {
			unsigned char *data = malloc((size_t)len);

			if (data != NULL && fread(data, 1, (size_t)len, fp) == (size_t)len) {
				put_u32(b, (uint32_t)len);
				put_bytes(b, data, (size_t)len);
			} else {
				put_u32(b, 0);
			}
			free(data);
		} else {
			put_u32(b, 0);
		}
		if (fp != NULL)
			fclose(fp);
		free(path);
	}
}

static void get_images(JNIEnv *env, struct rd *r, jobject model, jobject record)
{
	int i;

	for (i = 0; i < 3 && !r->err; i++) {
		uint32_t len = get_u32(r);
		const unsigned char *data = get_bytes(r, len);
		jfieldID fid = int_field(env, record, IMAGE_SIZE_FIELDS[i]);
		int written = 0;

		if (data != NULL && len > 0) {
			char *path = image_path(env, model, record, i);
			FILE *fp = path == NULL ? NULL : fopen(path, "wb");

			if (fp != NULL) {
				written = fwrite(data, 1, len, fp) == len;
				if (fclose(fp) != 0)
					written = 0;
			}
			free(path);
		}
		if (fid != NULL)
			(*env)->SetIntField(env, record, fid, written ? (jint)len : 0);
	}
}

/* ---- file blocks ---- */

static int write_block(const struct buf *b)
{
	unsigned char c[4] = { (unsigned char)b->n, (unsigned char)(b->n >> 8),
		(unsigned char)(b->n >> 16), (unsigned char)(b->n >> 24) };

	if (fwrite(c, 1, 4, g_fp) != 4 || fwrite(b->p, 1, b->n, g_fp) != b->n)
		return ERR_IO;
	return 0;
}

/* Reads the next block into r (r->p is malloc'd). Returns 0, or ERR_ARG at end of file. */
static int read_block(struct rd *r)
{
	int ok;
	uint32_t len = read_u32_file(g_fp, &ok);
	unsigned char *p;

	memset(r, 0, sizeof(*r));
	if (!ok)
		return ERR_ARG;
	if (len > MAX_BLOCK)
		return ERR_FMT;
	p = malloc(len ? len : 1);
	if (p == NULL)
		return ERR_IO;
	if (fread(p, 1, len, g_fp) != len) {
		free(p);
		return ERR_IO;
	}
	r->p = p;
	r->n = len;
	return 0;
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_wcxf_JNISDK_1WCXF_CloseWCXFFile(JNIEnv *env,
	jclass cls, jint handle)
{
	int ret = 0;

	(void)env; (void)cls; (void)handle;
	if (g_fp == NULL)
		return 0;
	if (g_mode == MODE_WRITE && g_count_pos >= 0) {
		unsigned char c[4] = { (unsigned char)g_records, (unsigned char)(g_records >> 8),
			(unsigned char)(g_records >> 16), (unsigned char)(g_records >> 24) };

		if (fseek(g_fp, g_count_pos, SEEK_SET) != 0 || fwrite(c, 1, 4, g_fp) != 4)
			ret = ERR_IO;
	}
	if (fclose(g_fp) != 0)
		ret = ERR_IO;
	g_fp = NULL;
	g_mode = -1;
	g_count_pos = -1;
	g_records = 0;
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_wcxf_JNISDK_1WCXF_OpenWCXFFile(JNIEnv *env,
	jclass cls, jbyteArray fileName, jint mode)
{
	jsize len;
	char *path;
	unsigned char head[12];

	if (g_fp != NULL)
		Java_com_zenvetia_bcr_wcxf_JNISDK_1WCXF_CloseWCXFFile(env, cls, g_mode);
	if (fileName == NULL || (mode != MODE_READ && mode != MODE_WRITE))
		return ERR_ARG;
	len = (*env)->GetArrayLength(env, fileName);
	if (len <= 0)
		return ERR_ARG;
	path = malloc((size_t)len + 1);
	if (path == NULL)
		return ERR_IO;
	(*env)->GetByteArrayRegion(env, fileName, 0, len, (jbyte *)path);
	path[len] = 0;
	g_fp = fopen(path, mode == MODE_READ ? "rb" : "w+b");
	free(path);
	if (g_fp == NULL)
		return ERR_IO;
	g_mode = mode;
	g_count_pos = -1;
	g_records = 0;
	if (mode == MODE_READ) {
		if (fread(head, 1, 12, g_fp) != 12 || memcmp(head, MAGIC, 8) != 0 ||
			head[8] != VERSION || head[9] != 0 || head[10] != 0 || head[11] != 0) {
			fclose(g_fp);
			g_fp = NULL;
			g_mode = -1;
			return ERR_FMT;
		}
	} else {
		memcpy(head, MAGIC, 8);
		head[8] = VERSION;
		head[9] = head[10] = head[11] = 0;
		if (fwrite(head, 1, 12, g_fp) != 12) {
			fclose(g_fp);
			g_fp = NULL;
			g_mode = -1;
			return ERR_IO;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_wcxf_JNISDK_1WCXF_WriteRootInfo(JNIEnv *env,
	jclass cls, jobject model)
{
	struct buf b = { NULL, 0, 0, 0 };
	jobject header;
	long pos;
	int ret = ERR_JAVA;

	(void)cls;
	if (g_fp == NULL || g_mode != MODE_WRITE || model == NULL)
		return ERR_ARG;
	header = model_part(env, model, "mWCXFHeaderInfo", &HEADER);
	if (header != NULL && write_object(env, &b, header, &HEADER) && !b.err) {
		pos = ftell(g_fp);
		ret = write_block(&b);
		if (ret == 0) {
			g_count_pos = pos + 4;
			ret = 1;
		}
	}
	free(b.p);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_wcxf_JNISDK_1WCXF_WriteOneRecord(JNIEnv *env,
	jclass cls, jobject model)
{
	struct buf b = { NULL, 0, 0, 0 };
	jobject record;
	int ret = ERR_JAVA;

	(void)cls;
	if (g_fp == NULL || g_mode != MODE_WRITE || model == NULL)
		return ERR_ARG;
	record = model_part(env, model, "mWCCardRecord", &RECORD);
	if (record != NULL && write_object(env, &b, record, &RECORD)) {
		put_images(env, &b, model, record);
		if (!b.err && !(*env)->ExceptionCheck(env)) {
			ret = write_block(&b);
			if (ret == 0) {
				g_records++;
				ret = 1;
			}
		}
	}
	free(b.p);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_wcxf_JNISDK_1WCXF_GetRootInfo(JNIEnv *env,
	jclass cls, jobject model)
{
	struct rd r;
	jobject header;
	int ret;

	(void)cls;
	if (g_fp == NULL || g_mode != MODE_READ || model == NULL)
		return ERR_ARG;
	ret = read_block(&r);
	if (ret != 0)
		return ret == ERR_ARG ? ERR_FMT : ret;
	header = model_part(env, model, "mWCXFHeaderInfo", &HEADER);
	ret = header != NULL && read_object(env, &r, header, &HEADER) ? 0 : ERR_FMT;
	free((void *)r.p);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_wcxf_JNISDK_1WCXF_ParseOneCardData(JNIEnv *env,
	jclass cls, jobject model)
{
	struct rd r;
	jobject record;
	int ret;

	(void)cls;
	if (g_fp == NULL || g_mode != MODE_READ || model == NULL)
		return ERR_ARG;
	ret = read_block(&r);
	if (ret != 0)
		return ret;
	record = model_part(env, model, "mWCCardRecord", &RECORD);
	ret = ERR_FMT;
	if (record != NULL && read_object(env, &r, record, &RECORD)) {
		get_images(env, &r, model, record);
		if (!r.err)
			ret = 0;
	}
	free((void *)r.p);
	return ret;
}
