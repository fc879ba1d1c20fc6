/*
 * Fixed-size circular store of 60000 records that EcgProcessor writes and readers poll by slot.
 * Each write overwrites the slot at writeIndex in place and advances it, wrapping to 0. latest
 * holds the package number and slot of the newest write so a reader can resume there, and size
 * counts filled slots up to capacity. getRecords returns copies of all slots sorted newest first.
 */
package com.velraria.session;

import java.util.ArrayList;
import java.util.Collections;

public final class RingBuffer implements SampleSource, SampleHandler {
	private final DataObject[] slots;
	int writeIndex;
	private int capacity;
	int size;
	boolean ready;
	Checkpoint latest;

	RingBuffer() {
		this.latest = new Checkpoint();
		this.writeIndex = 0;
		this.capacity = 0;
		this.size = 0;
		this.slots = new DataObject[60000];
		this.capacity = 60000;
		this.fillEmptySlots();
		this.markReady();
	}

	final void fillEmptySlots() {
		for (int i = 0; i < slots.length; ++i) {
			slots[i] = new DataObject();
		}
	}

	private void markReady() {
		this.ready = true;
	}


	@Override
	public final DataObject[] getRecords() {
		ArrayList list = new ArrayList();

		for (int i = 0; i < this.slots.length; ++i) {
			DataObject copy = new DataObject(this.slots[i]);
			list.add(copy);
		}

		this.sortByPackageNum(list);

		DataObject[] records = new DataObject[this.slots.length];

		for (int i = 0; i < records.length; ++i) {
			records[i] = (DataObject) list.get(i);
		}

		return records;
	}

	private void sortByPackageNum(ArrayList list) {
		Collections.sort(list, new PackageNumComparator(this));
	}

	@Override
	public final Checkpoint nextCheckpoint() {
		Checkpoint checkpoint = new Checkpoint(this.latest);
		return checkpoint;
	}

	@Override
	public final int getSize() {
		return this.capacity;
	}

	private void clear() {
		this.ready = false;
		this.latest.timestamp = 0;
		this.latest.count = 0;
		this.size = 0;
		this.writeIndex = 0;
		this.fillEmptySlots();
	}

	private boolean isFull() {
		return this.size == this.capacity;
	}


	@Override
	public final int handleValue(long timestamp, int type, Object payload) {
		int slot = this.writeIndex;
		slots[this.writeIndex].set(timestamp, type, payload);
		// Empty records do not advance the write position.
		if (this.slots[this.writeIndex].isEmpty()) {
			return slot;
		} else {
			this.latest.timestamp = timestamp;
			this.latest.count = this.writeIndex;
			++this.size;
			if (this.size >= this.capacity) {
				this.size = this.capacity;
			}

			++this.writeIndex;
			if (this.writeIndex > capacity - 1) {
				this.writeIndex = 0;
			}

			return slot;
		}
	}

	@Override
	public final int handleRecord(DataObject record) {
		return this.handleValue(record.packageNum, record.type, record.payload);
	}


	@Override
	public final long readSample(int index, DataObject obj) {
		if (!ready) {
			return -1L;
		} else if (obj == null) {
			return -1L;
		} else if (index > capacity - 1 || index < 0) {
			obj.reset();
			return -1;
		} else {
			DataObject src = slots[index];
			obj.set(src.packageNum, src.type, src.payload);
			return obj.packageNum;
		}
	}

	private void dump() {
		for (int i = 0; i < this.slots.length; ++i) {
			String line = this.slots[i].toString() + ",i=" + i;
		}
	}
}
