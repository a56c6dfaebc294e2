/* JNI core for AssessmentRtspCoreBridge: RTSP replies, '$' interleaving, RTP, H.264 and PCMA depacketizing. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define PT_PCMA 8
#define PT_H264 96
#define PCM_BLOCK 1280
#define MAX_HEAD 65536
#define MAX_BODY (4 * 1024 * 1024)

enum { SEV_WARN = 0, SEV_FATAL = 1 };
enum {
	ISSUE_GARBAGE = 1,     /* bytes that start neither a reply nor a '$' frame */
	ISSUE_BAD_REPLY = 2,   /* malformed or oversized RTSP reply */
	ISSUE_NO_MEMORY = 3,
	ISSUE_CHANNEL = 4,     /* frame on a channel that was not configured */
	ISSUE_BAD_RTP = 5,     /* RTP header or padding does not fit */
	ISSUE_SEQ_GAP = 6,
	ISSUE_PAYLOAD_TYPE = 7,
	ISSUE_BAD_H264 = 8     /* bad STAP-A / FU-A or unsupported NAL type */
};

struct stream {
	int have;
	uint16_t seq;
	uint32_t ssrc;
};

struct core {
	jobject cb;
	jmethodID on_reply, on_rtp, on_au, on_pcm, on_issue;
	unsigned char *in;
	size_t in_len, in_cap;
	int ch[4];             /* video rtp, video rtcp, audio rtp, audio rtcp */
	int dead;              /* set by a fatal issue until reset */
	int failed;            /* a Java exception is pending */
	struct stream video, audio;
	unsigned char *au;
	size_t au_len, au_cap, fu_start;
	uint32_t au_ts;
	int fu_active;
	unsigned char pcm[PCM_BLOCK];
	int pcm_len;
	uint32_t pcm_ts;
};

static jstring latin1(JNIEnv *env, const unsigned char *p, size_t n)
{
	jchar buf[256] = { 0 }, *s = n <= 256 ? buf : malloc(n * sizeof(jchar));
	jstring r;
	size_t i;

	if (!s)
		return NULL;
	for (i = 0; i < n; i++)
		s[i] = p[i];
	r = (*env)->NewString(env, s, (jsize)n);
	if (s != buf)
		free(s);
	return r;
}

static void check(JNIEnv *env, struct core *c)
{
	if ((*env)->ExceptionCheck(env))
		c->failed = 1;
}

