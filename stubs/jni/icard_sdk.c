/*
 * Stand-in for the native library "icard_sdk" behind com.zenvetia.bcr.JNISDK.
 *
 * Only the natives the app calls are here.
 * - Card recognition (ScanEye_BizCard, Understanding_BizCard_Batch, ParsingSignature) and the
 *   binarizer (CreateBinarize, DeleteBinarize) recognise nothing: the result buffer gets a field
 *   count of 0 in result[0] and the call returns 0 (no rotation, no error). ParserUtil then
 *   reports NO_RESULT, which is what the callers handle as "nothing found".
 * - Connect and Disconnect succeed and do nothing.
 * - JpegFileRotation, JpegBufferRotation and JpegFileResize are real and use libturbojpeg.
 *   Angles are clockwise degrees (90, 180, 270; 0 or 360 copies). Rotation is lossless through
 *   tjTransform when the image size allows it, otherwise the image is decoded, turned and
 *   encoded again. JpegFileResize(src, sampleSize, maxSide, dst) takes the power-of-two sample
 *   size the callers compute and the long-side limit they pass (1600): the image is decoded
 *   scaled by 1/sampleSize, shrunk further by area averaging until its long side fits maxSide,
 *   and encoded again.
 * Return codes: 0 on success, negative on failure (-1 bad argument, -2 read error, -3 JPEG
 * error, -4 write error).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>

#define ERR_ARG   -1
#define ERR_READ  -2
#define ERR_JPEG  -3
#define ERR_WRITE -4

#define JPEG_QUALITY 92

/* Copies a Java byte[] path into a NUL-terminated string; NULL when missing or empty. */
static char *get_path(JNIEnv *env, jbyteArray array)
{
	jsize len;
	char *path;

	if (array == NULL)
		return NULL;
	len = (*env)->GetArrayLength(env, array);
	if (len <= 0)
		return NULL;
	path = malloc((size_t)len + 1);
	if (path == NULL)
		return NULL;
	(*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *)path);
	path[len] = 0;
	/* the Java side may hand over a buffer with a NUL inside */
	if (path[0] == 0) {
		free(path);
		return NULL;
	}
	return path;
}

static unsigned char *read_file(const char *path, unsigned long *size)
{
	FILE *fp = fopen(path, "rb");
	unsigned char *buf = NULL;
	long len;

	if (fp == NULL)
		return NULL;
	if (fseek(fp, 0, SEEK_END) == 0 && (len = ftell(fp)) > 0 && fseek(fp, 0, SEEK_SET) == 0) {
		buf = malloc((size_t)len);
		if (buf != NULL && fread(buf, 1, (size_t)len, fp) != (size_t)len) {
			free(buf);
			buf = NULL;
		}
		*size = (unsigned long)len;
	}
	fclose(fp);
	return buf;
}

static int write_file(const char *path, const unsigned char *buf, unsigned long size)
{
	FILE *fp = fopen(path, "wb");
	int ok;

	if (fp == NULL)
		return ERR_WRITE;
	ok = fwrite(buf, 1, size, fp) == size;
	if (fclose(fp) != 0)
		ok = 0;
	return ok ? 0 : ERR_WRITE;
}

/* Turns a decoded image by 90, 180 or 270 degrees clockwise into a new buffer. */
static unsigned char *turn_pixels(const unsigned char *src, int w, int h, int ps, int angle)
{
	unsigned char *dst = malloc((size_t)w * h * ps);
	int x, y;

	if (dst == NULL)
		return NULL;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			size_t to;

			if (angle == 90)
				to = ((size_t)x * h + (h - 1 - y)) * ps;
			else if (angle == 180)
				to = ((size_t)(h - 1 - y) * w + (w - 1 - x)) * ps;
			else
				to = ((size_t)(w - 1 - x) * h + y) * ps;
			memcpy(dst + to, src + ((size_t)y * w + x) * ps, ps);
		}
	}
	return dst;
}

