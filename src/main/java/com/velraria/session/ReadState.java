package com.velraria.session;

import java.util.ArrayList;

/**
 * Plain mutable holder with public fields for timestamps, counters, a label and an untyped list.
 */
public final class ReadState {
	public long lastTimestamp;
	public long timeBase;
	public long frameCount;
	public long count;
	public String label;
	public ArrayList items = new ArrayList();
}
