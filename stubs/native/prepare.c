/*
 * Stand-ins for the engine's natives in libbbprepare.so. Turning a game's executable into an
 * engine image, and reading the GPU of a device, are the engine's and the device's work, which is
 * not rebuilt here. prepareGame writes what the launcher reads back: <outDir>/boot-linked.bin, a
 * 16-byte header whose bytes 8..15 hold the little-endian size of the segment that follows (the
 * executable's bytes as they are), and <outDir>/content.bin naming the executable. gpuChipId
 * answers 0: no Adreno GPU.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static const char *prepare(const char *dir, const char *content, const char *out) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, content);
    FILE *in = fopen(path, "rb");
    if (!in) return "cannot open the executable";
    fseek(in, 0, SEEK_END);
    long size = ftell(in);
    fseek(in, 0, SEEK_SET);
    unsigned char *data = size > 0 ? malloc(size) : NULL;
    int read = data && fread(data, 1, size, in) == (size_t) size;
    fclose(in);
    if (!read) { free(data); return "cannot read the executable"; }
    unsigned char header[16] = {'B', 'B', 'L', 'I', 'N', 'K', 'E', 'D'};
    for (int i = 0; i < 8; i++) header[8 + i] = (unsigned char) ((unsigned long long) size >> (8 * i));
    snprintf(path, sizeof path, "%s/boot-linked.bin", out);
    FILE *boot = fopen(path, "wb");
    int ok = boot && fwrite(header, 1, 16, boot) == 16 && fwrite(data, 1, size, boot) == (size_t) size;
    if (boot && fclose(boot) != 0) ok = 0;
    free(data);
    if (!ok) return "cannot write boot-linked.bin";
    snprintf(path, sizeof path, "%s/content.bin", out);
    FILE *profile = fopen(path, "wb");
    ok = profile && fprintf(profile, "%s\n%ld\n", content, size) > 0;
    if (profile && fclose(profile) != 0) ok = 0;
    return ok ? NULL : "cannot write content.bin";
}

JNIEXPORT jstring JNICALL Java_dev_obterix_game_Launcher_prepareGame(
        JNIEnv *env, jclass cls, jstring gameDir, jstring content, jstring outDir) {
    const char *dir = (*env)->GetStringUTFChars(env, gameDir, NULL);
    const char *name = (*env)->GetStringUTFChars(env, content, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outDir, NULL);
    const char *error = prepare(dir, name, out);
    (*env)->ReleaseStringUTFChars(env, gameDir, dir);
    (*env)->ReleaseStringUTFChars(env, content, name);
    (*env)->ReleaseStringUTFChars(env, outDir, out);
    return error ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT jlong JNICALL Java_dev_obterix_game_Launcher_gpuChipId(JNIEnv *env, jclass cls) {
    return 0;
}
