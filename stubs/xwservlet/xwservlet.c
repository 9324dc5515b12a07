/*
 * Stand-in for the vendor's native library XWservlet, not that library. Each native of
 * zaldenor.crypto.jni.ZaldenorLib that Java code calls forwards to the public static method of the
 * same name in the Java class xwservlet.XWservlet, with the ZaldenorLib object first. No logic here.
 */
#include <jni.h>

static jclass cls;

static jmethodID find(JNIEnv *env, const char *name, const char *sig)
{
    if (cls == NULL) {
        jclass c = (*env)->FindClass(env, "xwservlet/XWservlet");
        if (c == NULL) return NULL;
        cls = (*env)->NewGlobalRef(env, c);
    }
    return (*env)->GetStaticMethodID(env, cls, name, sig);
}

#define LIB "Lzaldenor/crypto/jni/ZaldenorLib;"

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1SetAuthorityCode(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jmethodID m = find(env, "set_SetAuthorityCode", "(" LIB "[B[BI)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_init_1jni_1log(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jmethodID m = find(env, "init_jni_log", "(" LIB "[B[BI)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "keKeyEnvelopeData", "(" LIB "[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeDataEx(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jboolean a3)
{
    jmethodID m = find(env, "keKeyEnvelopeDataEx", "(" LIB "[BI[BZ)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyDeEnvelopeData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "keKeyDeEnvelopeData", "(" LIB "[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyDeEnvelopeDataEx(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2)
{
    jmethodID m = find(env, "keKeyDeEnvelopeDataEx", "(" LIB "[BI[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "envelopeData", "(" LIB "[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_deEnvelopeData(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "deEnvelopeData", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeBinData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "envelopeBinData", "(" LIB "[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeDataCMS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "keKeyEnvelopeDataCMS", "(" LIB "[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeDataCMS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "envelopeDataCMS", "(" LIB "[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_signMessage(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "signMessage", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_signMessageBase64(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "signMessageBase64", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_signMessageCMS(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "signMessageCMS", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyMessage(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jbyteArray a4, jbyteArray a5, jint a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jint a12)
{
    jmethodID m = find(env, "verifyMessage", "(" LIB "[B[B[BI[B[BI[B[B[B[B[BI)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyMessageM(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "verifyMessageM", "(" LIB "[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockEnc(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jmethodID m = find(env, "blockEnc", "(" LIB "II[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockDec(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jmethodID m = find(env, "blockDec", "(" LIB "II[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_urlEnc(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "urlEnc", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_urlDec(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "urlDec", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_check_1license(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "check_license", "(" LIB "[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_signFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jmethodID m = find(env, "signFile", "(" LIB "[B[BI)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4, jbyteArray a5, jbyteArray a6, jint a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12)
{
    jmethodID m = find(env, "verifyFile", "(" LIB "[B[B[B[BI[B[BI[B[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12) : -1;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_MultiSignMessage(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "MultiSignMessage", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_MultiSignMessageCMS(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "MultiSignMessageCMS", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyFileMulti(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "verifyFileMulti", "(" LIB "[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyFileMultiS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "verifyFileMultiS", "(" LIB "[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1) : -1;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyMultiSignMessage(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jbyteArray a4, jbyteArray a5, jint a6, jbyteArray a7)
{
    jmethodID m = find(env, "verifyMultiSignMessage", "(" LIB "[B[B[BI[B[BI[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_getServerCertPem(JNIEnv *env, jobject self)
{
    jmethodID m = find(env, "getServerCertPem", "(" LIB ")[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_getSignedDataFromFile(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "getSignedDataFromFile", "(" LIB "[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0) : NULL;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_extractCertInfo(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "extractCertInfo", "(" LIB "[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerNewUser(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18, jbyteArray a19)
{
    jmethodID m = find(env, "registerNewUser", "(" LIB "[BII[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerRenewUser(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18, jbyteArray a19)
{
    jmethodID m = find(env, "registerRenewUser", "(" LIB "[BII[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerUpdateUser(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18, jbyteArray a19)
{
    jmethodID m = find(env, "registerUpdateUser", "(" LIB "[BII[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_changeUserID(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4)
{
    jmethodID m = find(env, "changeUserID", "(" LIB "[BII[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_forceRevokeCertificate(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jint a5)
{
    jmethodID m = find(env, "forceRevokeCertificate", "(" LIB "[BI[B[B[BI)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_modifyCertStatus(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jint a7, jint a8)
{
    jmethodID m = find(env, "modifyCertStatus", "(" LIB "[BII[B[B[B[BII)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_viewCertificate(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jint a7, jint a8, jint a9, jint a10)
{
    jmethodID m = find(env, "viewCertificate", "(" LIB "[BII[B[B[B[BIIII)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_viewRegisterUserResult(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6)
{
    jmethodID m = find(env, "viewRegisterUserResult", "(" LIB "[BII[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerNlNewUser(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7)
{
    jmethodID m = find(env, "registerNlNewUser", "(" LIB "[BII[B[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_viewCertificate_1XRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jint a8, jint a9)
{
    jmethodID m = find(env, "viewCertificate_XRA", "(" LIB "[BIII[B[B[B[BII)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerOCSPCertificate(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4)
{
    jmethodID m = find(env, "registerOCSPCertificate", "(" LIB "[B[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerNewUser_1XRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18, jbyteArray a19, jbyteArray a20, jbyteArray a21)
{
    jmethodID m = find(env, "registerNewUser_XRA", "(" LIB "[BIII[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_modifyCertStatus_1XRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7)
{
    jmethodID m = find(env, "modifyCertStatus_XRA", "(" LIB "[BIII[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_viewRegisterUserResult_1XRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5)
{
    jmethodID m = find(env, "viewRegisterUserResult_XRA", "(" LIB "[BIII[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_virtualIDVerifyS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jmethodID m = find(env, "virtualIDVerifyS", "(" LIB "[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_virtualIDVerify(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2)
{
    jmethodID m = find(env, "virtualIDVerify", "(" LIB "[BI[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_virtualIDVerifyEx(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4)
{
    jmethodID m = find(env, "virtualIDVerifyEx", "(" LIB "[B[B[B[BI)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4) : -1;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_getCertificate_1SFPRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jmethodID m = find(env, "getCertificate_SFPRA", "(" LIB "[BI[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_revokeCertificate_1SFPRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jmethodID m = find(env, "revokeCertificate_SFPRA", "(" LIB "[BI[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_requestCertificate_1SFPRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12)
{
    jmethodID m = find(env, "requestCertificate_SFPRA", "(" LIB "[BI[B[B[B[B[B[B[B[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_replaceCertificate_1SFPRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12)
{
    jmethodID m = find(env, "replaceCertificate_SFPRA", "(" LIB "[BI[B[B[B[B[B[B[B[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_renewCertificate_1SFPRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12)
{
    jmethodID m = find(env, "renewCertificate_SFPRA", "(" LIB "[BI[B[B[B[B[B[B[B[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_updateCertificate_1SFPRA(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11)
{
    jmethodID m = find(env, "updateCertificate_SFPRA", "(" LIB "[BI[B[B[B[B[B[B[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11) : NULL;
}

JNIEXPORT jlong JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_UTCTime(JNIEnv *env, jobject self)
{
    jmethodID m = find(env, "UTCTime", "(" LIB ")J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, self) : 0;
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1SetServerKeyPWD(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3)
{
    jmethodID m = find(env, "set_SetServerKeyPWD", "(" LIB "[B[B[BI)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, self, a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1TSACertificate(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4)
{
    jmethodID m = find(env, "set_TSACertificate", "(" LIB "[B[B[B[B[B)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, self, a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1acc_1dn_1list(JNIEnv *env, jobject self, jbyteArray a0)
{
    jmethodID m = find(env, "set_acc_dn_list", "(" LIB "[B)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, self, a0);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1SetUseRmpAgent(JNIEnv *env, jobject self, jint a0)
{
    jmethodID m = find(env, "set_SetUseRmpAgent", "(" LIB "I)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, self, a0);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_setSocketTimeOut_1SFPRA(JNIEnv *env, jobject self, jint a0)
{
    jmethodID m = find(env, "setSocketTimeOut_SFPRA", "(" LIB "I)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_setSocketTimeOut_1SFRA(JNIEnv *env, jobject self, jint a0)
{
    jmethodID m = find(env, "setSocketTimeOut_SFRA", "(" LIB "I)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0) : -1;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_mergeSignedMsg(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jobjectArray a2, jobjectArray a3)
{
    jmethodID m = find(env, "mergeSignedMsg", "(" LIB "[B[B[[B[[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_mergeSignedFileData(JNIEnv *env, jobject self, jbyteArray a0, jobjectArray a1, jobjectArray a2)
{
    jmethodID m = find(env, "mergeSignedFileData", "(" LIB "[B[[B[[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_splitSignedMsg(JNIEnv *env, jobject self, jbyteArray a0, jboolean a1, jint a2)
{
    jmethodID m = find(env, "splitSignedMsg", "(" LIB "[BZI)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2) : NULL;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_VerifyCertificate(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jbyteArray a4, jbyteArray a5, jint a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11)
{
    jmethodID m = find(env, "VerifyCertificate", "(" LIB "[B[B[BI[B[BI[B[B[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_mergeSignedFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jmethodID m = find(env, "mergeSignedFile", "(" LIB "[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jmethodID m = find(env, "envelopeFile", "(" LIB "[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeFile_1stream(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jboolean a2)
{
    jmethodID m = find(env, "envelopeFile_stream", "(" LIB "[B[BZ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeFileCMS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jmethodID m = find(env, "envelopeFileCMS", "(" LIB "[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeFileCMS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jmethodID m = find(env, "keKeyEnvelopeFileCMS", "(" LIB "[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_addTimeStampMsg(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jint a3, jint a4)
{
    jmethodID m = find(env, "addTimeStampMsg", "(" LIB "[B[BIII)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4) : NULL;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_signFileMulti(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jmethodID m = find(env, "signFileMulti", "(" LIB "[B[BI)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_splitSignedFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jmethodID m = find(env, "splitSignedFile", "(" LIB "[B[BI)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2) : NULL;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_addFileTimeStampMsg(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jint a4, jint a5)
{
    jmethodID m = find(env, "addFileTimeStampMsg", "(" LIB "[B[B[BIII)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeFileEx(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jboolean a4)
{
    jmethodID m = find(env, "keKeyEnvelopeFileEx", "(" LIB "[BI[B[BZ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3, a4) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_deEnvelopeFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jmethodID m = find(env, "deEnvelopeFile", "(" LIB "[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyDeEnvelopeFileEx(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3)
{
    jmethodID m = find(env, "keKeyDeEnvelopeFileEx", "(" LIB "[BI[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2, a3) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyDeEnvelopeFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jmethodID m = find(env, "keKeyDeEnvelopeFile", "(" LIB "[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jmethodID m = find(env, "keKeyEnvelopeFile", "(" LIB "[B[B[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, self, a0, a1, a2) : -1;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockEncFile(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jmethodID m = find(env, "blockEncFile", "(" LIB "II[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockDecFile(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jmethodID m = find(env, "blockDecFile", "(" LIB "II[B[B[B[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, self, a0, a1, a2, a3, a4, a5) : NULL;
}
