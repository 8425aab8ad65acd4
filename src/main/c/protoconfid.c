/* Native side of SSLEncryption and DTLSEncryption: OpenSSL TLS and DTLS client sessions on memory BIOs. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>
#include <openssl/ssl.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* One context per engine: [0] TLS, [1] DTLS. */
static SSL_CTX *contexts[2];
/* Client sessions; the id is the index. */
static SSL **sessions;
static jlong session_count;
static __thread char last_error[256];

static void set_error(const char *what) {
    unsigned long e = ERR_get_error();
    char reason[200] = "";
    if (e != 0) {
        ERR_error_string_n(e, reason, sizeof(reason));
    }
    snprintf(last_error, sizeof(last_error), "%s%s%s", what, e != 0 ? ": " : "", reason);
    ERR_clear_error();
}

/* The session with this id; call with the lock held. */
static SSL *find(jlong id) {
    if (id < 0 || id >= session_count || sessions[id] == NULL) {
        snprintf(last_error, sizeof(last_error), "no SSL client %lld", (long long) id);
        return NULL;
    }
    return sessions[id];
}

/* The bytes from the buffer's position on. */
static unsigned char *buffer_data(JNIEnv *env, jobject buffer) {
    unsigned char *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL) {
        return NULL;
    }
    static jmethodID position;
    if (position == NULL) {
        position = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/nio/Buffer"), "position", "()I");
    }
    return address + (*env)->CallIntMethod(env, buffer, position);
}

/* Everything the session has written so far, or NULL if nothing. */
static jbyteArray take_output(JNIEnv *env, SSL *ssl) {
    BIO *wbio = SSL_get_wbio(ssl);
    int pending = (int) BIO_pending(wbio);
    if (pending <= 0) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, pending);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    BIO_read(wbio, bytes, pending);
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    return out;
}

static jlong create_context(JNIEnv *env, jbyteArray config, int dtls) {
    SSL_CTX *ctx = SSL_CTX_new(dtls ? DTLS_client_method() : TLS_client_method());
    if (ctx == NULL) {
        set_error("SSL_CTX_new");
        return -1;
    }
    /* The servers' own signatures are what the app trusts, so the chain is not checked. */
    SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);
    /* The config is the cipher list. */
    if (config != NULL) {
        jsize len = (*env)->GetArrayLength(env, config);
        char *ciphers = calloc(len + 1, 1);
        (*env)->GetByteArrayRegion(env, config, 0, len, (jbyte *) ciphers);
        int ok = len == 0 || SSL_CTX_set_cipher_list(ctx, ciphers);
        free(ciphers);
        if (!ok) {
            set_error("SSL_CTX_set_cipher_list");
            SSL_CTX_free(ctx);
            return -2;
        }
    }
    pthread_mutex_lock(&lock);
    SSL_CTX_free(contexts[dtls]);
    contexts[dtls] = ctx;
    pthread_mutex_unlock(&lock);
    return 0;
}

static jlong create_client(JNIEnv *env, jstring serverName, int dtls) {
    jlong id = -1;
    pthread_mutex_lock(&lock);
    if (contexts[dtls] == NULL) {
        snprintf(last_error, sizeof(last_error), "no SSL context");
        pthread_mutex_unlock(&lock);
        return -1;
    }
    SSL *ssl = SSL_new(contexts[dtls]);
    if (ssl == NULL) {
        set_error("SSL_new");
        pthread_mutex_unlock(&lock);
        return -1;
    }
    BIO *rbio = BIO_new(BIO_s_mem());
    BIO *wbio = BIO_new(BIO_s_mem());
    /* An empty input means "wait for more", not end of stream. */
    BIO_set_mem_eof_return(rbio, -1);
    SSL_set_bio(ssl, rbio, wbio);
    SSL_set_connect_state(ssl);
    if (dtls) {
        /* A memory BIO knows no MTU: take Ethernet's. */
        SSL_set_options(ssl, SSL_OP_NO_QUERY_MTU);
        DTLS_set_link_mtu(ssl, 1500);
    }
    if (serverName != NULL) {
        const char *name = (*env)->GetStringUTFChars(env, serverName, NULL);
        SSL_set_tlsext_host_name(ssl, name);
        (*env)->ReleaseStringUTFChars(env, serverName, name);
    }
    while (id + 1 < session_count && sessions[id + 1] != NULL) {
        id++;
    }
    id++;
    if (id == session_count) {
        session_count += 16;
        sessions = realloc(sessions, session_count * sizeof(SSL *));
        memset(sessions + id, 0, 16 * sizeof(SSL *));
    }
    sessions[id] = ssl;
    pthread_mutex_unlock(&lock);
    return id;
}

static jboolean destroy_client(jlong id) {
    pthread_mutex_lock(&lock);
    SSL *ssl = find(id);
    if (ssl != NULL) {
        SSL_free(ssl);
        sessions[id] = NULL;
    }
    pthread_mutex_unlock(&lock);
    return ssl != NULL;
}

