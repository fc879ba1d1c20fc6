/*
 * Holds one mutable record: a package number, a type code and an untyped payload. RingBuffer keeps
 * a fixed array of these and overwrites each one in place with set instead of replacing it. A
 * record whose type is TYPE_EMPTY counts as unused, which is the state a new or reset object is
 * in.
 */
package com.velraria.session;

public final class DataObject {
	public static final int TYPE_ECG_1 = 0;
	public static final int TYPE_ECG_3 = 1;
	public static final int TYPE_ECG_8 = 2;
	public static final int TYPE_CONTROL = 250;
	public static final int TYPE_ACCEL_ANALYSIS = 25;
	public static final int TYPE_SENTINEL_HIGH = -16777214;
	public static final int TYPE_EMPTY = 16777215;
	public static final int TYPE_SENTINEL = -16777215;
	public static final int TYPE_CLEAR = -16777216;
	public static final int TYPE_ANALYSIS = 23;
	public static final int TYPE_TRIPLE = 22;
	public static final int TYPE_SHORT_VALUE = 21;
	long packageNum = 0L;
	/**
	 * New records start as TYPE_EMPTY, so isEmpty is true until set gives them another type.
	 */
	int type = DataObject.TYPE_EMPTY;
	Object payload;

	public DataObject() {
	}

	/**
	 * Copies the three fields of obj, so the payload reference is shared; a null obj leaves the
	 * new record empty with package number 0.
	 */
	public DataObject(DataObject obj) {
		if (obj != null) {
			set(obj.packageNum, obj.type, obj.payload);
		}
	}

	public final void set(long packageNum, int type, Object payload) {
		this.packageNum = packageNum;
		this.type = type;
		this.payload = payload;
	}

	private Object getPayload() {
		return this.payload;
	}

	private long getPackageNum() {
		return this.packageNum;
	}

	private int getType() {
		return this.type;
	}

	public final boolean isEmpty() {
		return type == TYPE_EMPTY;
	}

	public final boolean isSentinel() {
		return type == TYPE_SENTINEL;
	}

	public final void reset() {
		this.set(0, TYPE_EMPTY, null);
	}


	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("DataObject:");
		buffer.append(" packageNum=" + packageNum);
		buffer.append(" type=" + type);
		return buffer.toString();
	}
}
