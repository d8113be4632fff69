/*
 * Launcher.sfoValue: reads one key of <gameDir>/sce_sys/param.sfo (PSF: a 20-byte header, an
 * index table of 16-byte entries, a key table and a data table, all little-endian). Text values
 * come back as they are, integer values in decimal, and null when the file or key can't be read.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24;
}

static char *sfo_value(const char *dir, const char *key) {
    char path[4096];
    snprintf(path, sizeof path, "%s/sce_sys/param.sfo", dir);
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *sfo = size >= 20 && size < (16 << 20) ? malloc(size) : NULL;
    if (sfo && fread(sfo, 1, size, f) != (size_t) size) { free(sfo); sfo = NULL; }
    fclose(f);
    if (!sfo) return NULL;
    char *out = NULL;
    if (memcmp(sfo, "\0PSF", 4) == 0) {
        unsigned keys = le32(sfo + 8), data = le32(sfo + 12), count = le32(sfo + 16);
        for (unsigned i = 0; i < count && 20 + 16 * (i + 1) <= (unsigned long) size; i++) {
            const unsigned char *e = sfo + 20 + 16 * i;
            unsigned name = keys + le16(e), fmt = le16(e + 2), len = le32(e + 4);
            unsigned long at = (unsigned long) data + le32(e + 12);
            if (name >= (unsigned long) size
                    || strncmp((const char *) sfo + name, key, size - name) != 0
                    || at + len > (unsigned long) size)
                continue;
            if (fmt == 0x0404 && len >= 4) {
                out = malloc(16);
                snprintf(out, 16, "%u", le32(sfo + at));
            } else {
                out = malloc(len + 1);
                memcpy(out, sfo + at, len);
                out[len] = 0;
            }
            break;
        }
    }
    free(sfo);
    return out;
}

JNIEXPORT jstring JNICALL Java_dev_obterix_game_Launcher_sfoValue(
        JNIEnv *env, jclass cls, jstring gameDir, jstring key) {
    if (!gameDir || !key) return NULL;
    const char *dir = (*env)->GetStringUTFChars(env, gameDir, NULL);
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    char *value = sfo_value(dir, name);
    (*env)->ReleaseStringUTFChars(env, gameDir, dir);
    (*env)->ReleaseStringUTFChars(env, key, name);
    if (!value) return NULL;
    jstring result = (*env)->NewStringUTF(env, value);
    free(value);
    return result;
}
