/*
 * Stand-in for the native library libqsm_jni behind com.selreto.QCrypto. It does NO real
 * cryptography: keys are random bytes, "signatures" and fingerprints are FNV-1a hashes, and a
 * message is a readable envelope whose text is only XOR-masked. It exists so that the app's
 * crypto flow (key publication, sessions, group encryption, decryption results) runs end to end.
 *
 * Files in the database dir given to initLib:
 *   qsm_keys.txt      "regid N" / "idkey HEX" / "spk ID HEX SIGHEX" / "nextpk N"
 *   qsm_sessions.txt  one session a line: entity \t group \t user \t regId \t deviceId \t spkId \t
 *                     pkId \t fingerprint of the user's identity key (from their pre-key bundle)
 *
 * Envelope returned by encryptGroupMessage (UTF-8 text, lines end with \n):
 *   QSM-STUB/1
 *   from <sender sip id>
 *   group <group id>
 *   cert <fingerprint of the sender's certificate (client.pem)>
 *   to <recipient sip id> <fingerprint of the identity key the sender's session holds for them>
 *   ...                                            (one "to" line per recipient)
 *   body <hex of the UTF-8 text, each byte XOR 0x5A>
 * decryptGroupMessage gives the text back only to a listed recipient whose own identity key
 * matches its line, and only when the given sender certificate matches the "cert" line.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define ID_LEN 33
#define SIG_LEN 64
#define PREKEY_COUNT 20
#define MASK 0x5A

/* QSMDecryptionResult codes */
#define QSM_ERR_NONE 0
#define QSM_ERR_PARAMS_INVALID -100
#define QSM_ERR_SESSION_INVALID -101
#define QSM_ERR_WRONG_SIGN_CERT -102
#define QSM_ERR_NO_USER_MEK -104

static struct {
	int ready;
	char sid[512], db[1024], certfp[17], idfp[17];
	long regid, spkid, nextpk;
	unsigned char idkey[ID_LEN], spk[ID_LEN], sig[SIG_LEN];
} S;

static uint64_t fnv(uint64_t h, const void *p, size_t n)
{
	const unsigned char *b = p;
	while (n--)
		h = (h ^ *b++) * 0x100000001b3ULL;
	return h;
}

static void fp(const void *p, size_t n, char out[17])
{
	snprintf(out, 17, "%016llx", (unsigned long long)fnv(0xcbf29ce484222325ULL, p, n));
}

/* Stand-in "signature" of a signed pre-key: 64 bytes hashed from the identity key and the key. */
static void sign(const unsigned char *idkey, size_t idlen, const unsigned char *key, size_t klen,
		unsigned char out[SIG_LEN])
{
	for (int i = 0; i < SIG_LEN / 8; i++) {
		uint64_t h = fnv(0xcbf29ce484222325ULL + i, idkey, idlen);
		h = fnv(h, key, klen);
		memcpy(out + 8 * i, &h, 8);
	}
}

static void to_hex(const unsigned char *b, size_t n, char *out)
{
	for (size_t i = 0; i < n; i++)
		sprintf(out + 2 * i, "%02x", b[i]);
	out[2 * n] = 0;
}