static void issue(JNIEnv *env, struct core *c, int code, int sev, int pt, uint32_t ssrc,
		  long long expected, long long actual, const char *msg)
{
	jstring s;

	if (sev == SEV_FATAL)
		c->dead = 1;
	if (c->failed)
		return;
	s = latin1(env, (const unsigned char *)msg, strlen(msg));
	if (!s) {
		check(env, c);
		return;
	}
	(*env)->CallVoidMethod(env, c->cb, c->on_issue, (jint)code, (jint)sev, s, (jint)pt,
			       (jlong)ssrc, (jlong)expected, (jlong)actual);
	(*env)->DeleteLocalRef(env, s);
	check(env, c);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *p, size_t n)
{
	jbyteArray a = (*env)->NewByteArray(env, (jsize)n);

	if (a && n)
		(*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
	return a;
}

static int grow(unsigned char **buf, size_t *cap, size_t need)
{
	size_t n = *cap ? *cap : 4096;
	unsigned char *p;

	if (need <= *cap)
		return 1;
	while (n < need)
		n *= 2;
	p = realloc(*buf, n);
	if (!p)
		return 0;
	*buf = p;
	*cap = n;
	return 1;
}

/* ---- H.264 (RFC 6184) ---- */

static int au_put(struct core *c, const unsigned char *p, size_t n, int start_code)
{
	static const unsigned char sc[4] = { 0, 0, 0, 1 };

	if (!grow(&c->au, &c->au_cap, c->au_len + n + 4))
		return 0;
	if (start_code) {
		memcpy(c->au + c->au_len, sc, 4);
		c->au_len += 4;
	}
	memcpy(c->au + c->au_len, p, n);
	c->au_len += n;
	return 1;
}

static void fu_drop(JNIEnv *env, struct core *c, const char *why)
{
	if (!c->fu_active)
		return;
	c->au_len = c->fu_start;
	c->fu_active = 0;
	issue(env, c, ISSUE_BAD_H264, SEV_WARN, PT_H264, c->video.ssrc, 0, 0, why);
}

static void au_flush(JNIEnv *env, struct core *c)
{
	jbyteArray a;

	fu_drop(env, c, "FU-A fragment unfinished at end of access unit");
	if (c->au_len == 0 || c->failed)
		return;
	a = bytes(env, c->au, c->au_len);
	c->au_len = 0;
	if (a) {
		(*env)->CallVoidMethod(env, c->cb, c->on_au, a, (jlong)c->au_ts);
		(*env)->DeleteLocalRef(env, a);
	}
	check(env, c);
}

static void h264(JNIEnv *env, struct core *c, const unsigned char *p, size_t n, uint32_t ts, int marker)
{
	int type, ok = 1;
	size_t i, sz;
	unsigned char hdr;

	if (c->au_len && ts != c->au_ts)
		au_flush(env, c);
	c->au_ts = ts;
	if (n == 0) {
		issue(env, c, ISSUE_BAD_H264, SEV_WARN, PT_H264, c->video.ssrc, 0, 0, "empty H.264 payload");
		goto end;
	}
	type = p[0] & 0x1f;
	if (type >= 1 && type <= 23) {
		fu_drop(env, c, "FU-A fragment interrupted by a single NAL unit");
		ok = au_put(c, p, n, 1);
	} else if (type == 24) {
		fu_drop(env, c, "FU-A fragment interrupted by STAP-A");
		for (i = 1; i + 2 <= n; i += 2 + sz) {
			sz = (size_t)p[i] << 8 | p[i + 1];
			if (sz == 0 || i + 2 + sz > n)
				break;
		}
		if (i != n) {
			issue(env, c, ISSUE_BAD_H264, SEV_WARN, PT_H264, c->video.ssrc, 0, 0, "malformed STAP-A");
			goto end;
		}
		for (i = 1; ok && i < n; i += 2 + sz) {
			sz = (size_t)p[i] << 8 | p[i + 1];
			ok = au_put(c, p + i + 2, sz, 1);
		}
	} else if (type == 28) {
		if (n < 3) {
			issue(env, c, ISSUE_BAD_H264, SEV_WARN, PT_H264, c->video.ssrc, 0, 0, "short FU-A");
			goto end;
		}
		if (p[1] & 0x80) {
			fu_drop(env, c, "FU-A start before previous fragment ended");
			hdr = (p[0] & 0xe0) | (p[1] & 0x1f);
			c->fu_start = c->au_len;
			ok = au_put(c, &hdr, 1, 1) && au_put(c, p + 2, n - 2, 0);
			c->fu_active = ok;
		} else if (!c->fu_active) {
			issue(env, c, ISSUE_BAD_H264, SEV_WARN, PT_H264, c->video.ssrc, 0, 0, "FU-A fragment without start");
			goto end;
		} else {
			ok = au_put(c, p + 2, n - 2, 0);
		}
		if (ok && (p[1] & 0x40))
			c->fu_active = 0;
	} else {
		char msg[64];
		snprintf(msg, sizeof msg, "unsupported H.264 NAL type %d", type);
		issue(env, c, ISSUE_BAD_H264, SEV_WARN, PT_H264, c->video.ssrc, 0, 0, msg);
		goto end;
	}
	if (!ok) {
		c->au_len = 0;
		c->fu_active = 0;
		issue(env, c, ISSUE_NO_MEMORY, SEV_FATAL, PT_H264, c->video.ssrc, 0, 0, "out of memory for H.264 access unit");
		return;
	}
end:
	if (marker)
		au_flush(env, c);
}

/* ---- PCMA (G.711 A-law) ---- */

static int alaw_to_linear(unsigned char a)
{
	int t, seg;

	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0)
		t += 8;
	else
		t = (t + 0x108) << (seg - 1);
	return (a & 0x80) ? t : -t;
}

static void pcma(JNIEnv *env, struct core *c, const unsigned char *p, size_t n, uint32_t ts)
{
	size_t i;
	unsigned v;
	jbyteArray a;

	for (i = 0; i < n && !c->failed; i++) {
		if (c->pcm_len == 0)
			c->pcm_ts = ts + (uint32_t)i;
		v = (unsigned)alaw_to_linear(p[i]);
		c->pcm[c->pcm_len++] = (unsigned char)(v & 0xff);
		c->pcm[c->pcm_len++] = (unsigned char)((v >> 8) & 0xff);
		if (c->pcm_len < PCM_BLOCK)
			continue;
		c->pcm_len = 0;
		a = bytes(env, c->pcm, PCM_BLOCK);
		if (a) {
			(*env)->CallVoidMethod(env, c->cb, c->on_pcm, a, (jlong)c->pcm_ts);
			(*env)->DeleteLocalRef(env, a);
		}
		check(env, c);
	}
}

