/*
 * Stand-in for the vendor's native ECG library libTestCallEcg, which can't be had here. It
 * implements the 7 native methods of test.com.TestCallEcgActivity: 60 Hz and 50 Hz notch filters
 * and an R-peak detector (band-pass, derivative, square, moving-window integration with adaptive
 * thresholds). Built by the pom with gcc into target/native/libTestCallEcg.so.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define MAX_LEADS 12
#define MAX_WINDOW 512
#define RR_AVERAGE 8
#define HISTORY 1024

typedef struct {
	double b0, b1, b2, a1, a2;
} Coeffs;

typedef struct {
	double z1, z2;
} State;

static int fps = 500;
static Coeffs notch50, notch60, highPass, lowPass;
static State notch50State[MAX_LEADS], notch60State[MAX_LEADS];

/* detector state, on lead 0 */
static State hpState, lpState;
static double bandHistory[2];
static double window[MAX_WINDOW];
static int windowLength, windowPos;
static double windowSum, lastIntegrated[2];
static long sampleNum, lastBeat;
static double learnMax, learnSum, signalLevel, noiseLevel;
static int inQrs;
static double qrsMax, qrsPeakLevel, baseline;
static jshort history[HISTORY];
static long qrsPeak;
static int rrHistory[RR_AVERAGE], rrCount;

static double process(const Coeffs *c, State *s, double x) {
	double y = c->b0 * x + s->z1;
	s->z1 = c->b1 * x - c->a1 * y + s->z2;
	s->z2 = c->b2 * x - c->a2 * y;
	return y;
}

/* kind: 0 notch, 1 high-pass, 2 low-pass (second-order sections) */
static void design(Coeffs *c, int kind, double f0, double q) {
	double w0 = 2 * M_PI * f0 / fps;
	double cw = cos(w0), alpha = sin(w0) / (2 * q), a0 = 1 + alpha;
	if (f0 * 2 >= fps) {
		/* at or above Nyquist: pass through */
		c->b0 = 1; c->b1 = c->b2 = c->a1 = c->a2 = 0;
		return;
	}
	if (kind == 0) {
		c->b0 = 1; c->b1 = -2 * cw; c->b2 = 1;
	} else if (kind == 1) {
		c->b0 = (1 + cw) / 2; c->b1 = -(1 + cw); c->b2 = (1 + cw) / 2;
	} else {
		c->b0 = (1 - cw) / 2; c->b1 = 1 - cw; c->b2 = (1 - cw) / 2;
	}
	c->b0 /= a0; c->b1 /= a0; c->b2 /= a0;
	c->a1 = -2 * cw / a0;
	c->a2 = (1 - alpha) / a0;
}

static jshortArray notch(JNIEnv *env, jshortArray in, const Coeffs *c, State *states) {
	jsize n = (*env)->GetArrayLength(env, in);
	jshortArray out = (*env)->NewShortArray(env, n);
	jshort *src = (*env)->GetShortArrayElements(env, in, NULL);
	jshort *dst = (*env)->GetShortArrayElements(env, out, NULL);
	for (jsize i = 0; i < n; i++) {
		double y = process(c, &states[i % MAX_LEADS], src[i]);
		y = y > 32767 ? 32767 : y < -32768 ? -32768 : y;
		dst[i] = (jshort) lround(y);
	}
	(*env)->ReleaseShortArrayElements(env, in, src, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, out, dst, 0);
	return out;
}

static void filterInit(void) {
	for (int i = 0; i < MAX_LEADS; i++) {
		notch50State[i].z1 = notch50State[i].z2 = 0;
		notch60State[i].z1 = notch60State[i].z2 = 0;
	}
}