static int hexval(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

static long from_hex(const char *s, unsigned char *out, size_t max)
{
	size_t n = 0;
	while (n < max && hexval(s[0]) >= 0 && hexval(s[1]) >= 0) {
		out[n++] = (unsigned char)(hexval(s[0]) << 4 | hexval(s[1]));
		s += 2;
	}
	return n;
}

static void random_bytes(unsigned char *b, size_t n)
{
	FILE *f = fopen("/dev/urandom", "rb");
	if (f == NULL || fread(b, 1, n, f) != n)
		for (size_t i = 0; i < n; i++)
			b[i] = (unsigned char)rand();
	if (f != NULL)
		fclose(f);
}

static void new_key(unsigned char k[ID_LEN])
{
	k[0] = 0x05;
	random_bytes(k + 1, ID_LEN - 1);
}

static void db_path(char *out, size_t n, const char *name)
{
	snprintf(out, n, "%s/%s", S.db, name);
}

static int save_keys(void)
{
	char path[1100], id[2 * ID_LEN + 1], spk[2 * ID_LEN + 1], sig[2 * SIG_LEN + 1];
	db_path(path, sizeof path, "qsm_keys.txt");
	FILE *f = fopen(path, "w");
	if (f == NULL)
		return -1;
	to_hex(S.idkey, ID_LEN, id);
	to_hex(S.spk, ID_LEN, spk);
	to_hex(S.sig, SIG_LEN, sig);
	fprintf(f, "regid %ld\nidkey %s\nspk %ld %s %s\nnextpk %ld\n", S.regid, id, S.spkid, spk, sig,
			S.nextpk);
	return fclose(f);
}

static int load_keys(void)
{
	char path[1100], id[2 * ID_LEN + 1], spk[2 * ID_LEN + 1], sig[2 * SIG_LEN + 1];
	db_path(path, sizeof path, "qsm_keys.txt");
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return -1;
	int n = fscanf(f, "regid %ld idkey %66s spk %ld %66s %128s nextpk %ld", &S.regid, id, &S.spkid,
			spk, sig, &S.nextpk);
	fclose(f);
	if (n != 6 || from_hex(id, S.idkey, ID_LEN) != ID_LEN || from_hex(spk, S.spk, ID_LEN) != ID_LEN
			|| from_hex(sig, S.sig, SIG_LEN) != SIG_LEN)
		return -1;
	return 0;
}

/*
 * Fingerprint of the first certificate in a PEM text: only its Base64 characters count, so the
 * standard PEM of client.pem and the app's one-line form ("-----BEGIN CERTIFICATE-----" + wrapped
 * Base64 + "-----END CERTIFICATE-----", possibly with literal "\n") give the same value.
 */
static int cert_fp(const char *pem, char out[17])
{
	const char *p = strstr(pem, "-----BEGIN CERTIFICATE-----");
	const char *end = p ? strstr(p, "-----END CERTIFICATE-----") : NULL;
	uint64_t h = 0xcbf29ce484222325ULL;
	size_t n = 0;
	if (end == NULL)
		return -1;
	for (p += 27; p < end; p++) {
		if (*p == '\\') {
			p++;
			continue;
		}
		if ((*p >= 'A' && *p <= 'Z') || (*p >= 'a' && *p <= 'z') || (*p >= '0' && *p <= '9')
				|| *p == '+' || *p == '/' || *p == '=') {
			h = fnv(h, p, 1);
			n++;
		}
	}
	snprintf(out, 17, "%016llx", (unsigned long long)h);
	return n ? 0 : -1;
}

static char *read_file(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	rewind(f);
	char *s = malloc(n + 1);
	if (s != NULL)
		s[fread(s, 1, n, f)] = 0;
	fclose(f);
	return s;
}

/* Session lines, see the top comment. The kinds of match used by the calls below: */
enum { M_TRIPLE, M_GROUP_USER, M_GROUP, M_ID, M_USER_OF };

static int matches(int how, char **f, const char *a, const char *b, const char *c)
{
	switch (how) {
	case M_TRIPLE:		/* entity a, group b, user c */
		return !strcmp(f[0], a) && !strcmp(f[1], b) && !strcmp(f[2], c);
	case M_GROUP_USER:	/* group a, user b */
		return !strcmp(f[1], a) && !strcmp(f[2], b);
	case M_GROUP:		/* group a */
		return !strcmp(f[1], a);
	case M_ID:		/* entity or group a */
		return !strcmp(f[0], a) || !strcmp(f[1], a);
	default:		/* M_USER_OF: user b of entity or group a */
		return !strcmp(f[2], b) && (!strcmp(f[0], a) || !strcmp(f[1], a));
	}
}

/*
 * Reads the session file. With keep == NULL it returns field `field` of every matching line,
 * '\n'-separated in a malloc'd string; otherwise it writes the lines that do not match to the file
 * again (then `keep` is appended) and returns NULL.
 */
static char *sessions(int how, const char *a, const char *b, const char *c, int field,
		const char *keep, int *err)
{
	char path[1100], tmp[1110], line[4096], copy[4096];
	db_path(path, sizeof path, "qsm_sessions.txt");
	snprintf(tmp, sizeof tmp, "%s.tmp", path);
	FILE *in = fopen(path, "r"), *out = NULL;
	size_t len = 0;
	char *found = calloc(1, 1);
	*err = 0;
	if (keep != NULL && (out = fopen(tmp, "w")) == NULL)
		*err = -1;
	while (!*err && in != NULL && fgets(line, sizeof line, in) != NULL) {
		char *f[8], *p = copy;
		int n = 0;
		strcpy(copy, line);
		copy[strcspn(copy, "\n")] = 0;
		while (n < 8 && (f[n++] = strsep(&p, "\t")) != NULL)
			;
		if (n < 8 || f[7] == NULL)
			continue;
		int m = matches(how, f, a, b, c);
		if (out != NULL && !m) {
			fputs(line, out);
		} else if (out == NULL && m) {
			size_t k = strlen(f[field]);
			found = realloc(found, len + k + 2);
			memcpy(found + len, f[field], k);
			len += k;
			found[len++] = '\n';
			found[len] = 0;
		}
	}
	if (in != NULL)
		fclose(in);
	if (out != NULL && (fputs(keep, out), fclose(out) != 0 || rename(tmp, path) != 0))
		*err = -1;
	if (keep == NULL)
		return found;
	free(found);
	return NULL;
}

/* Copies a non-empty Java string into buf; ids (sip ids, group ids) may hold no tab/space/newline. */
#define ID "\t\n "
#define PATH ""
static int jcopy(JNIEnv *env, jstring s, char *buf, size_t n, const char *reject)
{
	if (s == NULL)
		return -1;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	int ok = c != NULL && *c && strlen(c) < n && !strpbrk(c, reject);
	if (ok)
		strcpy(buf, c);
	if (c != NULL)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return ok ? 0 : -1;
}

static jbyteArray jbytes(JNIEnv *env, const void *b, size_t n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, n, b);
	return a;
}

