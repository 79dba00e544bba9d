/*
 * PelvilioCmake: the native half of com.pelvilio.base.common.BlinkApp.
 * File digests, the per-user key and its wrap, and the app's fixed keys.
 * Digests and ciphers go through the platform's java.security / javax.crypto.
 */
#include <jni.h>
#include <stdio.h>

#define BLINK(name) Java_com_pelvilio_base_common_BlinkApp_##name

// DESede key that wraps the per-user key (DesEdeCbcPkcs5Cipher, BlinkApp.initCoreService 0)
static const char KEK_DESEDE[] = "pelvilio.kek.desede.0001";
// AES key-encryption key (initCoreService 1 and 2 take the first 16 bytes)
static const char KEK_AES[] = "pelvilio.kek.aes.v2-0001";
// DESede key of the PDFs the platform sends encrypted (BBridge)
static const char PDF_KEY[] = "pelvilio.pdf.remote.0024";
// the fixed IV of DesEdeCbcPkcs5Cipher, so the local key slot can be unwrapped there
static const jbyte KEY_IV[] = {(jbyte) 0xa9, (jbyte) 0x9b, (jbyte) 0xc8, 0x46, 0x22, 0x35, (jbyte) 0xe3, 0x03};

static const char KEY_CHARS[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
#define KEY_LENGTH 24

#define FAIL_IF_THROWN(env) if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }

static jbyteArray new_bytes(JNIEnv *env, const void *data, jsize length) {
    jbyteArray out = (*env)->NewByteArray(env, length);
    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) data);
    }
    return out;
}

static jbyteArray digest_hex(JNIEnv *env, jbyteArray digest) {
    static const char HEX[] = "0123456789abcdef";
    unsigned char raw[64];
    char text[128];
    jsize length = (*env)->GetArrayLength(env, digest);
    jsize i;

    if (length > (jsize) sizeof(raw)) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, digest, 0, length, (jbyte *) raw);
    for (i = 0; i < length; i++) {
        text[2 * i] = HEX[raw[i] >> 4];
        text[2 * i + 1] = HEX[raw[i] & 0x0f];
    }
    return new_bytes(env, text, 2 * length);
}

// lowercase hex of the file's digest, null when the file can't be read
static jbyteArray digest_file(JNIEnv *env, jbyteArray path, const char *algorithm) {
    char name[4096];
    char chunk[8192];
    size_t read;
    int failed;
    FILE *file;
    jsize length;
    jclass digestClass;
    jmethodID update, digest;
    jobject md;
    jbyteArray buffer, result;

    if (path == NULL || (length = (*env)->GetArrayLength(env, path)) >= (jsize) sizeof(name)) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, path, 0, length, (jbyte *) name);
    name[length] = '\0';

    digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    FAIL_IF_THROWN(env);
    update = (*env)->GetMethodID(env, digestClass, "update", "([BII)V");
    digest = (*env)->GetMethodID(env, digestClass, "digest", "()[B");
    md = (*env)->CallStaticObjectMethod(env, digestClass,
            (*env)->GetStaticMethodID(env, digestClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, algorithm));
    FAIL_IF_THROWN(env);
    buffer = (*env)->NewByteArray(env, sizeof(chunk));
    FAIL_IF_THROWN(env);

    file = fopen(name, "rb");
    if (file == NULL) {
        return NULL;
    }
    while ((read = fread(chunk, 1, sizeof(chunk), file)) > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) read, (const jbyte *) chunk);
        (*env)->CallVoidMethod(env, md, update, buffer, 0, (jint) read);
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
    }
    failed = ferror(file);
    fclose(file);
    FAIL_IF_THROWN(env);
    if (failed) {
        return NULL;
    }

    result = (jbyteArray) (*env)->CallObjectMethod(env, md, digest);
    FAIL_IF_THROWN(env);
    return digest_hex(env, result);
}