/*
 * Rotates a JPEG in memory. On success *out holds a tjAlloc'd buffer the caller frees with
 * tjFree.
 */
static int rotate_jpeg(const unsigned char *src, unsigned long srclen, int angle,
	unsigned char **out, unsigned long *outlen)
{
	tjhandle handle;
	tjtransform xform;
	int w, h, subsamp, colorspace, pf, ps, ret = ERR_JPEG;
	unsigned char *pixels = NULL, *turned = NULL;

	*out = NULL;
	*outlen = 0;
	angle %= 360;
	if (angle < 0)
		angle += 360;
	if (angle % 90 != 0)
		return ERR_ARG;
	if (angle == 0) {
		*out = tjAlloc((int)srclen);
		if (*out == NULL)
			return ERR_JPEG;
		memcpy(*out, src, srclen);
		*outlen = srclen;
		return 0;
	}

	/* lossless first */
	handle = tjInitTransform();
	if (handle == NULL)
		return ERR_JPEG;
	memset(&xform, 0, sizeof(xform));
	xform.op = angle == 90 ? TJXOP_ROT90 : (angle == 180 ? TJXOP_ROT180 : TJXOP_ROT270);
	xform.options = TJXOPT_PERFECT;
	if (tjTransform(handle, src, srclen, 1, out, outlen, &xform, 0) == 0) {
		tjDestroy(handle);
		return 0;
	}
	if (*out != NULL) {
		tjFree(*out);
		*out = NULL;
	}
	*outlen = 0;
	tjDestroy(handle);

	/* the size is not a whole number of blocks: decode, turn, encode */
	handle = tjInitDecompress();
	if (handle == NULL)
		return ERR_JPEG;
	if (tjDecompressHeader3(handle, src, srclen, &w, &h, &subsamp, &colorspace) != 0)
		goto done;
	pf = subsamp == TJSAMP_GRAY ? TJPF_GRAY : TJPF_RGB;
	ps = tjPixelSize[pf];
	pixels = malloc((size_t)w * h * ps);
	if (pixels == NULL)
		goto done;
	if (tjDecompress2(handle, src, srclen, pixels, w, 0, h, pf, 0) != 0)
		goto done;
	tjDestroy(handle);
	handle = NULL;
	turned = turn_pixels(pixels, w, h, ps, angle);
	if (turned == NULL)
		goto done;
	handle = tjInitCompress();
	if (handle == NULL)
		goto done;
	if (angle == 180)
		ret = tjCompress2(handle, turned, w, 0, h, pf, out, outlen, subsamp, JPEG_QUALITY, 0);
	else
		ret = tjCompress2(handle, turned, h, 0, w, pf, out, outlen, subsamp, JPEG_QUALITY, 0);
	ret = ret == 0 ? 0 : ERR_JPEG;
done:
	if (handle != NULL)
		tjDestroy(handle);
	free(pixels);
	free(turned);
	if (ret != 0 && *out != NULL) {
		tjFree(*out);
		*out = NULL;
	}
	return ret;
}

/* Shrinks an image by area averaging to nw x nh (both no larger than the source). */
static unsigned char *shrink_pixels(const unsigned char *src, int w, int h, int ps, int nw, int nh)
{
	unsigned char *dst = malloc((size_t)nw * nh * ps);
	int dx, dy, x, y, c;

	if (dst == NULL)
		return NULL;
	for (dy = 0; dy < nh; dy++) {
		int y0 = (int)((long long)dy * h / nh);
		int y1 = (int)((long long)(dy + 1) * h / nh);

		if (y1 <= y0)
			y1 = y0 + 1;
		for (dx = 0; dx < nw; dx++) {
			int x0 = (int)((long long)dx * w / nw);
			int x1 = (int)((long long)(dx + 1) * w / nw);
			unsigned long sum[4] = { 0, 0, 0, 0 };
			unsigned long n = 0;

			if (x1 <= x0)
				x1 = x0 + 1;
			for (y = y0; y < y1; y++) {
				for (x = x0; x < x1; x++) {
					const unsigned char *p = src + ((size_t)y * w + x) * ps;

					for (c = 0; c < ps; c++)
						sum[c] += p[c];
					n++;
				}
			}
			for (c = 0; c < ps; c++)
				dst[((size_t)dy * nw + dx) * ps + c] = (unsigned char)((sum[c] + n / 2) / n);
		}
	}
	return dst;
}