JNIEXPORT jint JNICALL Java_com_selreto_QCrypto_initLib(JNIEnv *env, jobject thiz, jstring sid,
		jstring cPath, jstring ipkPath, jstring dbDir, jstring cLibPath, jstring pass)
{
	/* ipkPath, cLibPath (S-boxes) and pass (keystore password) are not needed without crypto. */
	char cert[1024], *pem;
	memset(&S, 0, sizeof S);
	if (jcopy(env, sid, S.sid, sizeof S.sid, ID) || jcopy(env, dbDir, S.db, sizeof S.db, PATH)
			|| jcopy(env, cPath, cert, sizeof cert, PATH) || pass == NULL)
		return QSM_ERR_PARAMS_INVALID;
	mkdir(S.db, 0700);
	pem = read_file(cert);
	int bad = pem == NULL || cert_fp(pem, S.certfp);
	free(pem);
	if (bad)
		return QSM_ERR_PARAMS_INVALID;
	if (load_keys() != 0) {
		random_bytes((unsigned char *)&S.regid, 2);
		S.regid = 1 + S.regid % 16380;
		new_key(S.idkey);
		new_key(S.spk);
		S.spkid = 1;
		sign(S.idkey, ID_LEN, S.spk, ID_LEN, S.sig);
		S.nextpk = 1;
		if (save_keys() != 0)
			return QSM_ERR_PARAMS_INVALID;
	}
	fp(S.idkey, ID_LEN, S.idfp);
	S.ready = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_selreto_QCrypto_destroyQSM(JNIEnv *env, jobject thiz)
{
	memset(&S, 0, sizeof S);
}

JNIEXPORT jint JNICALL Java_com_selreto_QCrypto_purgeUser(JNIEnv *env, jobject thiz, jstring sipId)
{
	char sid[512], path[1100];
	if (!S.ready || jcopy(env, sipId, sid, sizeof sid, ID) || strcmp(sid, S.sid))
		return QSM_ERR_PARAMS_INVALID;
	db_path(path, sizeof path, "qsm_sessions.txt");
	remove(path);
	db_path(path, sizeof path, "qsm_keys.txt");
	remove(path);
	memset(&S, 0, sizeof S);
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_selreto_QCrypto_getRegistrationId(JNIEnv *env, jobject thiz)
{
	return S.ready ? S.regid : -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_selreto_QCrypto_getIdentityKey(JNIEnv *env, jobject thiz)
{
	return S.ready ? jbytes(env, S.idkey, ID_LEN) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_selreto_QCrypto_getOrGenSignedPreKey(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->FindClass(env, "com/selreto/models/SignedPreKey");
	if (!S.ready || cls == NULL)
		return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J[B[B)V");
	return (*env)->NewObject(env, cls, ctor, (jlong)S.spkid, jbytes(env, S.spk, ID_LEN),
			jbytes(env, S.sig, SIG_LEN));
}

JNIEXPORT jobjectArray JNICALL Java_com_selreto_QCrypto_generatePreKeys(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->FindClass(env, "com/selreto/models/PreKey");
	if (!S.ready || cls == NULL)
		return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J[B)V");
	jobjectArray arr = (*env)->NewObjectArray(env, PREKEY_COUNT, cls, NULL);
	unsigned char key[ID_LEN];
	for (int i = 0; arr != NULL && i < PREKEY_COUNT; i++) {
		new_key(key);
		jbyteArray k = jbytes(env, key, ID_LEN);
		jobject pk = (*env)->NewObject(env, cls, ctor, (jlong)(S.nextpk + i), k);
		(*env)->SetObjectArrayElement(env, arr, i, pk);
		(*env)->DeleteLocalRef(env, pk);
		(*env)->DeleteLocalRef(env, k);
	}
	S.nextpk += PREKEY_COUNT;
	return save_keys() == 0 ? arr : NULL;
}

JNIEXPORT jint JNICALL Java_com_selreto_QCrypto_updateGroupSession(JNIEnv *env, jobject thiz,
		jstring id, jstring id2, jstring id3, jlong regId, jint deviceId, jlong spkId,
		jbyteArray spk, jbyteArray spkSig, jbyteArray idKey, jlong pkId, jbyteArray pk)
{
	/* id = the user's sip id, id2 = group, id3 = entity; pk (the one-time pre-key) may be null. */
	char user[512], group[512], entity[512], line[2048], idfp[17];
	unsigned char sig[SIG_LEN];
	int err;
	if (!S.ready || jcopy(env, id, user, sizeof user, ID) || jcopy(env, id2, group, sizeof group, ID)
			|| jcopy(env, id3, entity, sizeof entity, ID) || spk == NULL || spkSig == NULL
			|| idKey == NULL)
		return QSM_ERR_PARAMS_INVALID;
	jsize nspk = (*env)->GetArrayLength(env, spk), nid = (*env)->GetArrayLength(env, idKey);
	jbyte *bspk = (*env)->GetByteArrayElements(env, spk, NULL);
	jbyte *bid = (*env)->GetByteArrayElements(env, idKey, NULL);
	sign((unsigned char *)bid, nid, (unsigned char *)bspk, nspk, sig);
	fp(bid, nid, idfp);
	(*env)->ReleaseByteArrayElements(env, spk, bspk, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, idKey, bid, JNI_ABORT);
	jbyte given[SIG_LEN];
	if ((*env)->GetArrayLength(env, spkSig) != SIG_LEN)
		return QSM_ERR_WRONG_SIGN_CERT;
	(*env)->GetByteArrayRegion(env, spkSig, 0, SIG_LEN, given);
	if (memcmp(given, sig, SIG_LEN) != 0)
		return QSM_ERR_WRONG_SIGN_CERT;
	snprintf(line, sizeof line, "%s\t%s\t%s\t%lld\t%d\t%lld\t%lld\t%s\n", entity, group, user,
			(long long)regId, (int)deviceId, (long long)spkId, (long long)pkId, idfp);
	sessions(M_GROUP_USER, group, user, NULL, 0, line, &err);
	return err ? QSM_ERR_PARAMS_INVALID : 0;
}

JNIEXPORT jint JNICALL Java_com_selreto_QCrypto_groupSessionExists(JNIEnv *env, jobject thiz,
		jstring entityID, jstring groupID, jstring userID)
{
	char e[512], g[512], u[512];
	int err;
	if (!S.ready || jcopy(env, entityID, e, sizeof e, ID) || jcopy(env, groupID, g, sizeof g, ID)
			|| jcopy(env, userID, u, sizeof u, ID))
		return QSM_ERR_PARAMS_INVALID;
	char *found = sessions(M_TRIPLE, e, g, u, 2, NULL, &err);
	int exists = *found != 0;
	free(found);
	return exists;
}

JNIEXPORT jobjectArray JNICALL Java_com_selreto_QCrypto_getGroupParticipants(JNIEnv *env,
		jobject thiz, jstring groupID)
{
	char g[512];
	int err, n = 0;
	jclass str = (*env)->FindClass(env, "java/lang/String");
	if (!S.ready || jcopy(env, groupID, g, sizeof g, ID))
		return NULL;
	char *found = sessions(M_GROUP, g, NULL, NULL, 2, NULL, &err), *p = found, *u;
	for (char *q = found; *q; q++)
		n += *q == '\n';
	jobjectArray arr = (*env)->NewObjectArray(env, n, str, NULL);
	for (int i = 0; arr != NULL && (u = strsep(&p, "\n")) != NULL && *u; i++)
		(*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, u));
	free(found);
	return arr;
}

JNIEXPORT jint JNICALL Java_com_selreto_QCrypto_delGroupSessions(JNIEnv *env, jobject thiz,
		jstring srcSipId)
{
	char g[512];
	int err;
	if (!S.ready || jcopy(env, srcSipId, g, sizeof g, ID))
		return QSM_ERR_PARAMS_INVALID;
	sessions(M_ID, g, NULL, NULL, 0, "", &err);
	return err ? QSM_ERR_PARAMS_INVALID : 0;
}

JNIEXPORT jint JNICALL Java_com_selreto_QCrypto_delUserSessionsForEntity(JNIEnv *env, jobject thiz,
		jstring entityID, jstring userID)
{
	char e[512], u[512];
	int err;
	if (!S.ready || jcopy(env, entityID, e, sizeof e, ID) || jcopy(env, userID, u, sizeof u, ID))
		return QSM_ERR_PARAMS_INVALID;
	sessions(M_USER_OF, e, u, NULL, 0, "", &err);
	return err ? QSM_ERR_PARAMS_INVALID : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_selreto_QCrypto_encryptGroupMessage(JNIEnv *env, jobject thiz,
		jstring msgID, jbyteArray msg, jobjectArray recipientSIPids,
		jobjectArray recipientsPublicCerts, jstring destPriKeyPwd)
{
	char g[512], r[512];
	int err;
	if (!S.ready || jcopy(env, msgID, g, sizeof g, ID) || msg == NULL || recipientSIPids == NULL
			|| recipientsPublicCerts == NULL || destPriKeyPwd == NULL)
		return NULL;
	jsize n = (*env)->GetArrayLength(env, recipientSIPids);
	jsize len = (*env)->GetArrayLength(env, msg);
	if (n == 0 || (*env)->GetArrayLength(env, recipientsPublicCerts) != n)
		return NULL;
	size_t cap = strlen(S.sid) + strlen(g) + 2 * (size_t)len + 96 + (size_t)n * (sizeof r + 24);
	char *env_text = malloc(cap), *o = env_text;
	o += sprintf(o, "QSM-STUB/1\nfrom %s\ngroup %s\ncert %s\n", S.sid, g, S.certfp);
	for (jsize i = 0; i < n; i++) {
		/* Every recipient needs a certificate and a session in this group. */
		jobject cert = (*env)->GetObjectArrayElement(env, recipientsPublicCerts, i);
		jobject rid = (*env)->GetObjectArrayElement(env, recipientSIPids, i);
		char *found = NULL;
		int bad = cert == NULL || jcopy(env, rid, r, sizeof r, ID)
				|| *(found = sessions(M_GROUP_USER, g, r, NULL, 7, NULL, &err)) == 0;
		(*env)->DeleteLocalRef(env, cert);
		(*env)->DeleteLocalRef(env, rid);
		if (bad) {
			fprintf(stderr, "qsm_jni stand-in: recipient %d of %s has no certificate or session\n",
					(int)i, g);
			free(found);
			free(env_text);
			return NULL;
		}
		found[strcspn(found, "\n")] = 0;
		o += sprintf(o, "to %s %s\n", r, found);
		free(found);
	}
	jbyte *b = (*env)->GetByteArrayElements(env, msg, NULL);
	o += sprintf(o, "body ");
	for (jsize i = 0; i < len; i++)
		o += sprintf(o, "%02x", (unsigned char)(b[i] ^ MASK));
	o += sprintf(o, "\n");
	(*env)->ReleaseByteArrayElements(env, msg, b, JNI_ABORT);
	jbyteArray out = jbytes(env, env_text, o - env_text);
	free(env_text);
	return out;
}

static jobject result(JNIEnv *env, int code, const void *out, size_t n)
{
	jclass cls = (*env)->FindClass(env, "com/selreto/models/QSMDecryptionResult");
	if (cls == NULL)
		return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(I[B)V");
	return (*env)->NewObject(env, cls, ctor, code, out ? jbytes(env, out, n) : NULL);
}

JNIEXPORT jobject JNICALL Java_com_selreto_QCrypto_decryptGroupMessage(JNIEnv *env, jobject thiz,
		jbyteArray msg, jstring destPriKeyPwd, jstring sourcePubCert)
{
	char line[600], prefix[520], srcfp[17];
	if (!S.ready || msg == NULL || destPriKeyPwd == NULL || sourcePubCert == NULL)
		return result(env, QSM_ERR_PARAMS_INVALID, NULL, 0);
	jsize len = (*env)->GetArrayLength(env, msg);
	char *text = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, msg, 0, len, (jbyte *)text);
	text[len] = 0;
	const char *pem = (*env)->GetStringUTFChars(env, sourcePubCert, NULL);
	int badcert = pem == NULL || cert_fp(pem, srcfp);
	if (pem != NULL)
		(*env)->ReleaseStringUTFChars(env, sourcePubCert, pem);

	char *certl = strstr(text, "\ncert "), *body = strstr(text, "\nbody "), *to;
	int code = QSM_ERR_NONE;
	snprintf(line, sizeof line, "\nto %s %s\n", S.sid, S.idfp);
	snprintf(prefix, sizeof prefix, "\nto %s ", S.sid);
	if (strncmp(text, "QSM-STUB/1\n", 11) || certl == NULL || body == NULL || badcert)
		code = QSM_ERR_PARAMS_INVALID;
	else if (strncmp(certl + 6, srcfp, 16))
		code = QSM_ERR_WRONG_SIGN_CERT;
	else if ((to = strstr(text, prefix)) == NULL || to > body)
		code = QSM_ERR_NO_USER_MEK;
	else if (strstr(text, line) != to)
		code = QSM_ERR_SESSION_INVALID;

	jobject res;
	if (code != QSM_ERR_NONE) {
		res = result(env, code, NULL, 0);
	} else {
		unsigned char *plain = malloc(len / 2 + 1);
		long n = from_hex(body + 6, plain, len / 2);
		for (long i = 0; i < n; i++)
			plain[i] ^= MASK;
		res = result(env, QSM_ERR_NONE, plain, n);
		free(plain);
	}
	free(text);
	return res;
}

static int b64(int c)
{
	if (c >= 'A' && c <= 'Z')
		return c - 'A';
	if (c >= 'a' && c <= 'z')
		return c - 'a' + 26;
	if (c >= '0' && c <= '9')
		return c - '0' + 52;
	return c == '+' ? 62 : c == '/' ? 63 : -1;
}

/* The DER bytes of an unencrypted PKCS#8 key ("BEGIN PRIVATE KEY"); null for any other form. */
JNIEXPORT jbyteArray JNICALL Java_com_selreto_QCrypto_getKeyPKCS8BytesFromPEM(JNIEnv *env,
		jobject thiz, jstring pemPath, jstring password)
{
	char path[1024], *pem;
	if (jcopy(env, pemPath, path, sizeof path, PATH) || (pem = read_file(path)) == NULL)
		return NULL;
	char *p = strstr(pem, "-----BEGIN PRIVATE KEY-----");
	char *end = p ? strstr(p, "-----END PRIVATE KEY-----") : NULL;
	jbyteArray out = NULL;
	if (end != NULL) {
		unsigned char *der = malloc(end - p);
		size_t n = 0;
		unsigned int acc = 0, bits = 0;
		for (p += 27; p < end && *p != '='; p++) {
			int v = b64(*p);
			if (v < 0)
				continue;
			acc = (acc << 6) | v;
			if ((bits += 6) >= 8) {
				bits -= 8;
				der[n++] = (acc >> bits) & 0xff;
			}
		}
		out = n ? jbytes(env, der, n) : NULL;
		free(der);
	}
	free(pem);
	return out;
}