static jint do_handshake(JNIEnv *env, jlong id, jobject data, jint length, jobject callback) {
    unsigned char *bytes = length > 0 ? buffer_data(env, data) : NULL;
    jint result;
    jbyteArray out = NULL;
    pthread_mutex_lock(&lock);
    SSL *ssl = find(id);
    if (ssl == NULL) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    if (bytes != NULL) {
        BIO_write(SSL_get_rbio(ssl), bytes, length);
    }
    int rc = SSL_do_handshake(ssl);
    if (rc == 1) {
        result = 1;
    } else {
        int err = SSL_get_error(ssl, rc);
        if (err == SSL_ERROR_WANT_READ || err == SSL_ERROR_WANT_WRITE) {
            result = 0;
        } else {
            set_error("SSL_do_handshake");
            result = -1;
        }
    }
    out = take_output(env, ssl);
    pthread_mutex_unlock(&lock);
    if (out != NULL) {
        jclass cls = (*env)->GetObjectClass(env, callback);
        jmethodID write = (*env)->GetMethodID(env, cls, "onWriteHandshakeData", "([B)V");
        (*env)->CallVoidMethod(env, callback, write, out);
    }
    return result;
}

static jbyteArray encrypt_data(JNIEnv *env, jlong id, jobject data, jint length) {
    unsigned char *bytes = buffer_data(env, data);
    jbyteArray out = NULL;
    pthread_mutex_lock(&lock);
    SSL *ssl = find(id);
    if (ssl != NULL) {
        if (bytes != NULL && SSL_write(ssl, bytes, length) > 0) {
            out = take_output(env, ssl);
        } else {
            set_error("SSL_write");
        }
    }
    pthread_mutex_unlock(&lock);
    return out;
}

static jbyteArray decrypt_data(JNIEnv *env, jlong id, jobject data, jint length) {
    unsigned char *bytes = buffer_data(env, data);
    unsigned char *plain = NULL;
    int size = 0;
    int failed = 0;
    pthread_mutex_lock(&lock);
    SSL *ssl = find(id);
    if (ssl == NULL || bytes == NULL) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    BIO_write(SSL_get_rbio(ssl), bytes, length);
    for (;;) {
        plain = realloc(plain, size + 16384);
        int rc = SSL_read(ssl, plain + size, 16384);
        if (rc > 0) {
            size += rc;
            continue;
        }
        int err = SSL_get_error(ssl, rc);
        if (err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE && err != SSL_ERROR_ZERO_RETURN) {
            set_error("SSL_read");
            failed = 1;
        }
        break;
    }
    pthread_mutex_unlock(&lock);
    jbyteArray out = NULL;
    if (!failed) {
        out = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) plain);
    }
    free(plain);
    return out;
}

static jboolean is_init_finished(jlong id) {
    pthread_mutex_lock(&lock);
    SSL *ssl = find(id);
    jboolean finished = ssl != NULL && SSL_is_init_finished(ssl);
    pthread_mutex_unlock(&lock);
    return finished;
}

static void destroy_context(int dtls) {
    pthread_mutex_lock(&lock);
    SSL_CTX_free(contexts[dtls]);
    contexts[dtls] = NULL;
    pthread_mutex_unlock(&lock);
}

/* The JNI entry points of one Java class, bound to its engine. */
#define ENGINE(CLASS, DTLS) \
JNIEXPORT jlong JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_createSSLContext( \
        JNIEnv *env, jobject self, jbyteArray config) { \
    return create_context(env, config, DTLS); \
} \
JNIEXPORT jlong JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_createSSLClientId( \
        JNIEnv *env, jobject self, jstring serverName) { \
    return create_client(env, serverName, DTLS); \
} \
JNIEXPORT jboolean JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_destroySSLClient( \
        JNIEnv *env, jobject self, jlong id) { \
    return destroy_client(id); \
} \
JNIEXPORT jint JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_doHandshake( \
        JNIEnv *env, jobject self, jlong id, jobject data, jint length, jobject callback) { \
    return do_handshake(env, id, data, length, callback); \
} \
JNIEXPORT jbyteArray JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_encrypt( \
        JNIEnv *env, jobject self, jlong id, jobject data, jint length) { \
    return encrypt_data(env, id, data, length); \
} \
JNIEXPORT jbyteArray JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_decrypt( \
        JNIEnv *env, jobject self, jlong id, jobject data, jint length) { \
    return decrypt_data(env, id, data, length); \
} \
JNIEXPORT jboolean JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_isInitFinished( \
        JNIEnv *env, jobject self, jlong id) { \
    return is_init_finished(id); \
} \
JNIEXPORT jstring JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_getLastErrorString( \
        JNIEnv *env, jobject self) { \
    return (*env)->NewStringUTF(env, last_error); \
} \
JNIEXPORT void JNICALL Java_net_welrania_protoconfid_sdk_vpn_encryption_##CLASS##_destroy( \
        JNIEnv *env, jobject self) { \
    destroy_context(DTLS); \
}

ENGINE(SSLEncryption, 0)
ENGINE(DTLSEncryption, 1)
