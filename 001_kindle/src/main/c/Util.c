/*
 * Native methods of com.torvolor.util.fs.Util: filesystem operations through POSIX calls.
 */
#include <jni.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define WRITE_BITS (S_IWUSR | S_IWGRP | S_IWOTH)

/* Removes every write bit of the file's mode, or sets the owner's one; true when chmod succeeded. */
static jboolean changeWriteBits(JNIEnv *env, jstring path, int writable)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL) {
		return JNI_FALSE;
	}
	struct stat st;
	jboolean result = stat(p, &st) == 0
		&& chmod(p, writable ? (st.st_mode & 07777) | S_IWUSR : (st.st_mode & 07777) & ~WRITE_BITS) == 0;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_torvolor_util_fs_Util_setReadOnly(JNIEnv *env, jobject obj, jstring path)
{
	return changeWriteBits(env, path, 0);
}

JNIEXPORT jboolean JNICALL Java_com_torvolor_util_fs_Util_clearReadOnly(JNIEnv *env, jobject obj, jstring path)
{
	return changeWriteBits(env, path, 1);
}

/* True when the file exists and its mode has no write bit, whoever asks. */
JNIEXPORT jboolean JNICALL Java_com_torvolor_util_fs_Util_isReadOnly(JNIEnv *env, jobject obj, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL) {
		return JNI_FALSE;
	}
	struct stat st;
	jboolean result = stat(p, &st) == 0 && (st.st_mode & WRITE_BITS) == 0;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return result;
}

/* open(2) with the caller's flags, creating with mode 0666 less the umask; the descriptor or -1. */
JNIEXPORT jint JNICALL Java_com_torvolor_util_fs_Util_openFile(JNIEnv *env, jobject obj, jstring pathName, jint flags)
{
	const char *p = (*env)->GetStringUTFChars(env, pathName, NULL);
	if (p == NULL) {
		return -1;
	}
	int fd = open(p, flags, 0666);
	(*env)->ReleaseStringUTFChars(env, pathName, p);
	return fd;
}

/* The filesystem's free (available) or total size in KiB from statvfs, or -1 when it fails. */
static jint kib(JNIEnv *env, jstring path, int available)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL) {
		return -1;
	}
	struct statvfs vfs;
	int rc = statvfs(p, &vfs);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (rc != 0) {
		return -1;
	}
	unsigned long long blocks = available ? vfs.f_bavail : vfs.f_blocks;
	return (jint) (blocks * vfs.f_frsize / 1024);
}

JNIEXPORT jint JNICALL Java_com_torvolor_util_fs_Util_getFreeSpace(JNIEnv *env, jobject obj, jstring path)
{
	return kib(env, path, 1);
}

JNIEXPORT jint JNICALL Java_com_torvolor_util_fs_Util_getCapacity(JNIEnv *env, jobject obj, jstring path)
{
	return kib(env, path, 0);
}

/* Flushes the filesystems' pending writes. */
JNIEXPORT void JNICALL Java_com_torvolor_util_fs_Util_flushPendingWrites(JNIEnv *env, jobject obj)
{
	sync();
}
