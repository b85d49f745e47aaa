/*
 * Native library "bitlocker" behind NativeBridge: unlocks a BitLocker volume (metadata version 2)
 * with a password or a recovery key and decrypts its sectors. The drive is read only through
 * NativeBridge.readRaw, that is through the app's UsbMassStorage. Crypto from OpenSSL's libcrypto.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/sha.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RESULT_UNLOCKED 0
#define RESULT_WRONG_SECRET 1
#define RESULT_ERROR (-1)
#define METADATA_AREA 65536

static const unsigned char BITLOCKER_GUID[16] = {
    0x3B, 0xD6, 0x67, 0x49, 0x29, 0x2E, 0xD8, 0x4A, 0x83, 0x99, 0xF6, 0xA3, 0x39, 0xE3, 0xD0, 0x01};

static struct {
    uint64_t start, size;          /* the volume on the drive, in bytes */
    int unlocked;
    int method;
    uint64_t encrypted_size;
    uint32_t sector_size;
    uint64_t metadata[3];
    uint64_t header_offset;
    uint32_t header_sectors;
    unsigned char key[64], tweak_key[32];
} S;
static char last_error[256] = "";
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct { JNIEnv *env; jclass cls; jmethodID read_raw; } io_t;

static void set_error(const char *msg) { snprintf(last_error, sizeof last_error, "%s", msg); }

static uint16_t u16(const unsigned char *p) { return (uint16_t)(p[0] | p[1] << 8); }
static uint32_t u32(const unsigned char *p) { return u16(p) | (uint32_t)u16(p + 2) << 16; }
static uint64_t u64(const unsigned char *p) { return u32(p) | (uint64_t)u32(p + 4) << 32; }

static io_t io_for(JNIEnv *env, jobject thiz) {
    io_t io = {env, (*env)->GetObjectClass(env, thiz), NULL};
    io.read_raw = (*env)->GetStaticMethodID(env, io.cls, "readRaw", "(J[BI)I");
    return io;
}

/* Reads len bytes at byte offset off of the volume through NativeBridge.readRaw. */
static int read_volume(io_t *io, uint64_t off, unsigned char *out, size_t len) {
    JNIEnv *env = io->env;
    if (off + len > S.size) { set_error("Read beyond the end of the volume."); return -1; }
    jbyteArray buf = (*env)->NewByteArray(env, (jsize)len);
    if (buf == NULL) { (*env)->ExceptionClear(env); set_error("Out of memory."); return -1; }
    jint n = (*env)->CallStaticIntMethod(env, io->cls, io->read_raw, (jlong)(S.start + off), buf, (jint)len);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); n = -1; }
    if (n == (jint)len) (*env)->GetByteArrayRegion(env, buf, 0, (jsize)len, (jbyte *)out);
    (*env)->DeleteLocalRef(env, buf);
    if (n != (jint)len) { set_error("Reading the drive failed."); return -1; }
    return 0;
}

static int aes_ecb(const unsigned char *key, int key_len, const unsigned char *in, unsigned char *out, size_t len) {
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n = 0, ok = c && EVP_EncryptInit_ex(c, key_len == 16 ? EVP_aes_128_ecb() : EVP_aes_256_ecb(), NULL, key, NULL) &&
        EVP_CIPHER_CTX_set_padding(c, 0) && EVP_EncryptUpdate(c, out, &n, in, (int)len);
    EVP_CIPHER_CTX_free(c);
    return ok ? 0 : -1;
}

/* AES-256-CCM entry (value type 5): nonce at 8, MAC at 20, ciphertext from 36. 1 = tag failed. */
static int ccm_decrypt(const unsigned char *key, const unsigned char *entry, size_t entry_len, unsigned char *out) {
    if (entry_len <= 36) return -1;
    int len = (int)(entry_len - 36), n = 0;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int ok = c && EVP_DecryptInit_ex(c, EVP_aes_256_ccm(), NULL, NULL, NULL) &&
        EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_CCM_SET_IVLEN, 12, NULL) &&
        EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_CCM_SET_TAG, 16, (void *)(entry + 20)) &&
        EVP_DecryptInit_ex(c, NULL, NULL, key, entry + 8);
    int tag_ok = ok && EVP_DecryptUpdate(c, out, &n, entry + 36, len) > 0;
    EVP_CIPHER_CTX_free(c);
    if (!ok) return -1;
    return tag_ok ? len : -2;
}

