/*
 * Groups the callback interfaces of the session package as nested types. CombinedListener, which
 * EcgProcessor implements, bundles the sample-block, short, triple, int and reset callbacks so
 * that one object receives all of them. PacketChannel and the nested ResetListener also extend the
 * reset listener from the reader protocol package.
 */
package com.velraria.session;

import com.dallatec.reader.RecordInfo;

import java.io.IOException;

public final class Listeners {
	public interface FlushListener {
		void onFinish();
	}

	public interface Dismissible {
		void onDismiss();
	}

	public interface ShortTripleListener {
		void onTriple(short first, short second, short third);
	}

	public interface ClearListener {
		void onClear();
	}

	public interface IntListener {
		void onIntEvent(int value);
	}

	/**
	 * Declares no methods of its own; an implementer must supply those of all five parents.
	 */
	public interface CombinedListener extends Listeners.ShortTripleListener, Listeners.IntListener, Listeners.ShortArrayListener, Listeners.ShortListener, com.dallatec.reader.protocol.ResetListener {
	}

	public interface ShortListener {
		void onShort(short value);
	}

	public interface LifecycleListener {
		void onOpen();
		void onPause();
		void onStop();
	}

	public interface IntValueListener {
		void onIntValue(int value);
		void onTrigger();
	}

	/**
	 * Stream operations that can fail with IOException; writeSessionInfo may also throw
	 * IllegalArgumentException.
	 */
	public interface PacketChannel extends com.dallatec.reader.protocol.ResetListener {
		void writeFrame(int code, byte[] data) throws IOException;
		void openStream() throws IOException;
		void writeSessionInfo(RecordInfo info) throws IllegalArgumentException, IOException;
		void closeStream() throws IOException;
	}

	public interface ShortArrayListener {
		void onSamples(short[] samples);
	}

	public interface TickListener {
		void onTick();
	}

	public interface StartListener {
		void onStart();
	}

	public interface IndexListener {
		void onIndex(int index);
	}

	public interface ResetListener extends com.dallatec.reader.protocol.ResetListener {
	}

	public interface StateListener {
		void onDone();
		void onBusy();
		void onIdle2();
	}
}
