/*
 * Pairs one RecorderSession with a BaseRecorder and an Android Handler, forwarding start, stop and
 * recording calls to the session's pipeline, EcgProcessor and SensorRecorder. setRecorder gives
 * the recorder the session's processor as its engine, and setHandler then passes the handler on to
 * that recorder, so setRecorder must come first. The processor's buffer is the data source handed
 * to the read pipeline, to any sensor recorder and to any reader thread.
 */
package com.monitor.ecg;

import android.os.Handler;

import com.velraria.session.EcgProcessor;
import com.velraria.session.ReadSession;
import com.velraria.session.ReaderThread;
import com.velraria.session.RecordListener;
import com.velraria.session.SensorRecorder;
import com.dallatec.reader.RecordInfo;
import com.dallatec.reader.RecordParams;

import java.io.IOException;

import test.com.filter.FilterMode;

public final class RecorderController {
	public RecorderSession session = new RecorderSession();
	public BaseRecorder recorder;
	public Handler handler;
	
	private RecorderSession getSession() {
		return this.session;
	}

	/**
	 * Takes the shared default DeviceConfig, so values set earlier through
	 * DeviceConfig.applyToDefault reach the analyzer; with the initial default the sample rate is
	 * 500 and leadIndex is 0.
	 */
	private void configureSession() {
		EcgProcessor processor = this.session.processor;
		processor.settings = DeviceConfig.getDefault();
		processor.analyzer.setSampleRate(processor.settings.sampleRate);
		processor.leadIndex = RecordFormats.codeForEcgType(processor.settings.ecgType);
	}

	private void setRecorder(BaseRecorder recorder) {
		this.recorder = recorder;
		this.recorder.engine = this.session.processor;
	}
	
	private void setHandler(Handler handler) {
		this.handler = handler;
		this.recorder.setHandler(this.handler);
	}
	
	private Handler getHandler() {
		return this.handler;
	}

	private BaseRecorder getRecorder() {
		return this.recorder;
	}

	private void start() {
		RecorderSession current = this.session;
		ReadSession pipeline = current.pipeline;
		pipeline.source = current.processor.buffer;
		pipeline.start();
	}

	private void stop() {
		session.pipeline.stop();
	}

	/**
	 * Follows the same steps as RecorderSession.startRecord: a running recording is stopped first,
	 * a new SensorRecorder is wired to the processor buffer and listener, filtering switches to
	 * NO, and the processor is marked active with a new RecordInfo.
	 */
	private void startRecord(long time, String name, RecordParams metadata) throws IllegalArgumentException, IOException {
		RecorderSession current = this.session;
		if(current.sensorRecorder != null) {
			current.stopRecord();
		}

		current.sensorRecorder = new SensorRecorder();
		current.sensorRecorder.recorder.deviceConfig = metadata;
		SensorRecorder sensorRecorder = current.sensorRecorder;
		sensorRecorder.source = current.processor.buffer;
		sensorRecorder.setListener(current.listener);
		sensorRecorder.start();
		current.setProcessingMode(FilterMode.NO);
		EcgProcessor processor = current.processor;
		processor.active = true;
		processor.sessionInfo = new RecordInfo(time, name);
		processor.requestAnalysis();
	}

	private void closeSession() throws IOException {
		this.session.stopRecord();
	}

	private static void noopInit() {
	}

	private static void noopRelease() {
	}

	private void setListener(RecordListener listener) {
		RecorderSession current = this.session;
		current.listener = listener;
		if(current.sensorRecorder != null) {
			current.sensorRecorder.setListener(listener);
		}

	}

	/**
	 * A null reader is ignored; otherwise it is pointed at the processor buffer and started.
	 */
	private void applyCallbacks(ReaderThread reader) {
		if(reader != null) {
			RecorderSession current = this.session;
			if(reader != null) {
				reader.source = current.processor.buffer;
				reader.start();
			}

		}
	}

	private boolean isConnected() {
		return this.recorder.isConnected();
	}

	private boolean isReady() {
		return this.recorder.isReady();
	}

	private void applyListeners(ReadSession.ListenerSet listenerSet) {
		ReadSession pipeline = this.session.pipeline;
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

	/**
	 * Releases the recorder, then stops the pipeline, then ends any recording; a recorder must
	 * have been set, and an IOException from stopRecord propagates after the first two steps have
	 * run.
	 */
	public final void stopAll() throws IOException {
		this.recorder.release();
		this.session.pipeline.stop();
		this.session.stopRecord();
	}
}
