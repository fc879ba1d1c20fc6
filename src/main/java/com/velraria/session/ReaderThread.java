package com.velraria.session;

import java.io.IOException;

/**
 * Base for a polling reader that calls step() about rateHz times a second on its own thread until
 * stop() is called.
 */
public abstract class ReaderThread {
	public SampleSource source;
	DataObject dataObject = new DataObject();
	Thread thread;
	boolean running = false;
	int index = 0;
	Callback callback;
	private long lastTime = 0L;
	Checkpoint snapshot = new Checkpoint();
	String threadName = "BufferReadThread";
	static int threadCount = 0;
	boolean open = true;

	int rateHz = 50;
	Runnable loop = new Runnable() {
		@Override
		public final void run() {
			// Integer division: 50 Hz gives a 20 ms interval; a rateHz above 1000 gives 0, and
			// zero throws ArithmeticException.
			int interval = 1000 / rateHz;

			while (ReaderThread.this.isRunning()) {
				ReaderThread.this.step();
				long now = System.currentTimeMillis();
				long delay;
				// Sleep for the rest of the interval, at least 1 ms.
				if ((now - lastTime) < interval) {
					delay = interval - (now - lastTime);
				}else {
					delay = 1;
				}

				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Taken after the sleep, so the next interval is measured from when the step just
				// before it began.
				lastTime = System.currentTimeMillis();
			}

			try {
				close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	abstract public void step();

	private void setThreadName(String name) {
		threadName = name;
	}

	private void setSource(SampleSource source) {
		this.source = source;
	}

	private void setRateHz(int rate) {
		rateHz = rate;
	}

	private void setIntervalMs(int intervalMs) {
		// Converts a period to a rate: 20 ms gives 50 Hz; 0 throws ArithmeticException.
		rateHz = 1000 / intervalMs;
	}


	public synchronized void start() {
		startThread();
	}

	private synchronized void startThread() {
		if (!running) {
			running = true;
			// Resumes reading at the source's latest written slot rather than at slot zero.
			Checkpoint checkpoint = source.nextCheckpoint();
			snapshot.timestamp = checkpoint.timestamp;
			snapshot.count = checkpoint.count;
			index = snapshot.count;
			lastTime = System.currentTimeMillis();
		}
		// open is cleared here, before the new loop runs, so a second start() does not create
		// another thread; it is set back to true only by close(), which the loop calls on exit, so
		// a restart is possible only after the old loop has ended.
		if (open == true) {
			open = false;
			threadCount++;
			// The name keeps its old suffix, so each restart adds another one, as in
			// "BufferReadThread-1-2".
			threadName = threadName + "-" + threadCount;
			thread = new Thread(loop, threadName);
			thread.start();
		}

	}

	public synchronized void close() throws IOException {
		open = true;
		onClose();
	}

	protected void onClose() throws IOException {
	}

	private void setCallback(Callback cb) {
		callback = cb;
	}

	public final synchronized boolean isRunning() {
		return running;
	}

	public synchronized void stop() {
		running = false;
	}

	public interface Callback {
		void onFire();
	}
}
