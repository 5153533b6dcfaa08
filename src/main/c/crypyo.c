/*
 * crypyo: the RSA half of the Blastsock key exchange (native methods of
 * net.jallanor.PCAny.Blastsock.JniRSA), built on OpenSSL 3 (EVP, no deprecated calls).
 *
 * Formats (all plain ASCII, upper-case hex, never a '#'):
 *  RSAKeyGenerater(bits) -> "<public>##<private>"
 *   public  : modulus as bits/4 hex digits, then the public exponent as 64 hex digits
 *             (zero-padded). A 1024-bit key gives exactly 256 + 64 = 320 characters.
 *   private : the key's DER encoding (PKCS#1 RSAPrivateKey) in hex.
 *  RSAEncrypt(public, data) -> the RSA block (OAEP padding, SHA-1) in hex: 256 characters
 *   for a 1024-bit key. The key is read up to its first non-hex character, so the trailing
 *   space JniRSA.setPubkey adds (and any NUL) is ignored. data is taken as its UTF-8 bytes.
 *  RSADecrypt(private, cipher) -> the plain text; cipher is read up to its first non-hex
 *   character (the NUL that ends the 257-byte wire field).
 * Any failure gives an empty string.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>

#define EXP_HEX 64

static const char HEX[] = "0123456789ABCDEF";

static void tohex(const unsigned char *in, size_t n, char *out)
{
	for (size_t i = 0; i < n; i++) {
		out[2 * i] = HEX[in[i] >> 4];
		out[2 * i + 1] = HEX[in[i] & 15];
	}
	out[2 * n] = 0;
}

static int hexval(char c)
{
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

/* number of leading hex digits of s */
static size_t hexlen(const char *s)
{
	size_t n = 0;
	while (s[n] && hexval(s[n]) >= 0) n++;
	return n;
}

/* n hex digits (n even) of s into out */
static void unhex(const char *s, size_t n, unsigned char *out)
{
	for (size_t i = 0; i < n / 2; i++)
		out[i] = (unsigned char)(hexval(s[2 * i]) << 4 | hexval(s[2 * i + 1]));
}

static jstring str(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s ? s : "");
}

JNIEXPORT jstring JNICALL
Java_net_jallanor_PCAny_Blastsock_JniRSA_RSAKeyGenerater(JNIEnv *env, jobject obj, jint keysize)
{
	EVP_PKEY *pkey = NULL;
	BIGNUM *n = NULL, *e = NULL;
	unsigned char *der = NULL, *bin = NULL;
	char *out = NULL;
	jstring ret;
	int derlen, nlen = (keysize + 7) / 8;

	if (keysize < 512 || keysize > 16384)
		return str(env, "");
	pkey = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)keysize);
	if (!pkey || !EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_RSA_N, &n)
	    || !EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_RSA_E, &e)
	    || (derlen = i2d_PrivateKey(pkey, &der)) <= 0)
		goto done;
	bin = malloc(nlen + EXP_HEX / 2);
	out = malloc(2 * (nlen + EXP_HEX / 2) + 2 + 2 * derlen + 1);
	if (!bin || !out
	    || BN_bn2binpad(n, bin, nlen) < 0 || BN_bn2binpad(e, bin + nlen, EXP_HEX / 2) < 0) {
		free(out);
		out = NULL;
		goto done;
	}
	tohex(bin, nlen + EXP_HEX / 2, out);
	strcat(out, "##");
	tohex(der, derlen, out + strlen(out));
done:
	ret = str(env, out);
	free(out);
	free(bin);
	OPENSSL_free(der);
	BN_free(n);
	BN_free(e);
	EVP_PKEY_free(pkey);
	return ret;
}