/* ---- RTP ---- */

static void rtp(JNIEnv *env, struct core *c, int channel, const unsigned char *p, size_t n)
{
	size_t off = 12, pad = 0;
	int pt, marker;
	uint16_t seq;
	uint32_t ts, ssrc;
	struct stream *s;

	if (n < 12 || (p[0] >> 6) != 2) {
		issue(env, c, ISSUE_BAD_RTP, SEV_WARN, -1, 0, 0, 0, "frame is not RTP version 2");
		return;
	}
	marker = p[1] >> 7;
	pt = p[1] & 0x7f;
	seq = (uint16_t)(p[2] << 8 | p[3]);
	ts = (uint32_t)p[4] << 24 | (uint32_t)p[5] << 16 | (uint32_t)p[6] << 8 | p[7];
	ssrc = (uint32_t)p[8] << 24 | (uint32_t)p[9] << 16 | (uint32_t)p[10] << 8 | p[11];
	off += (size_t)(p[0] & 0x0f) * 4;
	if (p[0] & 0x10)
		off = off + 4 > n ? n + 1 : off + 4 + ((size_t)p[off + 2] << 8 | p[off + 3]) * 4;
	if (p[0] & 0x20)
		pad = p[n - 1];
	if (off > n || pad > n - off || ((p[0] & 0x20) && pad == 0)) {
		issue(env, c, ISSUE_BAD_RTP, SEV_WARN, pt, ssrc, 0, 0, "RTP header, extension or padding overruns frame");
		return;
	}
	n -= pad;
	(*env)->CallVoidMethod(env, c->cb, c->on_rtp, (jint)channel, (jint)pt, (jint)seq, (jlong)ts,
			       (jlong)ssrc, (jint)(n - off));
	check(env, c);
	if (c->failed)
		return;
	if (pt != PT_H264 && pt != PT_PCMA) {
		issue(env, c, ISSUE_PAYLOAD_TYPE, SEV_WARN, pt, ssrc, 0, 0, "unsupported RTP payload type");
		return;
	}
	s = pt == PT_H264 ? &c->video : &c->audio;
	if (s->have && s->ssrc == ssrc && seq != (uint16_t)(s->seq + 1)) {
		issue(env, c, ISSUE_SEQ_GAP, SEV_WARN, pt, ssrc, (uint16_t)(s->seq + 1), seq, "RTP sequence gap");
		if (pt == PT_H264)
			fu_drop(env, c, "FU-A fragment lost in sequence gap");
	}
	s->have = 1;
	s->seq = seq;
	s->ssrc = ssrc;
	if (pt == PT_H264)
		h264(env, c, p + off, n - off, ts, marker);
	else
		pcma(env, c, p + off, n - off, ts);
}

/* ---- RTSP reply ---- */

static size_t line_end(const unsigned char *p, size_t from, size_t n, size_t *next)
{
	const unsigned char *nl = memchr(p + from, '\n', n - from);
	size_t e;

	if (!nl)
		return (size_t)-1;
	e = (size_t)(nl - p);
	*next = e + 1;
	return (e > from && p[e - 1] == '\r') ? e - 1 : e;
}

static size_t trim(const unsigned char *p, size_t *a, size_t b)
{
	while (*a < b && (p[*a] == ' ' || p[*a] == '\t'))
		(*a)++;
	while (b > *a && (p[b - 1] == ' ' || p[b - 1] == '\t'))
		b--;
	return b;
}

