/* JNI transcoder for MaiaAssessmentBroadcastTranscoderModule: 16 kHz mono 16-bit WAV to raw G.711 A-law in 640-byte packets. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define PACKET 640
#define RESULT_CLASS "com/syvinix/maiababywork/assessment/MaiaAssessmentBroadcastTranscoderModule$NativeTranscodeResult"

static uint32_t le32(const unsigned char *p)
{
	return (uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}

static unsigned le16(const unsigned char *p)
{
	return (unsigned)p[0] | (unsigned)p[1] << 8;
}

static unsigned char linear_to_alaw(int v)
{
	static const int seg_end[8] = { 0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff };
	int mask, seg;
	unsigned char a;

	v >>= 3;
	if (v >= 0) {
		mask = 0xd5;
	} else {
		mask = 0x55;
		v = -v - 1;
	}
	for (seg = 0; seg < 8 && v > seg_end[seg]; seg++)
		;
	if (seg == 8)
		return (unsigned char)(0x7f ^ mask);
	a = (unsigned char)(seg << 4);
	a |= (v >> (seg < 2 ? 1 : seg)) & 0x0f;
	return (unsigned char)(a ^ mask);
}

static unsigned char *read_file(const char *path, size_t *len)
{
	FILE *f = fopen(path, "rb");
	unsigned char *buf = NULL, *p;
	size_t cap = 0, n;

	*len = 0;
	if (!f)
		return NULL;
	for (;;) {
		if (*len == cap) {
			cap = cap ? cap * 2 : 65536;
			if (!(p = realloc(buf, cap)))
				break;
			buf = p;
		}
		n = fread(buf + *len, 1, cap - *len, f);
		*len += n;
		if (n == 0) {
			if (ferror(f))
				break;
			fclose(f);
			return buf;
		}
	}
	fclose(f);
	free(buf);
	return NULL;
}

/* Finds the PCM samples of a 16 kHz mono 16-bit WAV; returns an error message or NULL. */
static const char *find_pcm(const unsigned char *w, size_t len, const unsigned char **pcm, size_t *bytes)
{
	size_t off = 12, size;
	int fmt = 0;

	if (len < 12 || memcmp(w, "RIFF", 4) || memcmp(w + 8, "WAVE", 4))
		return "input is not a RIFF/WAVE file";
	while (off + 8 <= len) {
		size = le32(w + off + 4);
		off += 8;
		if (!memcmp(w + off - 8, "fmt ", 4)) {
			if (size < 16 || off + 16 > len)
				return "WAV fmt chunk is truncated";
			if (le16(w + off) != 1 || le16(w + off + 2) != 1 || le32(w + off + 4) != RATE || le16(w + off + 14) != 16)
				return "WAV must be PCM 16-bit mono 16000 Hz";
			fmt = 1;
		} else if (!memcmp(w + off - 8, "data", 4)) {
			if (!fmt)
				return "WAV data chunk comes before fmt chunk";
			/* A header written before the data size was known may overstate it. */
			*bytes = (size < len - off ? size : len - off) & ~(size_t)1;
			*pcm = w + off;
			return *bytes ? NULL : "WAV contains no samples";
		}
		if (size > len - off)
			break;
		off += size + (size & 1);
	}
	return fmt ? "WAV has no data chunk" : "WAV has no fmt chunk";
}

static jobject fail(JNIEnv *env, const char *msg, const char *path)
{
	char text[512];
	jclass e = (*env)->FindClass(env, "java/io/IOException");

	snprintf(text, sizeof text, "%s: %s", msg, path ? path : "");
	if (e)
		(*env)->ThrowNew(env, e, text);
	return NULL;
}

static jobject transcode(JNIEnv *env, jstring jout, const char *in, const char *out)
{
	unsigned char *wav, *alaw;
	const unsigned char *pcm = NULL;
	const char *err;
	size_t len, bytes = 0, n, i, count;
	jclass bcls, rcls;
	jmethodID ctor;
	jobjectArray packets;
	jbyteArray pk;
	jobject result = NULL;
	FILE *f;
	int ok;

	if (!(wav = read_file(in, &len)))
		return fail(env, "cannot read input", in);
	if ((err = find_pcm(wav, len, &pcm, &bytes))) {
		free(wav);
		return fail(env, err, in);
	}
	n = bytes / 2;
	if (n > INT32_MAX || !(alaw = malloc(n))) {
		free(wav);
		return fail(env, "input too large", in);
	}
	for (i = 0; i < n; i++)
		alaw[i] = linear_to_alaw((int16_t)le16(pcm + 2 * i));
	free(wav);
	f = fopen(out, "wb");
	ok = f && fwrite(alaw, 1, n, f) == n;
	if (f && fclose(f))
		ok = 0;
	if (!ok) {
		free(alaw);
		remove(out);
		return fail(env, "cannot write output", out);
	}
	count = (n + PACKET - 1) / PACKET;
	bcls = (*env)->FindClass(env, "[B");
	rcls = bcls ? (*env)->FindClass(env, RESULT_CLASS) : NULL;
	ctor = rcls ? (*env)->GetMethodID(env, rcls, "<init>", "(Ljava/lang/String;I[[B)V") : NULL;
	packets = ctor ? (*env)->NewObjectArray(env, (jsize)count, bcls, NULL) : NULL;
	for (i = 0; packets && i < count; i++) {
		size_t sz = n - i * PACKET < PACKET ? n - i * PACKET : PACKET;
		if (!(pk = (*env)->NewByteArray(env, (jsize)sz)))
			break;
		(*env)->SetByteArrayRegion(env, pk, 0, (jsize)sz, (const jbyte *)alaw + i * PACKET);
		(*env)->SetObjectArrayElement(env, packets, (jsize)i, pk);
		(*env)->DeleteLocalRef(env, pk);
	}
	if (packets && i == count)
		result = (*env)->NewObject(env, rcls, ctor, jout, (jint)n, packets);
	free(alaw);
	return result;
}

JNIEXPORT jobject JNICALL
Java_com_syvinix_maiababywork_assessment_MaiaAssessmentBroadcastTranscoderModule_nativeTranscode(
	JNIEnv *env, jclass cls, jstring jin, jstring jout)
{
	const char *in, *out;
	jobject result = NULL;

	(void)cls;
	if (!jin || !jout)
		return fail(env, "missing path", NULL);
	in = (*env)->GetStringUTFChars(env, jin, NULL);
	out = in ? (*env)->GetStringUTFChars(env, jout, NULL) : NULL;
	if (out)
		result = transcode(env, jout, in, out);
	if (out)
		(*env)->ReleaseStringUTFChars(env, jout, out);
	if (in)
		(*env)->ReleaseStringUTFChars(env, jin, in);
	return result;
}
