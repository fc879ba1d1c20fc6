/*
 * Tests the ECG session pipeline end to end on synthetic input under Robolectric. Samples enter a
 * session's processor, and the listeners set by listen collect the filtered samples, heart rates
 * and RR intervals that the pipeline reports. The recording tests then read the written file back
 * with EcgReader and PacketParser and count the packets the dispatcher hands out. Other tests
 * drive EcgProcessor and FileRecorder directly to check the session marker and file rotation,
 * check the filter mode lookup, and check that stopping a SensorRecorder twice does not throw.
 * Tests that read the pipeline call listen first, because it sets the listeners and then starts
 * the session.
 */
package com.velraria.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dallatec.model.Leads;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RecordInfo;
import com.dallatec.reader.RecordParams;
import com.dallatec.reader.protocol.EcgRecord;
import com.dallatec.reader.protocol.PacketDispatcher;
import com.dallatec.reader.protocol.PacketParser;
import com.monitor.ecg.DeviceCapabilities;
import com.monitor.ecg.DeviceConfig;
import com.monitor.ecg.RecorderController;
import com.monitor.ecg.RecorderSession;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import test.com.EcgAnalyzer;
import test.com.FileLogger;
import test.com.LoggerHolder;
import test.com.filter.FilterMode;

@RunWith(RobolectricTestRunner.class)
public class EcgProcessingTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Sample rate in Hz, shared by the synthetic signals and the frame counts, so 500 samples make
	 * one second.
	 */
	static final int RATE = 500;

	/** A synthetic ECG at 75 bpm (R peaks 800 ms apart) in ADC counts. */
	static double ecg(int i) {
		// Position inside the 0.8 s beat: sample 450 is at 0.9 s, which gives phase 0.1. The first
		// Gaussian is a narrow peak of 1000 counts at 0.2 s, and the second is a wider wave of 250
		// counts at 0.45 s.
		double phase = (double) i / RATE % 0.8;
		return 1000 * Math.exp(-Math.pow((phase - 0.2) / 0.012, 2)) + 250 * Math.exp(-Math.pow((phase - 0.45) / 0.06, 2));
	}

	static double hum(int i) {
		// A 50 Hz sine of 200 counts; at 500 Hz one cycle spans 10 samples.
		return 200 * Math.sin(2 * Math.PI * 50 * i / RATE);
	}

	/**
	 * Synchronized because the test thread polls their sizes while the pipeline's listeners add to
	 * them.
	 */
	final List<Integer> heartRates = Collections.synchronizedList(new ArrayList<Integer>());
	final List<Integer> rrs = Collections.synchronizedList(new ArrayList<Integer>());
	final List<short[]> samples = Collections.synchronizedList(new ArrayList<short[]>());

	/** Listens to a session's ReadSession as the SDK does: samples, heart rate and RR. */
	ReadSession listen(RecorderSession session) {
		ReadSession pipeline = session.pipeline;
		pipeline.dataListener = samples::add;
		// onIntValue receives each heart rate; onTrigger is ignored.
		pipeline.statusListener = new Listeners.IntValueListener() {
			public void onIntValue(int value) {
				heartRates.add(value);
			}

			public void onTrigger() {
			}
		};
		pipeline.progressListener = rrs::add;
		// The three listeners are set before start, so reports from the first samples already land
		// in the lists.
		session.start();
		return pipeline;
	}

	/** Collects the main file of each segment opened. */
	static RecordListener filesOpened(List<String> files) {
		return new RecordListener() {
			public void onSegmentOpened(ReadState info) {
				// The first item of a segment's state is taken as the path of its main file, the
				// path later given to EcgReader.openFile.
				files.add((String) info.items.get(0));
			}

			public void onSegmentClosed(ReadState info) {
			}

			public void onFlush() {
			}

			public void onRecordEnd(RecordInfo info) {
			}

			public void onRecordBegin(RecordInfo info) {
			}
		};
	}

	@Test
	public void ecgWithHumGivesHeartRateRrFilteredSamplesAndARecord() throws Exception {
		RecorderController controller = new RecorderController();
		RecorderSession session = controller.session;
		ReadSession pipeline = listen(session);
		List<String> files = new ArrayList<>();
		session.listener = filesOpened(files);
		RecordParams device = new RecordParams();
		device.deviceSerial = "A07130601001";
		device.userId = 42;
		device.clientInfo = new byte[0];
		// Recording starts in the temporary folder before the mode is set and before any sample is
		// fed.
		session.startRecord(System.currentTimeMillis(), dir.getRoot().getPath(), device);
		session.setProcessingMode(FilterMode._50HZ);

		Listeners.CombinedListener engine = session.processor;
		// Seven seconds, which is 3500 frames of one sample each.
		int frames = RATE * 7;
		for (int i = 0; i < frames; i++) {
			// Each frame is the sum rounded to a short. At sample 100 the phase is 0.2, so the
			// peak gives 1000, the hum 200·sin(20π) gives 0, and the frame is about 1000.
			engine.onSamples(new short[] { (short) Math.round(ecg(i) + hum(i)) });
		}
		long start = System.currentTimeMillis();
		// Waits up to 20 s for every frame to come out of the pipeline, then 300 ms more before
		// stopping the record and the pipeline.
		while (samples.size() < frames && System.currentTimeMillis() - start < 20000) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		session.stopRecord();
		pipeline.stop();

		assertEquals(frames, samples.size());
		double error = 0;
		// The first 500 samples are skipped, and the rest are compared with the clean signal. The
		// root mean square over 3000 samples must stay under 10 counts, against a hum of 200.
		for (int i = RATE; i < frames; i++) {
			error += Math.pow(samples.get(i)[0] - ecg(i), 2);
		}
		assertTrue("hum left", Math.sqrt(error / (frames - RATE)) < 10);
		assertTrue(heartRates.size() >= 3);
		// rrs is read at the same index, so it must hold at least as many entries as heartRates.
		// Each rate must be within 1 of 75 bpm and each RR within 4 of 800.
		for (int i = 0; i < heartRates.size(); i++) {
			assertEquals(75, heartRates.get(i), 1);
			assertEquals(800, rrs.get(i), 4);
		}

		EcgReader reader = new EcgReader();
		reader.openFile(files.get(0));
		PacketDispatcher dispatcher = new PacketDispatcher();
		List<EcgRecord> profiles = new ArrayList<>();
		int[] stored = { 0 };
		dispatcher.profileListener = profiles::add;
		dispatcher.shortArrayListener = frame -> stored[0]++;
		// The first opened file is parsed back: every short-array packet counts as one stored
		// frame, and every profile record is kept.
		new PacketParser(dispatcher).parse(reader.readAll());
		reader.release();
		// Requires at least 2500 stored frames, five of the seven seconds, and at least three
		// profiles. Each profile's param1 and param2 must match the live rate and RR within the
		// same margins, and its param6 must be 1.
		assertTrue(stored[0] >= RATE * 5);
		assertTrue(profiles.size() >= 3);
		for (EcgRecord profile : profiles) {
			assertEquals(75, profile.param1, 1);
			assertEquals(800, profile.param2, 4);
			assertEquals(1, profile.param6);
		}
	}

	@Test
	public void filterModes() {
		short[] frame = { 1234 };
		// With NO the same array instance comes back with its value untouched. fromCode maps a
		// mode's code back to that mode and maps code 7 to NO.
		assertSame(frame, EcgAnalyzer.filter(frame, FilterMode.NO));
		assertArrayEquals(new short[] { 1234 }, frame);
		assertSame(FilterMode._50HZ, FilterMode.fromCode(FilterMode._50HZ.code));
		assertSame(FilterMode.NO, FilterMode.fromCode(7));
	}

	@Test
	public void noBeatGivesNullResultsAndThenZeroRateWithRr10000() throws Exception {
		RecorderSession session = new RecorderSession();
		ReadSession pipeline = listen(session);
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 5300) {
			for (int i = 0; i < 5; i++) {
				// Flat input of 100, fed in bursts of five between pauses of about 10 ms for 5.3
				// s, which is at most about 500 samples a second.
				session.processor.onSamples(new short[] { 100 });
			}
			Thread.sleep(10);
		}
		Thread.sleep(300);
		pipeline.stop();
		assertTrue(samples.size() > 0);
		// Exactly one report reaches each list: a rate of 0 and an RR of 10000.
		assertEquals(Collections.singletonList(0), heartRates);
		assertEquals(Collections.singletonList(10000), rrs);
	}

	@Test
	public void sessionMarkerEachHourRotatesTheFile() throws Exception {
		EcgProcessor processor = new EcgProcessor();
		RecordInfo info = new RecordInfo(System.currentTimeMillis(), dir.getRoot().getPath());
		processor.active = true;
		processor.sessionInfo = info;
		processor.requestAnalysis();
		// hour is 500 × 3601 = 1,800,500. The loop feeds hour + 1 samples, so the sample with
		// index hour is processed.
		long hour = RATE * 3601L;
		for (long i = 0; i <= hour; i++) {
			processor.onSamples(new short[] { 0 });
		}
		DataObject marker = null;
		// The last sentinel in the buffer is kept. It must sit at sample 1,800,500 and carry the
		// very RecordInfo set as sessionInfo.
		for (DataObject record : processor.buffer.getRecords()) {
			if (record.isSentinel()) {
				marker = record;
			}
		}
		assertEquals(hour, marker.packageNum);
		assertSame(info, marker.payload);

		FileRecorder recorder = new FileRecorder();
		recorder.deviceConfig = new RecordParams();
		recorder.deviceConfig.deviceSerial = "";
		recorder.deviceConfig.clientInfo = new byte[0];
		List<String> opened = new ArrayList<>();
		List<String> closed = new ArrayList<>();
		recorder.listener = new RecordListener() {
			public void onSegmentOpened(ReadState segment) {
				opened.add(segment.label);
			}

			public void onSegmentClosed(ReadState segment) {
				closed.add(segment.label);
			}

			public void onFlush() {
			}

			public void onRecordEnd(RecordInfo record) {
			}

			public void onRecordBegin(RecordInfo record) {
			}
		};
		// Two session markers in a row: the first opens a segment, and the second closes it and
		// opens another.
		recorder.writeSessionInfo(info);
		recorder.writeSessionInfo(info);
		assertEquals(2, opened.size());
		assertEquals(opened.subList(0, 1), closed);
		// The labels' leading two digits advance by one modulo 24 (23 becomes 0), characters 2 to
		// 7 stay the same, and the two labels still differ.
		int first = Integer.parseInt(opened.get(0).substring(0, 2));
		int second = Integer.parseInt(opened.get(1).substring(0, 2));
		assertEquals((first + 1) % 24, second);
		assertEquals(opened.get(0).substring(2, 8), opened.get(1).substring(2, 8));
		assertNotEquals(opened.get(0), opened.get(1));
		// After closing, the folder holds the two files and no record is current.
		recorder.closeStream();
		assertEquals(2, dir.getRoot().list().length);
		assertNull(recorder.currentRecord);
	}

	@Test
	public void aRotatedFileKeepsItsLastPartSecondAndTheAccelerometerAnalysis() throws Exception {
		// A single-lead ECG_1 configuration at 500 Hz becomes the default before the session is
		// created.
		DeviceConfig.applyToDefault(new DeviceConfig(Leads.EcgType.ECG_1, RATE, 200, Leads.BatteryStatus.BAT_TEMP_ACC, 8, 256,
				DeviceCapabilities.DeviceModel.A04));
		RecorderSession session = new RecorderSession();
		List<String> files = Collections.synchronizedList(new ArrayList<String>());
		session.listener = filesOpened(files);
		RecordParams device = new RecordParams();
		device.deviceSerial = "A07130601001";
		device.clientInfo = new byte[0];
		session.startRecord(System.currentTimeMillis(), dir.getRoot().getPath(), device);
		EcgProcessor engine = session.processor;
		// The first sample comes before the session marker, so 1.5 s are recorded before the next one.
		for (int i = 0; i < RATE * 3 / 2; i++) {
			engine.onSamples(new short[] { 0 });
		}
		// A five-value accelerometer analysis is stored at the current sample index. A new session
		// marker is then requested, and one more sample is fed; the test waits up to 10 s for the
		// second file.
		engine.buffer.handleValue(engine.sampleIndex, DataObject.TYPE_ACCEL_ANALYSIS, new double[] { 1, 2, 3, 4, 5 });
		engine.requestAnalysis();
		engine.onSamples(new short[] { 0 });
		long start = System.currentTimeMillis();
		while (files.size() < 2 && System.currentTimeMillis() - start < 10000) {
			Thread.sleep(50);
		}
		session.stopRecord();

		EcgReader reader = new EcgReader();
		reader.openFile(files.get(0));
		PacketDispatcher dispatcher = new PacketDispatcher();
		int[] stored = { 0, 0 };
		dispatcher.shortArrayListener = frame -> stored[0]++;
		dispatcher.settingsListener = (p0, p1, p2, p3, p4) -> stored[1]++;
		new PacketParser(dispatcher).parse(reader.readAll());
		reader.release();
		// The first file must hold exactly the 750 samples fed before the marker, plus one
		// five-value settings packet.
		assertEquals(RATE * 3 / 2, stored[0]);
		assertEquals(1, stored[1]);
	}

	@Test
	public void aSecondStopWithTheSharedLogFileSetDoesNotThrow() throws Exception {
		// FileLogger's String constructor is reached through reflection with setAccessible; the
		// logger writes to a temporary file and is installed as the shared logger.
		Constructor<FileLogger> constructor = FileLogger.class.getDeclaredConstructor(String.class);
		constructor.setAccessible(true);
		LoggerHolder.instance().fileLogger = constructor.newInstance(dir.newFile("log.txt").getPath());
		try {
			SensorRecorder recorder = new SensorRecorder();
			recorder.stop();
			recorder.stop();
		} finally {
			// Cleared in finally, so later tests do not log into this test's file.
			LoggerHolder.instance().fileLogger = null;
		}
	}
}