/* Returns bytes consumed, 0 if more input is needed; a fatal issue sets c->dead. */
static size_t reply(JNIEnv *env, struct core *c, const unsigned char *p, size_t n)
{
	size_t e, pos, next, nh = 0, i, colon, a, b, rs, re, clen = 0;
	size_t names[128], ends[128], vals[128], vends[128];
	int code, j;
	jclass scls;
	jobjectArray hn, hv;
	jstring reason, s;
	jbyteArray body;

	/* Find the blank line that ends the header block. */
	for (pos = 0;;) {
		e = line_end(p, pos, n, &next);
		if (e == (size_t)-1) {
			if (n > MAX_HEAD)
				issue(env, c, ISSUE_BAD_REPLY, SEV_FATAL, -1, 0, 0, 0, "RTSP reply header too long");
			return 0;
		}
		if (e == pos && pos > 0)
			break;
		pos = next;
	}
	e = line_end(p, 0, n, &pos);
	for (a = 5; a < e && p[a] != ' '; a++)
		;
	if (a + 4 > e || p[a + 1] < '0' || p[a + 1] > '9' || p[a + 2] < '0' || p[a + 2] > '9' ||
	    p[a + 3] < '0' || p[a + 3] > '9' || (a + 4 < e && p[a + 4] != ' ')) {
		issue(env, c, ISSUE_BAD_REPLY, SEV_FATAL, -1, 0, 0, 0, "malformed RTSP status line");
		return 0;
	}
	code = (p[a + 1] - '0') * 100 + (p[a + 2] - '0') * 10 + (p[a + 3] - '0');
	a += 4;
	b = trim(p, &a, e);
	rs = a;
	re = b;
	for (; (e = line_end(p, pos, n, &next)) != pos; pos = next) {
		colon = pos;
		while (colon < e && p[colon] != ':')
			colon++;
		if (colon == e || nh == 128)
			continue;
		names[nh] = pos;
		ends[nh] = trim(p, &names[nh], colon);
		vals[nh] = colon + 1;
		vends[nh] = trim(p, &vals[nh], e);
		if (ends[nh] - names[nh] == 14 && !strncasecmp((const char *)p + names[nh], "content-length", 14)) {
			for (clen = 0, i = vals[nh]; i < vends[nh] && p[i] >= '0' && p[i] <= '9' && clen <= MAX_BODY; i++)
				clen = clen * 10 + (p[i] - '0');
			if (i != vends[nh] || clen > MAX_BODY) {
				issue(env, c, ISSUE_BAD_REPLY, SEV_FATAL, -1, 0, 0, 0, "bad RTSP Content-Length");
				return 0;
			}
		}
		nh++;
	}
	if (n - next < clen)
		return 0;
	reason = latin1(env, p + rs, re - rs);
	scls = reason ? (*env)->FindClass(env, "java/lang/String") : NULL;
	hn = scls ? (*env)->NewObjectArray(env, (jsize)nh, scls, NULL) : NULL;
	hv = hn ? (*env)->NewObjectArray(env, (jsize)nh, scls, NULL) : NULL;
	for (j = 0; hv && j < (int)nh; j++) {
		if (!(s = latin1(env, p + names[j], ends[j] - names[j])))
			break;
		(*env)->SetObjectArrayElement(env, hn, j, s);
		(*env)->DeleteLocalRef(env, s);
		if (!(s = latin1(env, p + vals[j], vends[j] - vals[j])))
			break;
		(*env)->SetObjectArrayElement(env, hv, j, s);
		(*env)->DeleteLocalRef(env, s);
	}
	body = hv && j == (int)nh ? bytes(env, p + next, clen) : NULL;
	if (body)
		(*env)->CallVoidMethod(env, c->cb, c->on_reply, (jint)code, reason, hn, hv, body);
	check(env, c);
	(*env)->DeleteLocalRef(env, reason);
	(*env)->DeleteLocalRef(env, scls);
	(*env)->DeleteLocalRef(env, hn);
	(*env)->DeleteLocalRef(env, hv);
	(*env)->DeleteLocalRef(env, body);
	return next + clen;
}

/* ---- framing ---- */

