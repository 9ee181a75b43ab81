/*
 * Stand-in for the TV box's key-burning library (libkeyburn.so, a device piece that is not
 * rebuilt here), with the natives that com.zallalio.qa.SNActivity declares.
 *
 * It answers from what it is given, as the box's library does: SNActivity writes into
 * /data/<key>.txt the path of each key file on the key USB stick (and the MAC into
 * /data/mac.txt); burnkey() "burns" each key whose file exists and can be read, and the flags
 * report that: a key is present when its file exists, burned after burnkey() found it, matched
 * when the file holds the MAC of /data/mac.txt. Nothing is written to any secure storage.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DATA_DIR "/data/"

enum { WIDEVINE, HDCP, HDCP22, PLAYREADY, ATTEST, CUSTOMER, KEY_COUNT };

static const char *PATH_FILES[KEY_COUNT] = {
    "widevine.txt", "hdcpkey.txt", "hdcpkey22.txt", "playready_priv.txt", "attestkey.txt", "customer.txt"
};
static int burned[KEY_COUNT];
static char dtv_path[4096];

/* The first line of a file, trimmed, into buf; 0 when it cannot be read. */
static int read_line(const char *path, char *buf, size_t size) {
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return 0;
    }
    if (fgets(buf, (int) size, f) == NULL) {
        buf[0] = '\0';
    }
    fclose(f);
    size_t n = strlen(buf);
    while (n > 0 && isspace((unsigned char) buf[n - 1])) {
        buf[--n] = '\0';
    }
    return 1;
}

/* The key file that /data/<key>.txt names, into buf; 0 when none is named. */
static int key_path(int key, char *buf, size_t size) {
    char path_file[256];
    snprintf(path_file, sizeof path_file, DATA_DIR "%s", PATH_FILES[key]);
    return read_line(path_file, buf, size) && buf[0] != '\0';
}

/* 0 when the key file opens, else the negated errno. */
static int open_key(int key) {
    char path[4096];
    if (!key_path(key, path, sizeof path)) {
        return -ENOENT;
    }
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -errno;
    }
    fclose(f);
    return 0;
}

/* 1 when the key file holds the MAC of /data/mac.txt, in any case. */
static int key_matches_mac(int key) {
    char path[4096], mac[256], buf[4096];
    if (!key_path(key, path, sizeof path) || !read_line(DATA_DIR "mac.txt", mac, sizeof mac) || mac[0] == '\0') {
        return 0;
    }
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return 0;
    }
    size_t n = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[n] = '\0';
    for (size_t i = 0; i < n; i++) {
        buf[i] = (char) toupper((unsigned char) buf[i]);
    }
    for (size_t i = 0; mac[i]; i++) {
        mac[i] = (char) toupper((unsigned char) mac[i]);
    }
    return strstr(buf, mac) != NULL;
}

/* 0 when the folder given to DTVSecurityKey_Write holds a *_DTVSecurity file. */
static int dtv_check(void) {
    DIR *dir = opendir(dtv_path);
    if (dir == NULL) {
        return -1;
    }
    int found = 0;
    struct dirent *entry;
    while (!found && (entry = readdir(dir)) != NULL) {
        size_t n = strlen(entry->d_name);
        found = n > 12 && strcmp(entry->d_name + n - 12, "_DTVSecurity") == 0;
    }
    closedir(dir);
    return found ? 0 : -1;
}

#define NATIVE(name) JNIEXPORT jint JNICALL Java_com_zallalio_qa_SNActivity_##name

NATIVE(burnkey)(JNIEnv *env, jobject self) {
    int count = 0;
    for (int key = 0; key < KEY_COUNT; key++) {
        burned[key] = open_key(key) == 0;
        count += burned[key];
    }
    return count;
}

NATIVE(KeyprovisionQuery)(JNIEnv *env, jobject self, jint type) {
    switch (type) {
    case 17: return burned[WIDEVINE];
    case 49: return burned[HDCP];
    case 50: return burned[HDCP22];
    case 33: case 34: return burned[PLAYREADY];
    case 66: return burned[ATTEST];
    default: return 0;
    }
}

NATIVE(Supportvsplatform)(JNIEnv *env, jobject self) { return 1; }

NATIVE(Widevinekeyfileexist)(JNIEnv *env, jobject self) { return open_key(WIDEVINE) == 0; }
NATIVE(Hdcpkeyfileexist)(JNIEnv *env, jobject self) { return open_key(HDCP) == 0; }
NATIVE(Hdcpkeyfileexist22)(JNIEnv *env, jobject self) { return open_key(HDCP22) == 0; }
NATIVE(Playreadyfileexist)(JNIEnv *env, jobject self) { return open_key(PLAYREADY) == 0; }
NATIVE(Attestationfileexist)(JNIEnv *env, jobject self) { return open_key(ATTEST) == 0; }
NATIVE(Cusomerkeyexistflag)(JNIEnv *env, jobject self) { return open_key(CUSTOMER) == 0; }

NATIVE(Widevinekeywriteflag)(JNIEnv *env, jobject self) { return burned[WIDEVINE]; }
NATIVE(Hdcpkeywriteflag)(JNIEnv *env, jobject self) { return burned[HDCP]; }
NATIVE(Hdcpkeywriteflag22)(JNIEnv *env, jobject self) { return burned[HDCP22]; }
NATIVE(Playreadywriteflag)(JNIEnv *env, jobject self) { return burned[PLAYREADY]; }
NATIVE(Attestationwriteflag)(JNIEnv *env, jobject self) { return burned[ATTEST]; }
NATIVE(Customerkeywriteflag)(JNIEnv *env, jobject self) { return burned[CUSTOMER]; }

NATIVE(Widevinekeymatchflag)(JNIEnv *env, jobject self) { return key_matches_mac(WIDEVINE); }
NATIVE(Customerkeymatchflag)(JNIEnv *env, jobject self) { return key_matches_mac(CUSTOMER); }

NATIVE(Hdcpkeyopennodeflag)(JNIEnv *env, jobject self) { return open_key(HDCP); }
NATIVE(Attestationopennodeflag)(JNIEnv *env, jobject self) { return open_key(ATTEST); }

NATIVE(DTVSecurityKey_Write)(JNIEnv *env, jobject self, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(dtv_path, sizeof dtv_path, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    DIR *dir = opendir(dtv_path);
    if (dir == NULL) {
        return -1;
    }
    closedir(dir);
    return 0;
}

NATIVE(DTVSecurityKey_Check)(JNIEnv *env, jobject self) { return dtv_check(); }
NATIVE(DTVSecurityKey_RandomCheck)(JNIEnv *env, jobject self) { return dtv_check(); }
