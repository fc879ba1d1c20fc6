/*
 * Writes short ECG sessions with SessionRecorder into a temporary folder and reads them back
 * through EcgReader, ReaderManager, PacketParser and a Replay recorder. The tests check header
 * fields, per-second ranges, which packets reach the main and trend streams, sync, decoding of the
 * XML extension, and rejection of damaged files. record, start and write build the files: every
 * second holds 500 samples of value 2048 plus the second and one beat profile, and each packet
 * goes to every stream whose tags accept its type.
 */
package com.dallatec.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnenex.session.SessionRecorder;
import com.dallatec.reader.cache.ReaderManager;
import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;
import com.dallatec.reader.protocol.EcgRecord;
import com.dallatec.reader.protocol.PacketDispatcher;
import com.dallatec.reader.protocol.PacketParser;
import com.dallatec.reader.protocol.PacketWriter;
import com.dallatec.reader.protocol.ProfilePacket;
import com.dallatec.reader.protocol.ShortArrayPacket;
import com.monitor.ecg.DeviceConfig;
import com.monitor.ecg.RecordFormats;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordFileTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Fixed values so the header read back can be compared exactly.
	 */
	static final long START = 1766059200000L;
	static final long USER = 13800138000L;

	/** Writes `seconds` seconds at 500 Hz, one beat profile and one index entry a second, as FileRecorder does. */
	private SessionRecorder record(String name, int seconds, HashMap<String, String> info) throws IOException {
		SessionRecorder rec = start(name, info);
		ShortArrayPacket samples = new ShortArrayPacket((byte) 0);
		ProfilePacket profiles = new ProfilePacket();
		for (int s = 0; s < seconds; s++) {
			// A flush before every second except the first makes n seconds yield n index entries,
			// as reader.size of 3 for three seconds shows.
			if (s > 0) {
				rec.flushStreams();
			}
			for (int i = 0; i < 500; i++) {
				// The value changes with the second, so a replay starting at second 1 begins with
				// 2049.
				samples.writeShorts(new short[] { (short) (2048 + s) });
			}
			write(rec, samples);
			EcgRecord beat = new EcgRecord();
			// Beat positions step by 500 per second, so the beat of second 2 has param0 1120.
			beat.param0 = 500 * s + 120;
			beat.param2 = 400;
			beat.param6 = 1;
			profiles.writeProfile(beat);
			write(rec, profiles);
		}
		// The streams are prepared for closing and then both are closed before any reading starts.
		rec.prepareStreams();
		rec.mainStream.close();
		rec.trendStream.close();
		return rec;
	}

	private SessionRecorder start(String name, HashMap<String, String> info) throws IOException {
		// Only the ECG and ECG analysis headers of the default configuration are written.
		HashMap<String, RawHeader> map = RecordFormats.buildTypeMap(DeviceConfig.getDefault());
		LinkedList<RawHeader> headers = new LinkedList<>();
		headers.add(map.get(RecordFormats.KEY_ECG));
		headers.add(map.get(RecordFormats.KEY_ECG_ANALYSIS));
		SessionRecorder rec = new SessionRecorder();
		// The info map is encoded into the header's extension, which the read-back test decodes
		// with XmlMapCodec.
		rec.startSession(START, dir.getRoot() + "/", name, USER, "A07130601001".getBytes(), (byte) 1, headers, MapCodec.encode(info));
		return rec;
	}

	private static void write(SessionRecorder rec, PacketWriter packet) throws IOException {
		byte[] bytes = packet.toPacket();
		// A packet may reach both streams: the trend stream takes profiles but, as the trend
		// replay shows, no samples.
		if (rec.mainStream.hasTag(packet.type)) {
			rec.mainStream.writeData(bytes);
		}
		if (rec.trendStream.hasTag(packet.type)) {
			rec.trendStream.writeData(bytes);
		}
	}

	/**
	 * Keeps the first value of each sample block and every beat profile the replay delivers.
	 */
	static class Replay extends AbstractRecorder {
		List<Short> samples = new ArrayList<>();
		List<EcgRecord> beats = new ArrayList<>();

		@Override public void onTriple(short a, short b, short c) {}
		@Override public void onShort(short s) {}
		@Override public void onShorts(short[] data) { samples.add(data[0]); }
		@Override public void onSettings(int a, int b, int c, int d, int e) {}
		@Override public void onProfile(EcgRecord record) { beats.add(record); }
	}

	@Test
	public void recordIsWrittenAndReadBack() throws Exception {
		HashMap<String, String> info = new HashMap<>();
		for (int i = 1; i <= 7; i++) {
			info.put("T0" + i, "value " + i);
		}
		SessionRecorder rec = record("12-00-00-a", 3, info);

		EcgReader reader = ReaderManager.openFile("main", rec.getMainName());
		// ReaderManager caches readers by key, so opening the same file twice returns the same
		// instance.
		assertSame(reader, ReaderManager.openFile("main", rec.getMainName()));
		SampleRecord header = reader.getRecord();
		assertEquals(3, reader.size);
		assertEquals(START, header.recordTime);
		assertEquals(USER, header.userId);
		assertArrayEquals(new byte[] { 0, 23 }, header.ids);
		assertEquals(4, header.sample[header.indexOfId(0)]);
		assertEquals(info, XmlMapCodec.decode(header.extension));
		// The second argument is a count: (1, 2) reads seconds 1 and 2, each expected at the same
		// fixed length.
		assertEquals(2 * (5 + 1000 + 5 + 68), reader.readSeconds((short) 1, (short) 2).length);
		// A dispatcher with a beat listener alone skips the sample frames.
		PacketDispatcher beatsOnly = new PacketDispatcher();
		List<EcgRecord> beats = new ArrayList<>();
		beatsOnly.profileListener = beats::add;
		new PacketParser(beatsOnly).parse(reader.readSeconds((short) 0, (short) 3));
		assertEquals(3, beats.size());

		Replay replay = new Replay();
		replay.open(rec.getMainName());
		replay.writeRange((short) 1, (short) 2);
		// Two seconds at 500 samples a second give 1000 samples, starting with second 1's value
		// 2049.
		assertEquals(1000, replay.samples.size());
		assertEquals(2049, (int) replay.samples.get(0));
		assertEquals(2, replay.beats.size());
		assertEquals(1120, replay.beats.get(1).param0);
		assertEquals(1, replay.beats.get(1).param6);

		Replay trend = new Replay();
		// The trend file's path is the main path with "_main" replaced.
		trend.open(rec.mainStream.getPath().replace("_main", "_trend"));
		trend.writeRange((short) 0, (short) 3);
		// The trend header carries no id 0, so indexOfId returns -1 and no samples are replayed,
		// while all three beats are.
		assertEquals(-1, trend.store.getRecord().indexOfId(0));
		assertEquals(0, trend.samples.size());
		assertEquals(3, trend.beats.size());
	}

	@Test
	public void syncWritesTheSessionAndKeepsItsFiles() throws Exception {
		SessionRecorder rec = start("sync", new HashMap<>());
		// The size right after startSession is the header alone, so after sync it must be exactly
		// 100 bytes larger.
		long header = rec.mainStream.getSize();
		rec.mainStream.writeData(new byte[100]);
		rec.mainStream.sync();
		assertEquals(header + 100, rec.mainStream.getSize());
		assertTrue(new File(rec.mainStream.getPath().replace(".MED", ".index")).exists());
	}

	@Test
	public void malformedXmlFailsToDecode() throws Exception {
		// The input has an unclosed tag; decoding runs on a daemon thread under a 10 s limit, so a
		// hang fails the test instead of blocking the JVM.
		FutureTask<HashMap> decode = new FutureTask<>(() -> XmlMapCodec.decode("<a>1</a><b>".getBytes()));
		Thread thread = new Thread(decode);
		thread.setDaemon(true);
		thread.start();
		try {
			decode.get(10, TimeUnit.SECONDS);
			fail("not well-formed");
		} catch (ExecutionException expected) {
			// The decode failure must surface as an IOException wrapped by the FutureTask.
			assertTrue(expected.getCause() instanceof IOException);
		}
	}

	/**
	 * Overwrites bytes in place at the given offset, leaving the rest of the file as written.
	 */
	private static void patch(String path, long offset, byte[] bytes) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			file.seek(offset);
			file.write(bytes);
		}
	}

	@Test
	public void readerRejectsBadFiles() throws Exception {
		String path = record("bad", 1, new HashMap<>()).getMainName();
		EcgReader reader = new EcgReader();
		reader.openFile(path);
		// dataOffset from a good open is where the entry count is stored, which is patched later.
		int countOffset = reader.dataOffset;

		// Type byte 2 is refused as an unknown version.
		patch(path, 3, new byte[] { 2 });
		try {
			new EcgReader().openFile(path);
			fail("type 2");
		} catch (UnknownVersionException expected) {
		}
		// The type byte is still 2 here, so an UnknownFileException shows the signature is checked
		// before the version.
		patch(path, 0, "MEX".getBytes());
		try {
			new EcgReader().openFile(path);
			fail("signature");
		} catch (UnknownFileException expected) {
		}
		// Restores the signature and type so that only the entry count is wrong in the next case.
		patch(path, 0, new byte[] { 'M', 'E', 'D', 1 });
		patch(path, countOffset, new byte[] { 0x0E, 0x11 }); // 3601 entries
		try {
			new EcgReader().openFile(path);
			fail("index size");
		} catch (IOException expected) {
		}
	}

	@Test
	public void indexCountMatchesEntries() throws Exception {
		String path = record("range", 2, new HashMap<>()).getMainName();
		EcgReader reader = new EcgReader();
		reader.openFile(path);
		assertEquals(2, reader.size);
		try {
			// Only two entries exist, so starting at second 2 is past the end.
			reader.readSeconds((short) 2, (short) 1);
			fail("past the end");
		} catch (IOException expected) {
		}
	}
}