/* UTF-8 to UTF-16LE; returns the byte length written. */
static size_t utf16le(const unsigned char *s, size_t len, unsigned char *out) {
    size_t o = 0;
    for (size_t i = 0; i < len;) {
        uint32_t cp = s[i];
        int extra = cp >= 0xF0 ? 3 : cp >= 0xE0 ? 2 : cp >= 0xC0 ? 1 : 0;
        if (extra) cp &= 0x3F >> extra;
        i++;
        for (int k = 0; k < extra && i < len; k++, i++) cp = cp << 6 | (s[i] & 0x3F);
        if (cp >= 0x10000) {
            cp -= 0x10000;
            uint16_t hi = (uint16_t)(0xD800 | cp >> 10), lo = (uint16_t)(0xDC00 | (cp & 0x3FF));
            out[o++] = hi & 0xFF; out[o++] = hi >> 8; out[o++] = lo & 0xFF; out[o++] = lo >> 8;
        } else {
            out[o++] = cp & 0xFF; out[o++] = (cp >> 8) & 0xFF;
        }
    }
    return o;
}

/* Initial hash of a 48-digit recovery key; -1 when it is not a valid one. */
static int recovery_hash(const char *key, size_t len, unsigned char hash[32]) {
    unsigned char bytes[16];
    size_t i = 0;
    for (int g = 0; g < 8; g++) {
        uint32_t v = 0;
        for (int d = 0; d < 6; d++, i++) {
            if (i >= len || key[i] < '0' || key[i] > '9') return -1;
            v = v * 10 + (uint32_t)(key[i] - '0');
        }
        if (g < 7 && (i >= len || key[i++] != '-')) return -1;
        if (v % 11 != 0 || v / 11 >= 65536) return -1;
        bytes[2 * g] = (v / 11) & 0xFF;
        bytes[2 * g + 1] = (unsigned char)((v / 11) >> 8);
    }
    if (i != len) return -1;
    SHA256(bytes, 16, hash);
    return 0;
}

static void stretch(const unsigned char initial[32], const unsigned char salt[16], unsigned char key[32]) {
    unsigned char buf[88] = {0};
    memcpy(buf + 32, initial, 32);
    memcpy(buf + 64, salt, 16);
    for (uint64_t counter = 0; counter < 0x100000; counter++) {
        for (int k = 0; k < 8; k++) buf[80 + k] = (unsigned char)(counter >> (8 * k));
        SHA256(buf, 88, buf);
    }
    memcpy(key, buf, 32);
}

static int rotl(uint32_t v, int n) { return n ? (int)(v << n | v >> (32 - n)) : (int)v; }

