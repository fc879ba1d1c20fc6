/*
 * Takes incoming ECG sample blocks and side events and writes each into one shared RingBuffer as a
 * typed record keyed by the running sample index. Each block is filtered with the current mode and
 * stored under the lead code derived from the device ECG type, then passed to the analyzer. A
 * result is stored as a TYPE_ANALYSIS record; if none arrives for over 5 seconds, a null analysis
 * record is written instead. After a block is stored, a pending sentinel record carrying the
 * session info is written; it is requested by requestAnalysis while active and again after 3600
 * increments of elapsedSeconds.
 */
package com.velraria.session;

import com.dallatec.model.EcgResult;
import com.monitor.ecg.DeviceConfig;
import com.monitor.ecg.RecordFormats;
import com.dallatec.reader.RecordInfo;

import java.util.LinkedList;

import test.com.EcgAnalyzer;
import test.com.filter.FilterMode;

public final class EcgProcessor implements Listeners.CombinedListener {
	public EcgAnalyzer analyzer;
	FilterMode currentFilterMode;
	public Callback listener;
	public RingBuffer buffer;
	/**
	 * Type code passed to handleValue for sample records, taken from the ECG type in settings; the
	 * -1 set first is overwritten before the constructor returns.
	 */
	public byte leadIndex;
	public DeviceConfig settings;
	public boolean active;
	public RecordInfo sessionInfo;
	long batchCount;
	/**
	 * Set by requestAnalysis and cleared by processPending, which writes one sentinel record;
	 * several requests before that still yield only one record.
	 */
	boolean pendingInit;
	SampleHandler sink;
	/**
	 * Count of sample blocks handled so far. Every record written to the buffer uses it as its
	 * package number, so events arriving between two blocks share the index of the next block.
	 */
	long sampleIndex;
	/**
	 * Wall-clock time of the last analyzer result or null-result record; 0 means unset, and the
	 * first block without a result starts the 5 second window from then.
	 */
	long lastResultTime;
	int elapsedSeconds;
	short[] lastSamples;
	boolean alternate;
	/**
	 * Scratch list cleared and refilled on each interleaved call; only its last entry is used.
	 */
	LinkedList pendingResults;
	private boolean filterStageA;
	private boolean filterStageB;
	private boolean filterStageC;
	long lastSampleTime;
	boolean bypass;

	public EcgProcessor() {
		this.analyzer = null;
		this.leadIndex = -1;
		this.batchCount = 0L;
		this.pendingInit = false;
		this.active = false;
		this.sampleIndex = 0L;
		this.lastResultTime = 0L;
		this.elapsedSeconds = 0;
		this.filterStageA = false;
		this.filterStageB = false;
		this.filterStageC = false;
		this.currentFilterMode = FilterMode.NO;
		this.lastSampleTime = 0L;
		this.bypass = false;
		this.lastSamples = null;
		this.alternate = false;
		this.pendingResults = new LinkedList();
		this.settings = DeviceConfig.getDefault();
		this.leadIndex = RecordFormats.codeForEcgType(this.settings.ecgType);
		this.buffer = new RingBuffer();
		// sink and buffer are the same object, so every write lands in the slots that readers of
		// the buffer see.
		this.sink = this.buffer;
		this.analyzer = EcgAnalyzer.getInstance();
		this.analyzer.setSampleRate(this.settings.sampleRate);
		this.setFilterMode(FilterMode.NO);
	}

	/**
	 * Re-reads the default device config and reapplies its sample rate and lead code; records
	 * already in the buffer keep the old lead code.
	 */
	private void reloadConfig() {
		this.settings = DeviceConfig.getDefault();
		this.analyzer.setSampleRate(this.settings.sampleRate);
		this.leadIndex = RecordFormats.codeForEcgType(this.settings.ecgType);
	}

	/**
	 * Clears the shared buffer in place: size, write position and the latest checkpoint return to
	 * 0, and every slot gets a new empty record. ready is left false, so the buffer's readSample
	 * returns -1 afterwards.
	 */
	private void resetBuffer() {
		this.buffer.ready = false;
		this.buffer.latest.timestamp = 0L;
		this.buffer.latest.count = 0;
		this.buffer.size = 0;
		this.buffer.writeIndex = 0;
		this.buffer.fillEmptySlots();
	}

