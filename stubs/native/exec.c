/*
 * Stand-in for libExec.so, the box's small process library behind com.zallalio.aging.Exec: starts
 * a command given as "path argv0 args..." (split on spaces), hands back one descriptor that
 * carries the command's stdout and stderr, waits for it and closes the descriptor.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_zallalio_aging_Exec_##name

static jfieldID fd_field(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    return (*env)->GetFieldID(env, cls, "fd", "I");
}

NATIVE(jobject, createSubprocessV)(JNIEnv *env, jclass cls, jstring cmd, jintArray pid_out) {
    const char *chars = (*env)->GetStringUTFChars(env, cmd, NULL);
    char *line = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, cmd, chars);

    char *argv[64];
    int argc = 0;
    char *path = strtok(line, " ");
    for (char *tok = strtok(NULL, " "); tok != NULL && argc < 63; tok = strtok(NULL, " ")) {
        argv[argc++] = tok;
    }
    argv[argc] = NULL;

    int fds[2];
    if (path == NULL || argc == 0 || pipe(fds) != 0) {
        free(line);
        return NULL;
    }
    pid_t pid = fork();
    if (pid == 0) {
        dup2(fds[1], 1);
        dup2(fds[1], 2);
        close(fds[0]);
        close(fds[1]);
        execv(path, argv);
        _exit(127);
    }
    close(fds[1]);
    free(line);
    if (pid < 0) {
        close(fds[0]);
        return NULL;
    }
    jint value = pid;
    (*env)->SetIntArrayRegion(env, pid_out, 0, 1, &value);

    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fd = (*env)->NewObject(env, fd_class, (*env)->GetMethodID(env, fd_class, "<init>", "()V"));
    (*env)->SetIntField(env, fd, fd_field(env), fds[0]);
    return fd;
}

NATIVE(void, close)(JNIEnv *env, jclass cls, jobject fd) {
    jint value = (*env)->GetIntField(env, fd, fd_field(env));
    if (value >= 0) {
        close(value);
        (*env)->SetIntField(env, fd, fd_field(env), -1);
    }
}

NATIVE(jint, waitFor)(JNIEnv *env, jclass cls, jint pid) {
    int status = 0;
    if (waitpid(pid, &status, 0) < 0) {
        return -1;
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