/* Decrypts one sector in place; offset is the byte offset that its IV or tweak is made from. */
static int decrypt_sector(unsigned char *d, uint64_t offset) {
    uint32_t ss = S.sector_size;
    unsigned char block[16] = {0}, iv[16];
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n = 0, ok;
    if (S.method == 0x8004 || S.method == 0x8005) {
        uint64_t sector = offset / ss;
        for (int k = 0; k < 8; k++) block[k] = (unsigned char)(sector >> (8 * k));
        ok = c && EVP_DecryptInit_ex(c, S.method == 0x8004 ? EVP_aes_128_xts() : EVP_aes_256_xts(), NULL, S.key, block) &&
            EVP_DecryptUpdate(c, d, &n, d, (int)ss);
        EVP_CIPHER_CTX_free(c);
        return ok ? 0 : -1;
    }
    int klen = (S.method == 0x8000 || S.method == 0x8002) ? 16 : 32;
    for (int k = 0; k < 8; k++) block[k] = (unsigned char)(offset >> (8 * k));
    ok = c && aes_ecb(S.key, klen, block, iv, 16) == 0 &&
        EVP_DecryptInit_ex(c, klen == 16 ? EVP_aes_128_cbc() : EVP_aes_256_cbc(), NULL, S.key, iv) &&
        EVP_CIPHER_CTX_set_padding(c, 0) && EVP_DecryptUpdate(c, d, &n, d, (int)ss);
    EVP_CIPHER_CTX_free(c);
    if (!ok) return -1;
    if (S.method == 0x8000 || S.method == 0x8001) {
        static const int rb[4] = {0, 10, 0, 25}, ra[4] = {9, 0, 13, 0};
        int words = (int)(ss / 4);
        uint32_t w[4096 / 4]; /* try_unlock allows sectors of at most 4096 bytes */
        unsigned char sector_key[32], b2[16];
        memcpy(w, d, ss);
        for (int r = 0; r < 3; r++)
            for (int i = 0; i < words; i++) w[i] += w[(i + 2) % words] ^ (uint32_t)rotl(w[(i + 5) % words], rb[i % 4]);
        for (int r = 0; r < 5; r++)
            for (int i = 0; i < words; i++)
                w[i] += w[(i - 2 + words) % words] ^ (uint32_t)rotl(w[(i - 5 + words) % words], ra[i % 4]);
        memcpy(d, w, ss);
        memcpy(b2, block, 16);
        b2[15] = 0x80;
        if (aes_ecb(S.tweak_key, klen, block, sector_key, 16) || aes_ecb(S.tweak_key, klen, b2, sector_key + 16, 16)) return -1;
        for (uint32_t i = 0; i < ss; i++) d[i] ^= sector_key[i % 32];
    }
    return 0;
}

/* Walks the entries in [p, end) and returns the first of the given entry and value type. */
static const unsigned char *find_entry(const unsigned char *p, const unsigned char *end, int type, int value_type,
                                       const unsigned char *after) {
    while (p + 8 <= end) {
        uint16_t size = u16(p);
        if (size < 8 || p + size > end) break;
        if (p > after && (type < 0 || u16(p + 2) == type) && u16(p + 4) == value_type) return p;
        p += size;
    }
    return NULL;
}

