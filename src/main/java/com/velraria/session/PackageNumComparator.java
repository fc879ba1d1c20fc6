/*
 * Orders records by package number, highest first, for RingBuffer's sort; the owner reference is
 * stored but not used when comparing.
 */
package com.velraria.session;

import java.util.Comparator;

final class PackageNumComparator implements Comparator {
	final RingBuffer owner;

	PackageNumComparator(RingBuffer owner) {
		this.owner = owner;
	}

	private static int comparePackageNum(DataObject first, DataObject second) {
		return (int) (second.packageNum - first.packageNum);
	}

	@Override
	public final int compare(Object left, Object right) {
		DataObject first = (DataObject) left;
		DataObject second = (DataObject) right;
		return (int) (second.packageNum - first.packageNum);
	}
}
