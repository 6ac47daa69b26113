/*
 * libbravitor: the SDK's crypto for cn.bravitor.sdk.jar.ndkcls.
 * ensign  = AES-128-ECB (PKCS#7) under KEY, lower-case hex, then Base64; design reverses it.
 * ensign2 = AES-128-ECB then hex; deaes reverses it. sign = MD5 hex of text + KEY.
 * ba / bax = Base64 encode / decode. Java text crosses as UTF-8 through String itself.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static const unsigned char KEY[16] = {'B','r','v','7','t','Q','2','x','L','9','m','K','4','w','Z','c'};

typedef struct { unsigned char *p; int n; } buf;

/* the UTF-8 bytes of a Java string */
static buf jbytes(JNIEnv *env, jstring s) {
	buf b = {NULL, -1};
	if (s == NULL) return b;
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
	if (arr == NULL) return b;
	b.n = (*env)->GetArrayLength(env, arr);
	b.p = malloc(b.n + 1);
	(*env)->GetByteArrayRegion(env, arr, 0, b.n, (jbyte *) b.p);
	b.p[b.n] = 0;
	return b;
}

/* a Java string of UTF-8 bytes; frees them */
static jstring jstr(JNIEnv *env, buf b) {
	if (b.n < 0) { free(b.p); return NULL; }
	jbyteArray arr = (*env)->NewByteArray(env, b.n);
	(*env)->SetByteArrayRegion(env, arr, 0, b.n, (jbyte *) b.p);
	free(b.p);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	return (jstring) (*env)->NewObject(env, cls, init, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

static buf fail(buf in) { free(in.p); buf b = {NULL, -1}; return b; }

static buf aes(buf in, int enc) {
	if (in.n < 0) return in;
	buf out = {malloc(in.n + 32), 0};
	int len = 0, fin = 0;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int ok = EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, KEY, NULL, enc)
		&& EVP_CipherUpdate(ctx, out.p, &len, in.p, in.n)
		&& EVP_CipherFinal_ex(ctx, out.p + len, &fin);
	EVP_CIPHER_CTX_free(ctx);
	free(in.p);
	if (!ok) return fail(out);
	out.n = len + fin;
	return out;
}

static buf hex(buf in) {
	if (in.n < 0) return in;
	static const char digits[] = "0123456789abcdef";
	buf out = {malloc(in.n * 2 + 1), in.n * 2};
	for (int i = 0; i < in.n; i++) {
		out.p[2 * i] = digits[in.p[i] >> 4];
		out.p[2 * i + 1] = digits[in.p[i] & 15];
	}
	free(in.p);
	return out;
}

static int nibble(unsigned char c) {
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

static buf unhex(buf in) {
	if (in.n < 0 || in.n % 2) return fail(in);
	buf out = {malloc(in.n / 2 + 1), in.n / 2};
	for (int i = 0; i < out.n; i++) {
		int h = nibble(in.p[2 * i]), l = nibble(in.p[2 * i + 1]);
		if (h < 0 || l < 0) { free(in.p); return fail(out); }
		out.p[i] = (unsigned char) (h << 4 | l);
	}
	free(in.p);
	return out;
}

static buf b64(buf in) {
	if (in.n < 0) return in;
	buf out = {malloc(4 * ((in.n + 2) / 3) + 1), 0};
	out.n = EVP_EncodeBlock(out.p, in.p, in.n);
	free(in.p);
	return out;
}

static buf unb64(buf in) {
	if (in.n < 0 || in.n % 4) return fail(in);
	buf out = {malloc(in.n / 4 * 3 + 1), 0};
	out.n = EVP_DecodeBlock(out.p, in.p, in.n);
	if (out.n < 0) { free(in.p); return fail(out); }
	for (int i = in.n - 1; i >= 0 && in.p[i] == '='; i--) out.n--;
	free(in.p);
	return out;
}

JNIEXPORT jstring JNICALL Java_cn_bravitor_sdk_jar_ndkcls_ensign(JNIEnv *env, jobject self, jstring s) {
	return jstr(env, b64(hex(aes(jbytes(env, s), 1))));
}

JNIEXPORT jstring JNICALL Java_cn_bravitor_sdk_jar_ndkcls_design(JNIEnv *env, jobject self, jstring s) {
	return jstr(env, aes(unhex(unb64(jbytes(env, s))), 0));
}

JNIEXPORT jstring JNICALL Java_cn_bravitor_sdk_jar_ndkcls_ensign2(JNIEnv *env, jobject self, jstring s) {
	return jstr(env, hex(aes(jbytes(env, s), 1)));
}

JNIEXPORT jstring JNICALL Java_cn_bravitor_sdk_jar_ndkcls_deaes(JNIEnv *env, jobject self, jstring s) {
	return jstr(env, aes(unhex(jbytes(env, s)), 0));
}

JNIEXPORT jstring JNICALL Java_cn_bravitor_sdk_jar_ndkcls_sign(JNIEnv *env, jobject self, jstring s) {
	buf in = jbytes(env, s);
	if (in.n < 0) return NULL;
	buf md = {malloc(EVP_MAX_MD_SIZE), 0};
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	unsigned int len = 0;
	EVP_DigestInit_ex(ctx, EVP_md5(), NULL);
	EVP_DigestUpdate(ctx, in.p, in.n);
	EVP_DigestUpdate(ctx, KEY, sizeof KEY);
	EVP_DigestFinal_ex(ctx, md.p, &len);
	EVP_MD_CTX_free(ctx);
	free(in.p);
	md.n = (int) len;
	return jstr(env, hex(md));
}

JNIEXPORT jstring JNICALL Java_cn_bravitor_sdk_jar_ndkcls_ba(JNIEnv *env, jobject self, jstring s) {
	return jstr(env, b64(jbytes(env, s)));
}

JNIEXPORT jstring JNICALL Java_cn_bravitor_sdk_jar_ndkcls_bax(JNIEnv *env, jobject self, jstring s) {
	return jstr(env, unb64(jbytes(env, s)));
}