static int try_unlock(io_t *io, const unsigned char *secret, size_t len, int recovery) {
    unsigned char boot[512], head[112], initial[32];
    if (read_volume(io, 0, boot, 512)) return RESULT_ERROR;
    int at = memcmp(boot + 160, BITLOCKER_GUID, 16) == 0 ? 176 : memcmp(boot + 424, BITLOCKER_GUID, 16) == 0 ? 440 : 0;
    if (memcmp(boot + 3, "-FVE-FS-", 8) != 0 || at == 0) { set_error("Not a BitLocker volume."); return RESULT_ERROR; }
    S.sector_size = u16(boot + 11);
    if (S.sector_size < 512 || S.sector_size > 4096 || S.sector_size % 16) { set_error("Unusual sector size."); return RESULT_ERROR; }
    for (int k = 0; k < 3; k++) S.metadata[k] = u64(boot + at + 8 * k);

    if (recovery) {
        if (recovery_hash((const char *)secret, len, initial)) { set_error("Not a valid recovery key."); return RESULT_WRONG_SECRET; }
    } else {
        unsigned char *wide = malloc(len * 2 + 2), once[32];
        if (!wide) { set_error("Out of memory."); return RESULT_ERROR; }
        SHA256(wide, utf16le(secret, len, wide), once);
        free(wide);
        SHA256(once, 32, initial);
    }

    int result = RESULT_ERROR;
    set_error("No valid BitLocker metadata block.");
    for (int k = 0; k < 3 && result == RESULT_ERROR; k++) {
        uint64_t mo = S.metadata[k];
        if (read_volume(io, mo, head, sizeof head) || memcmp(head, "-FVE-FS-", 8) != 0 || u16(head + 10) != 2) continue;
        uint32_t total = u32(head + 64);
        if (total < 48 || total > METADATA_AREA - 64) continue;
        unsigned char *meta = malloc(64 + total);
        if (!meta) break;
        if (read_volume(io, mo, meta, 64 + total)) { free(meta); continue; }
        S.encrypted_size = u64(meta + 16);
        S.header_sectors = u32(meta + 28);
        S.header_offset = u64(meta + 56);
        S.method = u16(meta + 64 + 36);
        const unsigned char *start = meta + 64 + 48, *end = meta + 64 + total;
        const unsigned char *hb = find_entry(start, end, 0x000F, 0x000F, start - 1);
        if (hb && u16(hb) >= 24) S.header_offset = u64(hb + 8);

        unsigned char vmk[64], fvek[128];
        int have_vmk = 0, tried = 0;
        for (const unsigned char *v = start - 1; (v = find_entry(start, end, 2, 8, v)) != NULL;) {
            const unsigned char *v_end = v + u16(v);
            if (u16(v) < 36 || u16(v + 34) != (recovery ? 0x0800 : 0x2000)) continue;
            const unsigned char *st = find_entry(v + 36, v_end, -1, 3, v + 35);
            const unsigned char *enc = find_entry(v + 36, v_end, -1, 5, v + 35);
            if (!st || !enc || u16(st) < 28 || u16(enc) > 36 + sizeof vmk) continue;
            unsigned char key[32];
            tried = 1;
            stretch(initial, st + 12, key);
            int n = ccm_decrypt(key, enc, u16(enc), vmk);
            if (n >= 44 && u16(vmk + 4) == 1) { have_vmk = 1; break; }
        }
        const unsigned char *fe = find_entry(start, end, 3, 5, start - 1);
        if (!tried) {
            set_error(recovery ? "The volume has no recovery-key protector." : "The volume has no password protector.");
        } else if (!have_vmk) {
            set_error(recovery ? "Wrong recovery key." : "Wrong password.");
            result = RESULT_WRONG_SECRET;
        } else if (!fe || u16(fe) > 36 + sizeof fvek) {
            set_error("The volume key entry is missing.");
        } else {
            int n = ccm_decrypt(vmk + 12, fe, u16(fe), fvek);
            int need = S.method == 0x8002 ? 16 : S.method == 0x8003 || S.method == 0x8004 ? 32 : 64;
            if (S.method < 0x8000 || S.method > 0x8005) {
                set_error("Unsupported encryption method.");
            } else if (n < 12 + need) {
                set_error("The volume key could not be decrypted.");
            } else {
                memset(S.key, 0, sizeof S.key);
                memset(S.tweak_key, 0, sizeof S.tweak_key);
                memcpy(S.key, fvek + 12, need);
                /* With the diffuser the FVEK is the key followed by the sector tweak key. */
                if (S.method == 0x8000 || S.method == 0x8001) memcpy(S.tweak_key, fvek + 12 + 32, 32);
                result = RESULT_UNLOCKED;
            }
        }
        free(meta);
    }
    return result;
}

static int in_metadata(uint64_t off) {
    for (int k = 0; k < 3; k++)
        if (off >= S.metadata[k] && off < S.metadata[k] + METADATA_AREA) return 1;
    return S.header_offset && off >= S.header_offset && off < S.header_offset + (uint64_t)S.header_sectors * S.sector_size;
}

