package test.com;

import com.dallatec.model.EcgResult;

import test.com.filter.FilterMode;

/**
 * Beat analysis and power-line filtering over libTestCallEcg. Without the library, filtering
 * passes samples through and analysis finds no beats.
 */
public final class EcgAnalyzer {
	private static EcgAnalyzer instance;
	/** Frames analysed so far; beat timestamps count in these. */
	public long batchCount;
	private int sampleRate;

	public static synchronized EcgAnalyzer getInstance() {
		if (instance == null) {
			instance = new EcgAnalyzer();
		}
		return instance;
	}

	/**
	 * Restarts beat detection; the filters are set up again only when the rate changes.
	 */
	public synchronized void setSampleRate(int rate) {
		if (TestCallEcgActivity.isLoaded()) {
			if (rate != this.sampleRate) {
				TestCallEcgActivity.ECG_init(rate);
			}
			TestCallEcgActivity.ECG_Ana_init();
		}
		this.sampleRate = rate;
		this.batchCount = 0;
	}

	/**
	 * Takes one frame (one value per lead) and returns the beat that ended with it, or null:
	 * amplitude is the heart rate, width the RR interval in samples, interval the beat type (1
	 * normal, 2 premature) and timestamp the frame of the R peak.
	 */
	public synchronized EcgResult analyze(short[] frame) {
		long index = this.batchCount++;
		if (!TestCallEcgActivity.isLoaded()) {
			return null;
		}
		short[] beat = TestCallEcgActivity.ECG_main_proc(frame);
		if (beat == null || beat.length < 4) {
			return null;
		}
		EcgResult result = new EcgResult(index - beat[3], beat[1], beat[0], beat[2]);
		result.valid = true;
		result.buildRecord(frame);
		return result;
	}

	public static short[] filter(short[] samples, FilterMode mode) {
		if (mode != FilterMode._50HZ || !TestCallEcgActivity.isLoaded()) {
			return samples;
		}
		return TestCallEcgActivity.ECG_Sink_Filter(samples);
	}

	/** RR in samples to milliseconds. */
	public static int scaleWidth(short width, int rate) {
		return width * 1000 / rate;
	}
}