static void anaInit(void) {
	design(&highPass, 1, 5, M_SQRT1_2);
	design(&lowPass, 2, 15, M_SQRT1_2);
	hpState.z1 = hpState.z2 = lpState.z1 = lpState.z2 = 0;
	bandHistory[0] = bandHistory[1] = 0;
	windowLength = fps * 150 / 1000;
	if (windowLength < 1) windowLength = 1;
	if (windowLength > MAX_WINDOW) windowLength = MAX_WINDOW;
	for (int i = 0; i < MAX_WINDOW; i++) window[i] = 0;
	windowPos = 0;
	windowSum = lastIntegrated[0] = lastIntegrated[1] = 0;
	sampleNum = 0;
	lastBeat = -1;
	learnMax = learnSum = signalLevel = noiseLevel = 0;
	inQrs = 0;
	rrCount = 0;
	baseline = 0;
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1init(JNIEnv *env, jclass cls, jint rate) {
	fps = rate > 0 ? rate : 500;
	design(&notch50, 0, 50, 30);
	design(&notch60, 0, 60, 30);
	filterInit();
	anaInit();
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	Java_test_com_TestCallEcgActivity_ECG_1init(NULL, NULL, 500);
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1Filter_1init(JNIEnv *env, jclass cls) {
	filterInit();
}

JNIEXPORT void JNICALL Java_test_com_TestCallEcgActivity_ECG_1Ana_1init(JNIEnv *env, jclass cls) {
	anaInit();
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Filter_1Notch_160Hz(JNIEnv *env, jclass cls, jshortArray in) {
	return notch(env, in, &notch60, notch60State);
}

JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1Sink_1Filter(JNIEnv *env, jclass cls, jshortArray in) {
	return notch(env, in, &notch50, notch50State);
}

/*
 * Feeds one frame (lead 0 is analysed). Returns {RR in samples, heart rate in bpm, beat type
 * (1 normal, 2 premature), samples since the R peak} when a beat ends, else an empty array.
 */
JNIEXPORT jshortArray JNICALL Java_test_com_TestCallEcgActivity_ECG_1main_1proc(JNIEnv *env, jclass cls, jshortArray in) {
	jshort result[4];
	int found = 0;
	jshort x = 0;
	if ((*env)->GetArrayLength(env, in) > 0) {
		(*env)->GetShortArrayRegion(env, in, 0, 1, &x);
	}
	history[sampleNum % HISTORY] = x;
	baseline = sampleNum == 0 ? x : baseline + (x - baseline) / (fps / 2.0);
	double band = process(&lowPass, &lpState, process(&highPass, &hpState, x));
	double slope = band - bandHistory[1];
	bandHistory[1] = bandHistory[0];
	bandHistory[0] = band;
	windowSum += slope * slope - window[windowPos];
	window[windowPos] = slope * slope;
	windowPos = (windowPos + 1) % windowLength;
	double integrated = windowSum / windowLength;
	long learn = 2L * fps;

	if (sampleNum < learn) {
		if (integrated > learnMax) learnMax = integrated;
		learnSum += integrated;
		if (sampleNum == learn - 1) {
			signalLevel = learnMax / 3;
			noiseLevel = learnSum / learn / 2;
		}
	} else {
		double threshold = noiseLevel + 0.25 * (signalLevel - noiseLevel);
		long refractory = fps / 5;
		if (!inQrs && integrated > threshold && (lastBeat < 0 || sampleNum - lastBeat > refractory)) {
			/* the R peak may precede the crossing by up to one window */
			inQrs = 1;
			qrsMax = 0;
			qrsPeakLevel = -1;
			for (long i = sampleNum - windowLength; i < sampleNum; i++) {
				if (i >= 0 && fabs(history[i % HISTORY] - baseline) > qrsPeakLevel) {
					qrsPeakLevel = fabs(history[i % HISTORY] - baseline);
					qrsPeak = i;
				}
			}
		}
		if (inQrs) {
			if (integrated > qrsMax) qrsMax = integrated;
			if (fabs(x - baseline) > qrsPeakLevel) {
				qrsPeakLevel = fabs(x - baseline);
				qrsPeak = sampleNum;
			}
			if (integrated < threshold / 2) {
				inQrs = 0;
				signalLevel = 0.125 * qrsMax + 0.875 * signalLevel;
				if (lastBeat >= 0) {
					int rr = (int) (qrsPeak - lastBeat);
					long sum = 0;
					int n = rrCount < RR_AVERAGE ? rrCount : RR_AVERAGE;
					for (int i = 0; i < n; i++) sum += rrHistory[i];
					int mean = n > 0 ? (int) (sum / n) : rr;
					rrHistory[rrCount % RR_AVERAGE] = rr;
					rrCount++;
					n = rrCount < RR_AVERAGE ? rrCount : RR_AVERAGE;
					sum = 0;
					for (int i = 0; i < n; i++) sum += rrHistory[i];
					result[0] = (jshort) rr;
					result[1] = (jshort) lround(60.0 * fps * n / sum);
					result[2] = rr < 0.8 * mean ? 2 : 1;
					result[3] = (jshort) (sampleNum - qrsPeak);
					found = 1;
				}
				lastBeat = qrsPeak;
			}
		} else if (lastIntegrated[0] > lastIntegrated[1] && lastIntegrated[0] >= integrated) {
			/* a local maximum below the threshold is noise */
			noiseLevel = 0.125 * lastIntegrated[0] + 0.875 * noiseLevel;
		}
	}
	lastIntegrated[1] = lastIntegrated[0];
	lastIntegrated[0] = integrated;
	sampleNum++;

	jshortArray out = (*env)->NewShortArray(env, found ? 4 : 0);
	if (found) {
		(*env)->SetShortArrayRegion(env, out, 0, 4, result);
	}
	return out;
}

JNIEXPORT jint JNICALL Java_test_com_TestCallEcgActivity_ECG_1getVersion(JNIEnv *env, jclass cls) {
	return 100;
}