/* public key text -> EVP_PKEY, or NULL */
static EVP_PKEY *parse_pub(const char *s)
{
	size_t len = hexlen(s);
	unsigned char *bin;
	BIGNUM *n = NULL, *e = NULL;
	OSSL_PARAM_BLD *bld = NULL;
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx = NULL;
	EVP_PKEY *pkey = NULL;

	if (len <= EXP_HEX || len % 2 || !(bin = malloc(len / 2)))
		return NULL;
	unhex(s, len, bin);
	n = BN_bin2bn(bin, (int)(len - EXP_HEX) / 2, NULL);
	e = BN_bin2bn(bin + (len - EXP_HEX) / 2, EXP_HEX / 2, NULL);
	free(bin);
	if (n && e && (bld = OSSL_PARAM_BLD_new())
	    && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_N, n)
	    && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_E, e)
	    && (params = OSSL_PARAM_BLD_to_param(bld))
	    && (ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL))
	    && EVP_PKEY_fromdata_init(ctx) > 0
	    && EVP_PKEY_fromdata(ctx, &pkey, EVP_PKEY_PUBLIC_KEY, params) <= 0)
		pkey = NULL;
	EVP_PKEY_CTX_free(ctx);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	BN_free(n);
	BN_free(e);
	return pkey;
}

/* private key text -> EVP_PKEY, or NULL */
static EVP_PKEY *parse_pri(const char *s)
{
	size_t len = hexlen(s);
	unsigned char *bin;
	const unsigned char *p;
	EVP_PKEY *pkey;

	if (len == 0 || len % 2 || !(bin = malloc(len / 2)))
		return NULL;
	unhex(s, len, bin);
	p = bin;
	pkey = d2i_PrivateKey(EVP_PKEY_RSA, NULL, &p, (long)(len / 2));
	free(bin);
	return pkey;
}

/* encrypt (enc != 0) or decrypt in with key; the result as a Java string, "" on failure */
static jstring rsa(JNIEnv *env, jstring jkey, jstring jdata, int enc)
{
	const char *key, *data;
	EVP_PKEY *pkey;
	EVP_PKEY_CTX *ctx = NULL;
	unsigned char *in = NULL, *out = NULL;
	char *text = NULL;
	size_t inlen, outlen = 0;
	jstring ret;

	if (!jkey || !jdata)
		return str(env, "");
	key = (*env)->GetStringUTFChars(env, jkey, NULL);
	data = (*env)->GetStringUTFChars(env, jdata, NULL);
	if (!key || !data)
		goto done;
	pkey = enc ? parse_pub(key) : parse_pri(key);
	if (!pkey)
		goto done;
	if (enc) {
		inlen = strlen(data);
		in = malloc(inlen + 1);
		if (in)
			memcpy(in, data, inlen);
	} else {
		inlen = hexlen(data) & ~(size_t)1;
		in = malloc(inlen / 2 + 1);
		if (in)
			unhex(data, inlen, in);
		inlen /= 2;
	}
	outlen = (size_t)EVP_PKEY_get_size(pkey);
	out = malloc(outlen + 1);
	ctx = EVP_PKEY_CTX_new(pkey, NULL);
	if (!in || !out || !ctx
	    || (enc ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) <= 0
	    || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) <= 0
	    || (enc ? EVP_PKEY_encrypt(ctx, out, &outlen, in, inlen)
	            : EVP_PKEY_decrypt(ctx, out, &outlen, in, inlen)) <= 0) {
		outlen = 0;
	} else if (enc) {
		if ((text = malloc(2 * outlen + 1)))
			tohex(out, outlen, text);
	} else if ((text = malloc(outlen + 1))) {
		memcpy(text, out, outlen);
		text[outlen] = 0;
		for (size_t i = 0; i < outlen; i++)
			if (out[i] == 0 || out[i] >= 0x80) /* keep NewStringUTF safe: ASCII only */
				text[0] = 0;
	}
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(pkey);
done:
	ret = str(env, text);
	free(text);
	free(out);
	free(in);
	if (key)
		(*env)->ReleaseStringUTFChars(env, jkey, key);
	if (data)
		(*env)->ReleaseStringUTFChars(env, jdata, data);
	return ret;
}

JNIEXPORT jstring JNICALL
Java_net_jallanor_PCAny_Blastsock_JniRSA_RSAEncrypt(JNIEnv *env, jobject obj, jstring pubkey, jstring data)
{
	return rsa(env, pubkey, data, 1);
}

JNIEXPORT jstring JNICALL
Java_net_jallanor_PCAny_Blastsock_JniRSA_RSADecrypt(JNIEnv *env, jobject obj, jstring prikey, jstring data)
{
	return rsa(env, prikey, data, 0);
}