static int resize_jpeg(const unsigned char *src, unsigned long srclen, int sample, int maxSide,
	unsigned char **out, unsigned long *outlen)
{
	tjhandle handle;
	tjscalingfactor *factors, best = { 1, 1 };
	int nfactors, i, w, h, sw, sh, subsamp, colorspace, pf, ps, ret = ERR_JPEG;
	unsigned char *pixels = NULL, *small = NULL, *encode_from;

	*out = NULL;
	*outlen = 0;
	if (sample < 1)
		sample = 1;
	handle = tjInitDecompress();
	if (handle == NULL)
		return ERR_JPEG;
	if (tjDecompressHeader3(handle, src, srclen, &w, &h, &subsamp, &colorspace) != 0)
		goto done;

	/* the largest scaling factor not above 1/sample */
	factors = tjGetScalingFactors(&nfactors);
	if (factors != NULL && sample > 1) {
		int found = 0;

		for (i = 0; i < nfactors; i++) {
			tjscalingfactor f = factors[i];

			if ((long long)f.num * sample <= f.denom &&
				(!found || (long long)f.num * best.denom > (long long)best.num * f.denom)) {
				best = f;
				found = 1;
			}
		}
	}
	sw = TJSCALED(w, best);
	sh = TJSCALED(h, best);
	pf = subsamp == TJSAMP_GRAY ? TJPF_GRAY : TJPF_RGB;
	ps = tjPixelSize[pf];
	pixels = malloc((size_t)sw * sh * ps);
	if (pixels == NULL)
		goto done;
	if (tjDecompress2(handle, src, srclen, pixels, sw, 0, sh, pf, 0) != 0)
		goto done;
	tjDestroy(handle);
	handle = NULL;

	encode_from = pixels;
	if (maxSide > 0 && (sw > maxSide || sh > maxSide)) {
		int longSide = sw > sh ? sw : sh;
		int nw = (int)((long long)sw * maxSide / longSide);
		int nh = (int)((long long)sh * maxSide / longSide);

		if (nw < 1)
			nw = 1;
		if (nh < 1)
			nh = 1;
		small = shrink_pixels(pixels, sw, sh, ps, nw, nh);
		if (small == NULL)
			goto done;
		encode_from = small;
		sw = nw;
		sh = nh;
	}
	handle = tjInitCompress();
	if (handle == NULL)
		goto done;
	ret = tjCompress2(handle, encode_from, sw, 0, sh, pf, out, outlen, subsamp, JPEG_QUALITY, 0);
	ret = ret == 0 ? 0 : ERR_JPEG;
done:
	if (handle != NULL)
		tjDestroy(handle);
	free(pixels);
	free(small);
	if (ret != 0 && *out != NULL) {
		tjFree(*out);
		*out = NULL;
	}
	return ret;
}

/* Writes a field count of 0 into the first slot of a result buffer. */
static void clear_result(JNIEnv *env, jcharArray result)
{
	jchar zero = 0;

	if (result != NULL && (*env)->GetArrayLength(env, result) > 0)
		(*env)->SetCharArrayRegion(env, result, 0, 1, &zero);
}

JNIEXPORT void JNICALL Java_com_zenvetia_bcr_JNISDK_Connect(JNIEnv *env, jclass cls, jbyteArray data)
{
	(void)env; (void)cls; (void)data;
}

