/*
 * Native methods of kindle.test.jni.JniLibrary.
 */
#define _GNU_SOURCE /* strtod_l */
#include <jni.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>

/* True when the text is a decimal number greater than 100; text that is no number gives false. */
JNIEXPORT jboolean JNICALL Java_kindle_test_jni_JniLibrary_isGreaterThan100(JNIEnv *env, jobject obj, jstring inStr)
{
	if (inStr == NULL) {
		return JNI_FALSE;
	}
	const char *str = (*env)->GetStringUTFChars(env, inStr, NULL);
	if (str == NULL) {
		return JNI_FALSE;
	}
	/* the C locale, so the decimal point is '.' whatever the process's locale */
	locale_t c_locale = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0);
	char *end;
	double value = strtod_l(str, &end, c_locale);
	jboolean result = (end != str && *end == '\0' && value > 100.0) ? JNI_TRUE : JNI_FALSE;
	freelocale(c_locale);
	(*env)->ReleaseStringUTFChars(env, inStr, str);
	return result;
}

/* The text in upper case when isUpperCase is true, else in lower case; only ASCII letters change. */
JNIEXPORT jstring JNICALL Java_kindle_test_jni_JniLibrary_converCase(JNIEnv *env, jobject obj, jboolean isUpperCase, jstring inStr)
{
	if (inStr == NULL) {
		return NULL;
	}
	const char *str = (*env)->GetStringUTFChars(env, inStr, NULL);
	if (str == NULL) {
		return NULL;
	}
	jsize len = (*env)->GetStringUTFLength(env, inStr);
	char *buf = malloc(len + 1);
	if (buf == NULL) {
		(*env)->ReleaseStringUTFChars(env, inStr, str);
		return NULL;
	}
	for (jsize i = 0; i <= len; i++) {
		char c = str[i];
		if (isUpperCase && c >= 'a' && c <= 'z') {
			c = c - 'a' + 'A';
		}
		else if (!isUpperCase && c >= 'A' && c <= 'Z') {
			c = c - 'A' + 'a';
		}
		buf[i] = c;
	}
	(*env)->ReleaseStringUTFChars(env, inStr, str);
	jstring result = (*env)->NewStringUTF(env, buf);
	free(buf);
	return result;
}

/* The sum of the five numbers as decimal text, added in 64 bits. */
JNIEXPORT jstring JNICALL Java_kindle_test_jni_JniLibrary_add5Numbers(JNIEnv *env, jobject obj, jint no1, jint no2, jint no3, jint no4, jint no5)
{
	char buf[32];
	long long sum = (long long) no1 + no2 + no3 + no4 + no5;
	snprintf(buf, sizeof buf, "%lld", sum);
	return (*env)->NewStringUTF(env, buf);
}
