/*
 * Stand-in for the ARDrawing engine's native library (ARDrawing.dll).
 * It does no image recognition: learn keeps a trackable built from the image size and the
 * stroke points, and tracking answers the identity matrix, so the drawing stays where it was drawn.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ERR_IMAGE 11          /* 영상 버퍼 크기 오류 */
#define ERR_NO_STROKE 12      /* 학습 영역(stroke) 없음 */
#define ERR_NO_LEARNED 13     /* 학습 데이터 없음 */
#define ERR_NOT_TRACKING 21   /* startTracking 전 호출 */
#define ERR_NO_TRACKABLE 22   /* trackable 미설정 */
#define ERR_NO_INPUT 23       /* 입력 영상 없음 */
#define ERR_BAD_TRACKABLE 24  /* trackable 형식 오류 */

static const char MAGIC[4] = {'A', 'R', 'D', 'T'};

static jbyte *learned = NULL;
static jint learnedLen = 0;
static jbyte *trackable = NULL;
static int tracking = 0;
static int hasInput = 0;
static jint lastIndex = 0;
static long lastInputMs = 0;

static long nowMs(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void drop(jbyte **p) {
	free(*p);
	*p = NULL;
}

/* type 1 은 width*height*3 바이트 RGB 버퍼 */
static int checkImage(JNIEnv *env, jbyteArray image, jint w, jint h, jint type) {
	if (image == NULL || type != 1 || w <= 0 || h <= 0) return ERR_IMAGE;
	return (*env)->GetArrayLength(env, image) == (jsize) w * h * 3 ? 0 : ERR_IMAGE;
}

/* trackable: "ARDT", width, height, point count, points (int) */
static int isTrackable(const jbyte *data, jint size) {
	jint header[3];
	if (data == NULL || size < 16 || memcmp(data, MAGIC, 4) != 0) return 0;
	memcpy(header, data + 4, sizeof(header));
	return header[2] >= 0 && size == 16 + header[2] * 4;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_nativeInit(JNIEnv *env, jclass cls, jobject lic, jstring addition) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_nativeDestroy(JNIEnv *env, jclass cls) {
	drop(&learned);
	drop(&trackable);
	learnedLen = 0;
	tracking = hasInput = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_checkLearnable(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h, jint type, jfloat backProjectionError) {
	return checkImage(env, image, w, h, type);
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_learn(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h, jint type, jintArray mask, jint radius, jintArray id) {
	long start = nowMs();
	int rc = checkImage(env, image, w, h, type);
	if (rc != 0) return rc;
	jint n = mask == NULL ? 0 : (*env)->GetArrayLength(env, mask);
	if (n == 0 || radius <= 0) return ERR_NO_STROKE;
	drop(&learned);
	learnedLen = 16 + n * 4;
	learned = malloc(learnedLen);
	jint header[3] = {w, h, n};
	memcpy(learned, MAGIC, 4);
	memcpy(learned + 4, header, sizeof(header));
	(*env)->GetIntArrayRegion(env, mask, 0, n, (jint *) (learned + 16));
	if (id != NULL && (*env)->GetArrayLength(env, id) > 0) {
		jint elapsed = (jint) (nowMs() - start);
		(*env)->SetIntArrayRegion(env, id, 0, 1, &elapsed);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_getLearnedTrackableArraySize(JNIEnv *env, jclass cls, jintArray arraySize) {
	jint size = learned == NULL ? 0 : learnedLen;
	(*env)->SetIntArrayRegion(env, arraySize, 0, 1, &size);
	return learned == NULL ? ERR_NO_LEARNED : 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_getLearnedTrackableArray(JNIEnv *env, jclass cls, jbyteArray array) {
	if (learned == NULL) return ERR_NO_LEARNED;
	jsize len = (*env)->GetArrayLength(env, array);
	(*env)->SetByteArrayRegion(env, array, 0, len < learnedLen ? len : learnedLen, learned);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_clearLearnedTrackable(JNIEnv *env, jclass cls) {
	drop(&learned);
	learnedLen = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_startTracking(JNIEnv *env, jclass cls) {
	tracking = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_stopTracking(JNIEnv *env, jclass cls) {
	tracking = hasInput = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_inputTrackingImage(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h, jint type, jint latencyMS) {
	if (!tracking) return ERR_NOT_TRACKING;
	int rc = checkImage(env, image, w, h, type);
	if (rc != 0) return rc;
	hasInput = 1;
	lastIndex = latencyMS;
	lastInputMs = nowMs();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_setTrackingTrackableArray(JNIEnv *env, jclass cls, jbyteArray dataSet, jint size) {
	if (!tracking) return ERR_NOT_TRACKING;
	if (dataSet == NULL || size > (*env)->GetArrayLength(env, dataSet)) return ERR_BAD_TRACKABLE;
	jbyte *data = malloc(size > 0 ? size : 1);
	(*env)->GetByteArrayRegion(env, dataSet, 0, size, data);
	if (!isTrackable(data, size)) {
		free(data);
		return ERR_BAD_TRACKABLE;
	}
	drop(&trackable);
	trackable = data;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_getTrackingResult(JNIEnv *env, jclass cls, jfloatArray resultArray, jintArray resultId, jintArray resultSize) {
	if (!tracking) return ERR_NOT_TRACKING;
	if (trackable == NULL) return ERR_NO_TRACKABLE;
	if (!hasInput) return ERR_NO_INPUT;
	jfloat identity[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
	jint elapsed = (jint) (nowMs() - lastInputMs);
	(*env)->SetFloatArrayRegion(env, resultArray, 0, 9, identity);
	(*env)->SetIntArrayRegion(env, resultId, 0, 1, &elapsed);
	(*env)->SetIntArrayRegion(env, resultSize, 0, 1, &lastIndex);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_clearTrackingTrackable(JNIEnv *env, jclass cls) {
	drop(&trackable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvovia_ardrawing_ARDrawing_setRecognitionDelay(JNIEnv *env, jclass cls, jint delay) {
	return tracking ? 0 : ERR_NOT_TRACKING;
}