static void parse(JNIEnv *env, struct core *c)
{
	size_t pos = 0, n, len, used;
	const unsigned char *p;
	int ch;
	char msg[80];

	while (!c->dead && !c->failed && pos < c->in_len) {
		p = c->in + pos;
		n = c->in_len - pos;
		if (p[0] == '$') {
			if (n < 4)
				break;
			ch = p[1];
			len = (size_t)p[2] << 8 | p[3];
			if (n < 4 + len)
				break;
			pos += 4 + len;
			if (ch == c->ch[0] || ch == c->ch[2])
				rtp(env, c, ch, p + 4, len);
			else if (ch != c->ch[1] && ch != c->ch[3]) {
				snprintf(msg, sizeof msg, "interleaved frame on unconfigured channel %d", ch);
				issue(env, c, ISSUE_CHANNEL, SEV_WARN, -1, 0, 0, 0, msg);
			}
			/* RTCP from the device is not needed: receiver reports come from RTP statistics. */
		} else if (!memcmp(p, "RTSP/", n < 5 ? n : 5)) {
			if (n < 5 || !(used = reply(env, c, p, n)))
				break;
			pos += used;
		} else {
			snprintf(msg, sizeof msg, "unexpected byte 0x%02x where an RTSP reply or '$' frame should start", p[0]);
			issue(env, c, ISSUE_GARBAGE, SEV_FATAL, -1, 0, 0, 0, msg);
		}
	}
	if (c->dead)
		pos = c->in_len;
	memmove(c->in, c->in + pos, c->in_len - pos);
	c->in_len -= pos;
}

static void clear(struct core *c)
{
	c->in_len = 0;
	c->dead = 0;
	c->failed = 0;
	memset(&c->video, 0, sizeof c->video);
	memset(&c->audio, 0, sizeof c->audio);
	c->au_len = 0;
	c->fu_active = 0;
	c->pcm_len = 0;
}

#define JNI(name) Java_com_syvinix_maiababywork_assessment_rtsp_AssessmentRtspCoreBridge_##name

JNIEXPORT jlong JNICALL JNI(nativeCreate)(JNIEnv *env, jobject self, jobject callback)
{
	struct core *c = calloc(1, sizeof *c);
	jclass k = (*env)->GetObjectClass(env, callback);

	(void)self;
	if (!c) {
		jclass e = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
		if (e)
			(*env)->ThrowNew(env, e, "RTSP core");
		return 0;
	}
	if (!(c->on_reply = (*env)->GetMethodID(env, k, "onRtspResponse", "(ILjava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[B)V")) ||
	    !(c->on_rtp = (*env)->GetMethodID(env, k, "onRtpPacket", "(IIIJJI)V")) ||
	    !(c->on_au = (*env)->GetMethodID(env, k, "onH264AccessUnit", "([BJ)V")) ||
	    !(c->on_pcm = (*env)->GetMethodID(env, k, "onPcmBlock", "([BJ)V")) ||
	    !(c->on_issue = (*env)->GetMethodID(env, k, "onIssue", "(IILjava/lang/String;IJJJ)V")) ||
	    !(c->cb = (*env)->NewGlobalRef(env, callback))) {
		free(c);
		return 0;
	}
	c->ch[0] = c->ch[1] = c->ch[2] = c->ch[3] = -1;
	return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL JNI(nativePush)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint length)
{
	struct core *c = (struct core *)(intptr_t)handle;

	(void)self;
	c->failed = 0;
	if (c->dead)
		return;
	if (length > 0) {
		if (!grow(&c->in, &c->in_cap, c->in_len + (size_t)length)) {
			c->in_len = 0;
			issue(env, c, ISSUE_NO_MEMORY, SEV_FATAL, -1, 0, 0, 0, "out of memory for RTSP input");
			return;
		}
		(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)(c->in + c->in_len));
		if ((*env)->ExceptionCheck(env))
			return;
		c->in_len += (size_t)length;
	}
	parse(env, c);
}

JNIEXPORT void JNICALL JNI(nativeReset)(JNIEnv *env, jobject self, jlong handle)
{
	(void)env;
	(void)self;
	clear((struct core *)(intptr_t)handle);
}

JNIEXPORT void JNICALL JNI(nativeConfigureChannels)(JNIEnv *env, jobject self, jlong handle,
						    jint video_rtp, jint video_rtcp, jint audio_rtp, jint audio_rtcp)
{
	struct core *c = (struct core *)(intptr_t)handle;

	(void)env;
	(void)self;
	c->ch[0] = video_rtp;
	c->ch[1] = video_rtcp;
	c->ch[2] = audio_rtp;
	c->ch[3] = audio_rtcp;
}

JNIEXPORT void JNICALL JNI(nativeRelease)(JNIEnv *env, jobject self, jlong handle)
{
	struct core *c = (struct core *)(intptr_t)handle;

	(void)self;
	(*env)->DeleteGlobalRef(env, c->cb);
	free(c->in);
	free(c->au);
	free(c);
}
