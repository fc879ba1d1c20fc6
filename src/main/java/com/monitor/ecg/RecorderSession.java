/*
 * Owns one EcgProcessor, one ReadSession pipeline and at most one SensorRecorder at a time, and
 * the processor's buffer is the source each of them reads from. startRecord replaces any current
 * SensorRecorder, points it at the buffer and the stored listener, disables filtering, and marks
 * the processor active with a new RecordInfo before requesting analysis. stopRecord undoes those
 * processor changes and drops the recorder.
 */
package com.monitor.ecg;

import com.velraria.session.EcgProcessor;
import com.velraria.session.Listeners;
import com.velraria.session.ReadSession;
import com.velraria.session.ReaderThread;
import com.velraria.session.RecordListener;
import com.velraria.session.SensorRecorder;
import com.dallatec.reader.RecordInfo;
import com.dallatec.reader.RecordParams;

import java.io.IOException;

import test.com.filter.FilterMode;

public final class RecorderSession {
	public EcgProcessor processor = new EcgProcessor();
	public ReadSession pipeline = new ReadSession();
	public SensorRecorder sensorRecorder;
	/**
	 * Kept so that recorders created later by startRecord get the same listener; setListener also
	 * updates a running one.
	 */
	public RecordListener listener;

	private Listeners.CombinedListener getEngine() {
		return this.processor;
	}

	private void configureSession() {
		EcgProcessor processor = this.processor;
		processor.settings = DeviceConfig.getDefault();
		processor.analyzer.setSampleRate(processor.settings.sampleRate);
		processor.leadIndex = RecordFormats.codeForEcgType(processor.settings.ecgType);
	}

	public final void setProcessingMode(FilterMode mode) {
		this.processor.setFilterMode(mode);
	}

	/**
	 * metadata becomes the inner recorder's deviceConfig before start is called, and time and name
	 * go into the RecordInfo set on the processor.
	 */
	public final void startRecord(long time, String name, RecordParams metadata) throws IllegalArgumentException, IOException {
		if(this.sensorRecorder != null) {
			this.stopRecord();
		}

		this.sensorRecorder = new SensorRecorder();
		this.sensorRecorder.recorder.deviceConfig = metadata;
		this.sensorRecorder.source = this.processor.buffer;
		this.sensorRecorder.setListener(this.listener);
		this.sensorRecorder.start();
		this.setProcessingMode(FilterMode.NO);
		EcgProcessor processor = this.processor;
		processor.active = true;
		processor.sessionInfo = new RecordInfo(time, name);
		processor.requestAnalysis();
	}

	/**
	 * With no recording in progress this still clears the processor's active flag and RecordInfo
	 * and skips the recorder; if SensorRecorder.stop throws, the field stays set.
	 */
	public final void stopRecord() throws IOException {
		this.getClass().getSimpleName();
		EcgProcessor processor = this.processor;
		processor.active = false;
		processor.sessionInfo = null;
		if(this.sensorRecorder != null) {
			this.sensorRecorder.stop();
			this.sensorRecorder = null;
		}

	}

	private static void noopInit() {
	}

	private static void noopRelease() {
	}

	/**
	 * Each call points the pipeline at the processor buffer again before starting it.
	 */
	public final void start() {
		ReadSession pipeline = this.pipeline;
		pipeline.source = this.processor.buffer;
		pipeline.start();
	}

	private void stop() {
		this.pipeline.stop();
	}

	private void setCallback(EcgProcessor.Callback callback) {
		this.processor.listener = callback;
	}

	/**
	 * Puts the one ListenerSet object into all twelve of the pipeline's listener slots.
	 */
	private void applyListeners(ReadSession.ListenerSet listenerSet) {
		ReadSession pipeline = this.pipeline;
		pipeline.motionListener = listenerSet;
		pipeline.buttonListener = listenerSet;
		pipeline.dataListener = listenerSet;
		pipeline.idleListener = listenerSet;
		pipeline.statusListener = listenerSet;
		pipeline.timeListener = listenerSet;
		pipeline.progressListener = listenerSet;
		pipeline.eventListener = listenerSet;
		pipeline.alarmListener = listenerSet;
		pipeline.tempListener = listenerSet;
		pipeline.sensorListener = listenerSet;
		pipeline.extraListener = listenerSet;
	}

	private void setListener(RecordListener listener) {
		this.listener = listener;
		if(this.sensorRecorder != null) {
			this.sensorRecorder.setListener(listener);
		}
	}

	private void applyCallbacks(ReaderThread reader) {
		if(reader == null) {
			return;
		}
		reader.source = this.processor.buffer;
		reader.start();
	}
}