JNIEXPORT void JNICALL Java_com_zenvetia_bcr_JNISDK_Disconnect(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_JNISDK_CreateBinarize(JNIEnv *env, jclass cls,
	jbyteArray imageData, jbyte option, jint length)
{
	(void)env; (void)cls; (void)imageData; (void)option; (void)length;
	return 0;
}

JNIEXPORT void JNICALL Java_com_zenvetia_bcr_JNISDK_DeleteBinarize(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_JNISDK_ScanEye_1BizCard(JNIEnv *env, jclass cls,
	jcharArray result, jbyte language, jbyte option1, jbyte option2, jchar flag,
	jint left, jint top, jint right, jint bottom)
{
	(void)cls; (void)language; (void)option1; (void)option2; (void)flag;
	(void)left; (void)top; (void)right; (void)bottom;
	clear_result(env, result);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_JNISDK_Understanding_1BizCard_1Batch(JNIEnv *env,
	jclass cls, jbyteArray input1, jbyteArray input2, jint width, jint height, jcharArray result,
	jbyte language, jbyte option1, jbyte option2, jbyteArray output)
{
	(void)cls; (void)input1; (void)input2; (void)width; (void)height;
	(void)language; (void)option1; (void)option2; (void)output;
	clear_result(env, result);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_JNISDK_ParsingSignature(JNIEnv *env, jclass cls,
	jcharArray signature, jcharArray result)
{
	(void)cls; (void)signature;
	clear_result(env, result);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_JNISDK_JpegFileRotation(JNIEnv *env, jclass cls,
	jbyteArray sourcePath, jint angle, jbyteArray destinationPath)
{
	char *src = get_path(env, sourcePath);
	char *dst = get_path(env, destinationPath);
	unsigned char *data = NULL, *out = NULL;
	unsigned long size = 0, outlen = 0;
	int ret = ERR_ARG;

	(void)cls;
	if (src == NULL || dst == NULL)
		goto done;
	ret = ERR_READ;
	data = read_file(src, &size);
	if (data == NULL)
		goto done;
	ret = rotate_jpeg(data, size, angle, &out, &outlen);
	if (ret == 0)
		ret = write_file(dst, out, outlen);
done:
	if (out != NULL)
		tjFree(out);
	free(data);
	free(src);
	free(dst);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_JNISDK_JpegBufferRotation(JNIEnv *env, jclass cls,
	jbyteArray source, jint angle, jbyteArray destinationPath)
{
	char *dst = get_path(env, destinationPath);
	unsigned char *data = NULL, *out = NULL;
	unsigned long outlen = 0;
	jsize size;
	int ret = ERR_ARG;

	(void)cls;
	if (source == NULL || dst == NULL)
		goto done;
	size = (*env)->GetArrayLength(env, source);
	if (size <= 0)
		goto done;
	ret = ERR_READ;
	data = malloc((size_t)size);
	if (data == NULL)
		goto done;
	(*env)->GetByteArrayRegion(env, source, 0, size, (jbyte *)data);
	ret = rotate_jpeg(data, (unsigned long)size, angle, &out, &outlen);
	if (ret == 0)
		ret = write_file(dst, out, outlen);
done:
	if (out != NULL)
		tjFree(out);
	free(data);
	free(dst);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_bcr_JNISDK_JpegFileResize(JNIEnv *env, jclass cls,
	jbyteArray sourcePath, jint sampleSize, jint maxSide, jbyteArray destinationPath)
{
	char *src = get_path(env, sourcePath);
	char *dst = get_path(env, destinationPath);
	unsigned char *data = NULL, *out = NULL;
	unsigned long size = 0, outlen = 0;
	int ret = ERR_ARG;

	(void)cls;
	if (src == NULL || dst == NULL)
		goto done;
	ret = ERR_READ;
	data = read_file(src, &size);
	if (data == NULL)
		goto done;
	ret = resize_jpeg(data, size, sampleSize, maxSide, &out, &outlen);
	if (ret == 0)
		ret = write_file(dst, out, outlen);
done:
	if (out != NULL)
		tjFree(out);
	free(data);
	free(src);
	free(dst);
	return ret;
}
