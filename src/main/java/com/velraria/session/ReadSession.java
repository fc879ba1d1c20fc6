/*
 * Paces sample consumption by wall-clock time, reads records from the ring buffer inherited from
 * ReaderThread, and routes each record by its type to an optional listener. Each step works out
 * how many samples are due since the last tick and reads up to that many ECG samples; other record
 * types are dispatched without counting toward that number. It then signals idle if no ECG data
 * has arrived for three seconds. Listeners are public fields, set one by one or all at once from a
 * single ListenerSet object, and a null listener is skipped. start sets the timing fields before
 * the thread runs, and onClose restores their defaults.
 */
package com.velraria.session;

import android.util.FloatMath;

import com.dallatec.model.EcgResult;
import com.dallatec.reader.protocol.ResetListener;
import com.monitor.ecg.DeviceConfig;

import java.io.IOException;

public final class ReadSession extends ReaderThread {
	
	public ReadSession() {
		// Names the worker thread and sets rateHz to 50, which is separate from sampleRate, the
		// value that paces how many samples each step consumes.
		this.threadName = "DisplayReadMainBuffer";
		this.rateHz=50;
	}
	public Listeners.FlushListener timeListener;
	public Listeners.IntListener buttonListener;
	public Listeners.ResetListener motionListener;
	public Listeners.ShortListener tempListener;
	public Listeners.ShortArrayListener dataListener;
	public Listeners.IntValueListener statusListener;
	public Listeners.Dismissible extraListener;
	public Listeners.TickListener eventListener;
	public Listeners.IndexListener progressListener;
	public Listeners.StateListener alarmListener;
	/**
	 * One object implementing every callback interface, so setListener can assign it to all
	 * listener fields at once.
	 */
	public interface ListenerSet extends Listeners.Dismissible,Listeners.ResetListener,Listeners.IntListener,
	Listeners.ShortArrayListener,Listeners.IntValueListener,Listeners.FlushListener,Listeners.IndexListener,
	Listeners.TickListener,Listeners.StateListener,Listeners.ShortListener,ReadListener,ResetListener{}
	long	startTime = 0;
	long	lastTickTime = 0;
	int sampleRate = 200;
	long	sampleCount = 0;
	@Override
	protected void onClose()throws IOException {
		super.onClose();
		this.lastTickTime=0;
		this.startTime=0;
		// Restores the default rate of 200, which start replaces with the device configuration
		// value.
		this.sampleRate=200;
		this.lastDataTime=0;
	}
	private long lastDataTime=0;
	private final long idleTimeoutMs = 3000;
	@Override
	public void step() {
		int tick = tick();
		processSamples(tick);
		checkIdle();
	}

	/**
	 * Turns the elapsed time into whole sample periods and keeps the leftover milliseconds for the
	 * next call. For example, with sampleRate 200, msPerSample is 5, so a gap of 23 ms gives 4
	 * ticks with 3 ms left over.
	 */
	private int tick() {
		long now = System.currentTimeMillis();
		long diff = now - lastTickTime;
		int msPerSample = 1000 / sampleRate;
		int tick = (int)(diff / msPerSample);
		int timePadding = (int)(diff % msPerSample);
		// Moving lastTickTime back by the remainder carries those 3 ms into the next interval
		// instead of losing them.
		lastTickTime = now - timePadding;
		return tick;
	}

	/** Reads buffered samples until {@code count} data samples were dispatched or no newer sample is available. */
	private int processSamples(int count) {
		int processed = 0;
		while (processed < count) {
			dataObject.reset();

			long timestamp = source.readSample(index, dataObject);
			// Stops early when the buffer has nothing at this slot or the record is older than the
			// last one consumed, so the same records are not replayed after the read position
			// wraps.
			if (dataObject.isEmpty() || timestamp < snapshot.timestamp) {
				return processed;
			}

			// Only ECG records return true, so count limits data samples while other records are
			// consumed along the way.
			if (dispatchSample(dataObject)) {
				processed++;
			}
			snapshot.timestamp = timestamp;

			index++;
			// Wraps the read position so the buffer is walked as a ring of source.getSize()
			// slots.
			if (index >= source.getSize()) {
				index = 0;
			}
		}
		return processed;
	}