// DESede/CBC/PKCS5Padding under KEK_DESEDE and KEY_IV; null on failure
static jbyteArray wrap_key(JNIEnv *env, jint mode, jbyteArray input) {
    jclass cipherClass, keyClass, ivClass;
    jobject cipher, key, iv;
    jbyteArray result;

    if (input == NULL) {
        return NULL;
    }
    cipherClass = (*env)->FindClass(env, "javax/crypto/Cipher");
    FAIL_IF_THROWN(env);
    keyClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    FAIL_IF_THROWN(env);
    ivClass = (*env)->FindClass(env, "javax/crypto/spec/IvParameterSpec");
    FAIL_IF_THROWN(env);

    cipher = (*env)->CallStaticObjectMethod(env, cipherClass,
            (*env)->GetStaticMethodID(env, cipherClass, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
            (*env)->NewStringUTF(env, "DESede/CBC/PKCS5Padding"));
    FAIL_IF_THROWN(env);
    key = (*env)->NewObject(env, keyClass, (*env)->GetMethodID(env, keyClass, "<init>", "([BLjava/lang/String;)V"),
            new_bytes(env, KEK_DESEDE, sizeof(KEK_DESEDE) - 1), (*env)->NewStringUTF(env, "DESede"));
    FAIL_IF_THROWN(env);
    iv = (*env)->NewObject(env, ivClass, (*env)->GetMethodID(env, ivClass, "<init>", "([B)V"),
            new_bytes(env, KEY_IV, sizeof(KEY_IV)));
    FAIL_IF_THROWN(env);

    (*env)->CallVoidMethod(env, cipher,
            (*env)->GetMethodID(env, cipherClass, "init", "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V"),
            mode, key, iv);
    FAIL_IF_THROWN(env);
    result = (jbyteArray) (*env)->CallObjectMethod(env, cipher,
            (*env)->GetMethodID(env, cipherClass, "doFinal", "([B)[B"), input);
    FAIL_IF_THROWN(env);
    return result;
}

JNIEXPORT jbyteArray JNICALL BLINK(EncryptKey)(JNIEnv *env, jclass cls, jbyteArray key) {
    return wrap_key(env, 1 /* Cipher.ENCRYPT_MODE */, key);
}

JNIEXPORT jbyteArray JNICALL BLINK(DecryptKey)(JNIEnv *env, jclass cls, jbyteArray key) {
    return wrap_key(env, 2 /* Cipher.DECRYPT_MODE */, key);
}

// a fresh random key of printable characters
JNIEXPORT jbyteArray JNICALL BLINK(GenerarKey)(JNIEnv *env, jclass cls) {
    unsigned char key[KEY_LENGTH];
    size_t read;
    int i;
    FILE *random = fopen("/dev/urandom", "rb");

    if (random == NULL) {
        return NULL;
    }
    read = fread(key, 1, sizeof(key), random);
    fclose(random);
    if (read != sizeof(key)) {
        return NULL;
    }
    for (i = 0; i < KEY_LENGTH; i++) {
        key[i] = (unsigned char) KEY_CHARS[key[i] & 0x3f];
    }
    return new_bytes(env, key, KEY_LENGTH);
}

JNIEXPORT jbyteArray JNICALL BLINK(Var1)(JNIEnv *env, jclass cls) {
    return new_bytes(env, KEK_DESEDE, sizeof(KEK_DESEDE) - 1);
}

JNIEXPORT jbyteArray JNICALL BLINK(Var2)(JNIEnv *env, jclass cls) {
    return new_bytes(env, KEK_AES, sizeof(KEK_AES) - 1);
}

JNIEXPORT jbyteArray JNICALL BLINK(GetPDFKey)(JNIEnv *env, jclass cls) {
    return new_bytes(env, PDF_KEY, sizeof(PDF_KEY) - 1);
}

JNIEXPORT jbyteArray JNICALL BLINK(GetMD5FromFile)(JNIEnv *env, jclass cls, jbyteArray path) {
    return digest_file(env, path, "MD5");
}

JNIEXPORT jbyteArray JNICALL BLINK(GetSHA1FromFile)(JNIEnv *env, jclass cls, jbyteArray path) {
    return digest_file(env, path, "SHA-1");
}
