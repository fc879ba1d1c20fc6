/*
 * Holds a vendor and product id pair that equals another exactly when both fields match. It prints
 * each id as lowercase hex of at least four digits: vendor 0x1a2 and product 0xbeef give "Vendor:
 * 01a2, Product: beef".
 */
package com.velraria.codec;

final class UsbId {
	int vendor, product;
	
	UsbId(int vendor, int product) {
		this.vendor = vendor;
		this.product = product;
	}
	
	UsbId() {
		this.vendor = 0;
		this.product = 0;
	}
	
	private void setVendor(int vendor) { this.vendor = vendor; }
	private void setProduct(int product) { this.product = product; }
	private int getVendor() { return vendor; }
	private int getProduct() { return product; }

	@Override
	public final String toString() {
		return "Vendor: " + String.format("%04x", vendor) + ", " + 
		"Product: " + String.format("%04x", product);
	}
	
	@Override
	public final boolean equals(Object other) {
		
		if (this == other) return true;

		if (!(other instanceof UsbId)) 
			return false;

		UsbId otherId = (UsbId) other;

		if (vendor != otherId.vendor) return false;
		if (product != otherId.product) return false;

		return true;
	}	
	
	/**
	 * hashCode always throws, so instances cannot be keys in hash-based collections.
	 */
	@Override
	public final int hashCode() {
		throw new UnsupportedOperationException();
	}	
}