	/**
	 * Returns true only for ECG data types, which also refresh the idle timer.
	 */
	private boolean dispatchSample(DataObject object) {
		switch (object.type) {
		case DataObject.TYPE_ECG_1:
		case DataObject.TYPE_ECG_3:
		case DataObject.TYPE_ECG_8:
			updateLastDataTime();
			if (dataListener != null) {
				if (object.payload instanceof short[]) {
					short[] samples = (short[])object.payload;
					dataListener.onSamples(samples);
				}
			}
			return true;

		case DataObject.TYPE_SHORT_VALUE:
			if (tempListener != null) {
				short rawTemp = (Short)object.payload;
				float celsius = 0.0f;
				// Raw values from 0 to 999 are treated as tenths and values from 1000 to 5010 as
				// hundredths of a degree; anything else becomes 0. For example, 365 and 3650 both
				// give 36.5, which is sent as 365.
				if (rawTemp >= 0 && rawTemp < 1000) {
					celsius = rawTemp / 10f;
				} else if (rawTemp >= 1000 && rawTemp <= 5010) {
					celsius = rawTemp / 100f;
				}
				tempListener.onShort((short)(celsius * 10));
			}
			break;

		case DataObject.TYPE_CONTROL:
			if (statusListener != null) {
				int status = (Integer)object.payload;
			}
			break;

		case DataObject.TYPE_ANALYSIS:
			if (object.payload == null) {
				if (statusListener != null) {
					statusListener.onIntValue(0);
				}
				if (progressListener != null) {
					// With no analysis payload, status is reported as 0 and progress as 10000.
					progressListener.onIndex(10000);
				}
				if (alarmListener != null) {
				}
			} else if (object.payload instanceof EcgResult) {
				EcgResult result = (EcgResult)object.payload;
				if (statusListener != null) {
					statusListener.onIntValue(result.amplitude);
				}
				if (progressListener != null) {
					progressListener.onIndex(result.width);
				}
				if (alarmListener != null && result.valid) {
				}
			}
			break;

		case DataObject.TYPE_ACCEL_ANALYSIS:
			if (extraListener != null) {
			}
			break;

		case DataObject.TYPE_SENTINEL_HIGH:
			if (sensorListener != null) {
				sensorListener.onReset();
			}
			break;

		case DataObject.TYPE_TRIPLE:
			if (motionListener != null) {
				short[] axes = (short[])object.payload;
				float factor = 0.0039f;
				// Computes the Euclidean length of the three axes after scaling each by the same
				// factor.
				float magnitude = FloatMath.sqrt(
					axes[0] * factor * axes[0] * factor +
					axes[1] * factor * axes[1] * factor +
					axes[2] * factor * axes[2] * factor
				);
			}
			break;

		case DataObject.TYPE_CLEAR:
			if (buttonListener != null) {
				short button = (Short)object.payload;
				// The short payload is widened to int for the callback.
				buttonListener.onIntEvent(button);
			}
			break;
		}

		return false;
	}
	private void setDataListener(Listeners.ShortArrayListener dataListener) {
		this.dataListener = dataListener;
	}
	private void setProgressListener(Listeners.IndexListener progressListener) {
		this.progressListener = progressListener;
	}
	
	private void setEventListener(Listeners.TickListener listener) {
		this.eventListener = listener;
	}
	private void setAlarmListener(Listeners.StateListener listener) {
		this.alarmListener = listener;
	}
	private void setExtraListener(Listeners.Dismissible listener) {
		this.extraListener = listener;
	}
	/**
	 * Assigns the same object to all twelve listener fields, replacing any that were set
	 * individually.
	 */
	private void setListener(ListenerSet listener) {
		this.motionListener = listener;
		this.buttonListener = listener;
		this.dataListener = listener;
		this.idleListener = listener;
		this.statusListener = listener;
		this.timeListener = listener;
		this.progressListener = listener;
		this.eventListener = listener;
		this.alarmListener = listener;
		this.tempListener = listener;
		this.sensorListener = listener;
		this.extraListener = listener;
	}
	private void setButtonListener(Listeners.IntListener buttonListener) {
		this.buttonListener = buttonListener;
	}
	private void setStatusListener(Listeners.IntValueListener statusListener) {
		this.statusListener = statusListener;
	}
	private void setTimeListener(Listeners.FlushListener timeListener) {
		this.timeListener = timeListener;
	}
	private void setMotionListener(Listeners.ResetListener motionListener) {
		this.motionListener = motionListener;
	}
	private void setTempListener(Listeners.ShortListener tempListener) {
		this.tempListener = tempListener;
	}
	public ResetListener sensorListener;
	private void setSensorListener(ResetListener sensorListener) {
		this.sensorListener = sensorListener;
	}
	public ReadListener idleListener ;
	private void setIdleListener(ReadListener idleListener) {
		this.idleListener = idleListener;
	}
	public interface ReadListener{
		void onReady();
		void onIdle();
	}
	/**
	 * Runs on every step, so onIdle keeps firing each step until new ECG data resets lastDataTime.
	 */
	private void checkIdle() {
		if (System.currentTimeMillis() - lastDataTime >= idleTimeoutMs && idleListener != null) {
			idleListener.onIdle();
		}
	}

	private void updateLastDataTime() {
		lastDataTime = System.currentTimeMillis();
	}
	@Override
	public void start() {
		// Seeding all three timestamps with the start time makes the first tick measure from start
		// and gives the idle check a full timeout before it fires.
		sampleRate=DeviceConfig.getDefault().sampleRate;
		sampleCount = 0;
		startTime=System.currentTimeMillis();
		lastTickTime=startTime;
		lastDataTime=startTime;
		// Fields are set before the thread starts so the first step sees them.
		super.start();
	}

}
