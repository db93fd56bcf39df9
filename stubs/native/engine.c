/*
 * Stand-in for the native engine and game, which are not rebuilt here. It implements every native
 * method that DEAndroidFrameworkActivity and DEAndroidFrameworkAudio declare and logs each call,
 * with its arguments, through android.util.Log under the tag DE_ENGINE. deFlip answers true until
 * Back (key code 4) has been pressed, as a game that quits on Back; deAndroidInit starts it again.
 * The audio pull fills the buffer with a square wave. Nothing is called back in the activity.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(cls, name) Java_com_vellaro_androidframework_##cls##_##name
#define ACT(name) FN(DEAndroidFrameworkActivity, name)
#define AUDIO(name) FN(DEAndroidFrameworkAudio, name)

static int running = 1;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[1024];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "DE_ENGINE"), (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buf, so it can be logged. */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

JNIEXPORT void JNICALL ACT(deAndroidInit)(JNIEnv *env, jclass c, jobject assets, jint width, jint height, jint depth, jobject activity)
{
	running = 1;
	say(env, "init %d %d %d assets=%s activity=%s", width, height, depth, assets ? "yes" : "null", activity ? "yes" : "null");
}

JNIEXPORT jboolean JNICALL ACT(deFlip)(JNIEnv *env, jclass c, jobject bitmap)
{
	say(env, "flip %s -> %s", bitmap ? "bitmap" : "null", running ? "true" : "false");
	return running;
}

JNIEXPORT void JNICALL ACT(deConfigurationChanged)(JNIEnv *env, jclass c, jint width, jint height)
{
	say(env, "config %d %d", width, height);
}

JNIEXPORT jboolean JNICALL ACT(deTouchDown)(JNIEnv *env, jclass c, jint pointerId, jint x, jint y)
{
	say(env, "down %d %d %d", pointerId, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACT(deTouchUp)(JNIEnv *env, jclass c, jint pointerId, jint x, jint y)
{
	say(env, "up %d %d %d", pointerId, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACT(deTouchDrag)(JNIEnv *env, jclass c, jint pointerId, jint x, jint y)
{
	say(env, "drag %d %d %d", pointerId, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACT(deKeyDown)(JNIEnv *env, jclass c, jint keyCode, jint unicode)
{
	if (keyCode == 4)
		running = 0;
	say(env, "keydown %d %d", keyCode, unicode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACT(deKeyUp)(JNIEnv *env, jclass c, jint keyCode, jint unicode)
{
	say(env, "keyup %d %d", keyCode, unicode);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL ACT(deSetActive)(JNIEnv *env, jclass c, jint active)
{
	say(env, "active %d", active);
}

JNIEXPORT void JNICALL ACT(deShutdown)(JNIEnv *env, jclass c)
{
	say(env, "shutdown");
}

JNIEXPORT void JNICALL ACT(deTextInputComplete)(JNIEnv *env, jclass c, jstring s, jboolean cancelled)
{
	char buf[512];
	say(env, "text \"%s\" cancelled=%d", text(env, s, buf, sizeof buf), cancelled);
}

JNIEXPORT void JNICALL ACT(fbLoggedIn)(JNIEnv *env, jclass c, jboolean loggedIn, jboolean cancelled, jstring id, jstring email, jstring token, jlong userData)
{
	char idBuf[256], emailBuf[256], tokenBuf[256];
	say(env, "fb loggedIn=%d cancelled=%d id=\"%s\" email=\"%s\" token=\"%s\" user_data=%lld", loggedIn, cancelled,
		text(env, id, idBuf, sizeof idBuf), text(env, email, emailBuf, sizeof emailBuf),
		text(env, token, tokenBuf, sizeof tokenBuf), (long long)userData);
}

JNIEXPORT void JNICALL AUDIO(deAndroidAudioInit)(JNIEnv *env, jclass c, jobject audio)
{
	say(env, "audio init %s", audio ? "yes" : "null");
}

JNIEXPORT void JNICALL AUDIO(deAndroidAudioEnable)(JNIEnv *env, jclass c, jboolean enable)
{
	say(env, "audio enable %d", enable);
}

/* Not logged: the puller thread calls it in a tight loop. */
JNIEXPORT void JNICALL AUDIO(deAndroidAudioPullData)(JNIEnv *env, jclass c, jbyteArray target, jint size)
{
	static unsigned phase;
	jbyte *data = (*env)->GetByteArrayElements(env, target, NULL);
	for (jint n = 0; n < size; n++, phase++)
		data[n] = (phase / 64) % 2 ? 0x30 : -0x30;
	(*env)->ReleaseByteArrayElements(env, target, data, 0);
}