	private void setListener(Callback callback) {
		listener = callback;
	}

	/**
	 * Marks the session active before calling requestAnalysis, because that call does nothing
	 * while inactive.
	 */
	private void startSession(long startTime, String name) {
		this.active = true;
		this.sessionInfo = new RecordInfo(startTime, name);
		this.requestAnalysis();
	}

	/**
	 * Later requestAnalysis calls are ignored, but a sentinel already pending is still written,
	 * with a null payload since sessionInfo is cleared here.
	 */
	private void endSession() {
		this.active = false;
		this.sessionInfo = null;
	}

	/**
	 * Also resets elapsedSeconds, so the hourly repeat counts from this request.
	 */
	public final synchronized void requestAnalysis() {
		if (!this.active) {
			return;
		}

		this.elapsedSeconds = 0;
		if (!this.pendingInit) {

			this.pendingInit = true;
		}
	}

	/**
	 * Called at the end of every block path. It resets batchCount and the result timer, then
	 * writes a TYPE_SENTINEL record with sessionInfo under sampleIndex, which has already moved
	 * past the block just stored.
	 */
	private synchronized void processPending() {
		if (!this.pendingInit) {
			return;
		} else {
			this.analyzer.setSampleRate(this.settings.sampleRate);
			Checkpoint checkpoint = new Checkpoint();
			this.batchCount = 0L;
			this.lastResultTime = System.currentTimeMillis();
			int slot = this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_SENTINEL, this.sessionInfo);
			checkpoint.timestamp = this.sampleIndex;
			checkpoint.count = slot;
			if (listener != null) {
				String className = this.getClass().getSimpleName();
			}

			this.pendingInit = false;
		}
	}

	private static void noOp() {
	}

	private SampleSource asSource() {
		return this.buffer;
	}

	private SampleHandler asSink() {
		return this.buffer;
	}

	/**
	 * Takes effect from the next block filtered; blocks already stored keep the filtering they
	 * got.
	 */
	public final void setFilterMode(FilterMode mode) {
		this.filterStageA = false;
		this.filterStageB = false;
		this.filterStageC = false;
		this.currentFilterMode = mode;
	}

	/**
	 * Same steps as onSamples: the filtered array is both stored and analyzed, and results go
	 * through addScaledResult.
	 */
	private void processSamples(short[] samples) {
		samples = EcgAnalyzer.filter(samples, this.currentFilterMode);
		this.buffer.handleValue(this.sampleIndex, this.leadIndex, samples);
		EcgResult result;
		if ((result = this.analyzer.analyze(samples)) != null) {
			this.lastResultTime = System.currentTimeMillis();
			this.addScaledResult(result);
		} else {
			if (this.lastResultTime == 0L) {
				this.lastResultTime = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - this.lastResultTime > 5000L) {
				this.analyzer.setSampleRate(this.settings.sampleRate);
				this.analyzer.batchCount = this.batchCount;
				this.addScaledResult(null);
				this.lastResultTime = System.currentTimeMillis();
			}
		}

		++this.batchCount;
		this.lastSampleTime = System.currentTimeMillis();
		++this.sampleIndex;
		if (this.sampleIndex % this.settings.sampleRate == 0L) {
			++this.elapsedSeconds;
			if (this.elapsedSeconds > 3600) {
				this.elapsedSeconds = 0;
				this.requestAnalysis();
			}
		}

		this.processPending();
	}

	/**
	 * Unlike processSamples, the analyzer gets a copy of the filtered array while the buffer keeps
	 * the original, so changes the analyzer makes to its input do not reach the stored record.
	 * Results go through addAnalysisResult with their timestamps kept.
	 */
	private void processSamplesCopy(short[] samples) {
		short[] filtered = EcgAnalyzer.filter(samples, this.currentFilterMode);
		samples = new short[filtered.length];
		System.arraycopy(filtered, 0, samples, 0, filtered.length);
		this.buffer.handleValue(this.sampleIndex, this.leadIndex, filtered);
		EcgResult result;
		if ((result = this.analyzer.analyze(samples)) != null) {
			this.lastResultTime = System.currentTimeMillis();
			this.addAnalysisResult(result, true);
		} else {
			if (this.lastResultTime == 0L) {
				this.lastResultTime = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - this.lastResultTime > 5000L) {
				this.analyzer.setSampleRate(this.settings.sampleRate);
				this.analyzer.batchCount = this.batchCount;
				this.addAnalysisResult(null, true);
				this.lastResultTime = System.currentTimeMillis();
			}
		}

		++this.batchCount;
		this.lastSampleTime = System.currentTimeMillis();
		++this.sampleIndex;
		if (this.sampleIndex % this.settings.sampleRate == 0L) {
			++this.elapsedSeconds;
			if (this.elapsedSeconds > 3600) {
				this.elapsedSeconds = 0;
				this.requestAnalysis();
			}
		}

		this.processPending();
	}

	private void processSamplesInterleaved(short[] samples) {
		EcgResult result;
		// Alternates between two and three filter/analysis passes per call.
		if (this.alternate) {
			// The return values of these extra filter calls are discarded; only the filter output
			// below is stored.
			EcgAnalyzer.filter(samples, this.currentFilterMode);
			EcgAnalyzer.filter(samples, this.currentFilterMode);
		} else {
			EcgAnalyzer.filter(samples, this.currentFilterMode);
		}

		short[] filtered = EcgAnalyzer.filter(samples, this.currentFilterMode);
		samples = new short[filtered.length];
		System.arraycopy(filtered, 0, samples, 0, filtered.length);
		this.buffer.handleValue(this.sampleIndex, this.leadIndex, filtered);
		this.pendingResults.clear();
		if (this.alternate) {
			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}

			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}

			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}
		} else {
			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}

			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}
		}

		this.alternate = !this.alternate;
		// Of the two or three analyzer results, only the last non-null one is used; if all are
		// null, the 5 second timeout path below applies.
		if ((result = this.pendingResults.isEmpty() ? null : (EcgResult) this.pendingResults.getLast()) != null) {
			this.lastResultTime = System.currentTimeMillis();
			this.addAnalysisResult(result, false);
		} else {
			if (this.lastResultTime == 0L) {
				this.lastResultTime = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - this.lastResultTime > 5000L) {
				this.analyzer.setSampleRate(this.settings.sampleRate);
				// batchCount is divided by 0.4 here, for example 100 becomes 250.
				this.analyzer.batchCount = (long) (this.batchCount / 0.4F);
				this.addAnalysisResult(null, false);
				this.lastResultTime = System.currentTimeMillis();
				String className = this.getClass().getSimpleName();
			}
		}

		++this.batchCount;
		this.lastSampleTime = System.currentTimeMillis();
		++this.sampleIndex;
		if (this.sampleIndex % this.settings.sampleRate == 0L) {
			++this.elapsedSeconds;
			if (this.elapsedSeconds > 3600) {
				this.elapsedSeconds = 0;
				this.requestAnalysis();
			}
		}

		this.processPending();
	}

	/**
	 * Each call counts as one block and advances sampleIndex by exactly 1, whatever the array
	 * length.
	 */
	@Override
	public final void onSamples(short[] samples) {
		short[] filtered = EcgAnalyzer.filter(samples, this.currentFilterMode);
		this.buffer.handleValue(this.sampleIndex, this.leadIndex, filtered);
		EcgResult result;
		if ((result = this.analyzer.analyze(filtered)) != null) {
			this.lastResultTime = System.currentTimeMillis();
			this.addScaledResult(result);
		} else {
			if (this.lastResultTime == 0L) {
				this.lastResultTime = System.currentTimeMillis();
			}

			// After more than 5000 ms without a result, the analyzer gets the current sample rate
			// and batch count, a TYPE_ANALYSIS record with a null payload is written, and the
			// window restarts.
			if (System.currentTimeMillis() - this.lastResultTime > 5000L) {
				this.analyzer.setSampleRate(this.settings.sampleRate);
				this.analyzer.batchCount = this.batchCount;
				this.addScaledResult(null);
				this.lastResultTime = System.currentTimeMillis();
			}
		}

		++this.batchCount;
		this.lastSampleTime = System.currentTimeMillis();
		++this.sampleIndex;
		// With sampleRate 250, elapsedSeconds rises at blocks 250, 500 and so on; it first exceeds
		// 3600 at block 900250, which requests a new sentinel.
		if (this.sampleIndex % this.settings.sampleRate == 0L) {
			++this.elapsedSeconds;
			if (this.elapsedSeconds > 3600) {
				this.elapsedSeconds = 0;
				this.requestAnalysis();
			}
		}

		this.processPending();
	}

	@Override
	public final void onIntEvent(int value) {
		// The int is narrowed to short before storing, so values outside the short range wrap;
		// 70000 is stored as 4464.
		this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_CLEAR, new Short((short) value));
	}

	/**
	 * Width is scaled against a fixed 500, not settings.sampleRate as in addScaledResult. A null
	 * result is still stored as an analysis record without a payload.
	 */
	private void addAnalysisResult(EcgResult result, boolean keepTimestamp) {
		if (result != null) {
			result.setWidth((short) EcgAnalyzer.scaleWidth(result.width, 500));
			if (!keepTimestamp) {
				// Applied only when keepTimestamp is false, which the interleaved path passes; for
				// example, timestamp 1000 becomes 400.
				result.timestamp = (long) (result.timestamp * 0.4F);
			}

			this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_ANALYSIS, result);
		} else {
			this.getClass().getSimpleName();
			String message = "addEcgAnalysisResult--  null   packageNum=" + this.sampleIndex;
			this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_ANALYSIS, null);
		}
	}

	/**
	 * Scales the width by the configured sample rate before storing; null is stored as a
	 * payload-less analysis record.
	 */
	private void addScaledResult(EcgResult result) {
		if (result != null) {
			short width = (short) EcgAnalyzer.scaleWidth(result.width, this.settings.sampleRate);
			result.setWidth(width);
			this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_ANALYSIS, result);
		} else {
			this.getClass().getSimpleName();
			String message = "addEcgAnalysisResult--  null   packageNum=" + this.sampleIndex;
			this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_ANALYSIS, null);
		}
	}

	@Override
	public final void onShort(short value) {
		this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_SHORT_VALUE, new Short(value));
	}

	@Override
	public final void onTriple(short first, short second, short third) {
		// The three values are packed into a new array in argument order.
		this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_TRIPLE, new short[]{first, second, third});
	}

	@Override
	public final void onReset() {
		// Writes a payload-less TYPE_SENTINEL_HIGH record, distinct from the TYPE_SENTINEL that
		// processPending writes.
		this.buffer.handleValue(this.sampleIndex, DataObject.TYPE_SENTINEL_HIGH, null);
	}

	/**
	 * Same filter sequence as at the start of processSamplesInterleaved; it reads alternate but
	 * does not flip it.
	 */
	private short[] preprocess(short[] samples) {
		if (this.alternate) {
			EcgAnalyzer.filter(samples, this.currentFilterMode);
			EcgAnalyzer.filter(samples, this.currentFilterMode);
		} else {
			EcgAnalyzer.filter(samples, this.currentFilterMode);
		}

		return EcgAnalyzer.filter(samples, this.currentFilterMode);
	}

	/**
	 * Analyzes the same array three times when alternate is set and twice otherwise, then flips
	 * alternate; returns the last non-null result, or null.
	 */
	private EcgResult pickResult(short[] samples) {
		EcgResult result;
		this.pendingResults.clear();
		if (this.alternate) {
			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}

			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}

			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}
		} else {
			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}

			if ((result = this.analyzer.analyze(samples)) != null) {
				this.pendingResults.add(result);
			}
		}

		this.alternate = !this.alternate;
		return this.pendingResults.isEmpty() ? null : (EcgResult) this.pendingResults.getLast();
	}

	/**
	 * Returns a new outer array of the same length, where row i holds filter's output for channel
	 * i.
	 */
	private static short[][] normalizeChannels(short[][] channels, FilterMode mode) {
		short[][] filtered = new short[channels.length][];

		for (int i = 0; i < channels.length; ++i) {
			filtered[i] = EcgAnalyzer.filter(channels[i], mode);
		}

		return filtered;
	}

	/**
	 * Analyzes the channels in order and keeps the last non-null result, so a later channel wins;
	 * returns null when no channel yields a result or channels is empty.
	 */
	private EcgResult analyzeChannels(short[][] channels) {
		EcgResult last = null;

		for (int i = 0; i < channels.length; ++i) {
			EcgResult result;
			if ((result = this.analyzer.analyze(channels[i])) != null) {
				last = result;
			}
		}

		return last;
	}

	public interface Callback {
		void onResult();
		void onEnd();
	}
}