JNIEXPORT void JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_setVolume(
        JNIEnv *env, jobject thiz, jlong start_lba, jlong sector_count, jint block_size) {
    pthread_mutex_lock(&lock);
    memset(&S, 0, sizeof S);
    S.start = (uint64_t)start_lba * (uint64_t)block_size;
    S.size = (uint64_t)sector_count * (uint64_t)block_size;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_unlock(
        JNIEnv *env, jobject thiz, jbyteArray secret, jboolean is_recovery_key) {
    io_t io = io_for(env, thiz);
    jsize len = (*env)->GetArrayLength(env, secret);
    unsigned char *bytes = malloc((size_t)len + 1);
    if (!bytes) { set_error("Out of memory."); return RESULT_ERROR; }
    (*env)->GetByteArrayRegion(env, secret, 0, len, (jbyte *)bytes);
    pthread_mutex_lock(&lock);
    S.unlocked = 0;
    int r = S.size ? try_unlock(&io, bytes, (size_t)len, is_recovery_key) : RESULT_ERROR;
    if (!S.size) set_error("No volume was set.");
    if (r == RESULT_UNLOCKED) { S.unlocked = 1; last_error[0] = 0; }
    pthread_mutex_unlock(&lock);
    memset(bytes, 0, (size_t)len);
    free(bytes);
    return r;
}

static jbyteArray read_decrypted(JNIEnv *env, jobject thiz, jlong offset, jint size) {
    if (!S.unlocked) { set_error("The volume is locked."); return NULL; }
    if (offset < 0 || size < 0 || (uint64_t)offset + (uint64_t)size > S.encrypted_size) {
        set_error("Read beyond the end of the volume.");
        return NULL;
    }
    io_t io = io_for(env, thiz);
    uint32_t ss = S.sector_size;
    uint64_t a = (uint64_t)offset / ss * ss, b = ((uint64_t)offset + (uint64_t)size + ss - 1) / ss * ss;
    if (b > S.size) b = S.size;
    unsigned char *buf = malloc(b - a);
    if (!buf) { set_error("Out of memory."); return NULL; }
    /* The first sectors of the volume are kept, encrypted, at the volume-header offset: [a, mid) is
     * read from there, [mid, b) from its own place. */
    uint64_t relocated = (uint64_t)S.header_sectors * ss;
    uint64_t mid = a < relocated ? (b < relocated ? b : relocated) : a;
    int ok = (mid == a || read_volume(&io, S.header_offset + a, buf, mid - a) == 0) &&
        (mid == b || read_volume(&io, mid, buf + (mid - a), b - mid) == 0);
    for (uint64_t off = a; ok && off < b; off += ss) {
        unsigned char *d = buf + (off - a);
        if (off < relocated) ok = decrypt_sector(d, S.header_offset + off) == 0;
        else if (in_metadata(off)) memset(d, 0, ss);
        else if (off < S.encrypted_size) ok = decrypt_sector(d, off) == 0;
    }
    jbyteArray out = NULL;
    if (ok) {
        out = (*env)->NewByteArray(env, size);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *)(buf + ((uint64_t)offset - a)));
    } else if (!last_error[0]) {
        set_error("Decryption failed.");
    }
    free(buf);
    return out;
}

/* Holds the lock for the whole read, so close() cannot clear the volume's state in the middle of it. */
JNIEXPORT jbyteArray JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_readDecrypted(
        JNIEnv *env, jobject thiz, jlong offset, jint size) {
    pthread_mutex_lock(&lock);
    jbyteArray out = read_decrypted(env, thiz, offset, size);
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jboolean JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_isUnlocked(JNIEnv *env, jobject thiz) {
    return S.unlocked ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_decryptedSize(JNIEnv *env, jobject thiz) {
    return S.unlocked ? (jlong)S.encrypted_size : 0;
}

JNIEXPORT jint JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_encryptionMethod(JNIEnv *env, jobject thiz) {
    return S.unlocked ? S.method : 0;
}

JNIEXPORT jstring JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_lastError(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jstring JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_version(JNIEnv *env, jobject thiz) {
    char v[128];
    snprintf(v, sizeof v, "bitlocker 1.0 (%s)", OpenSSL_version(OPENSSL_VERSION));
    return (*env)->NewStringUTF(env, v);
}

JNIEXPORT void JNICALL Java_hr_norrelia_simplebitlockerreader_NativeBridge_close(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    memset(&S, 0, sizeof S);
    pthread_mutex_unlock(&lock);
}
