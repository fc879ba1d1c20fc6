/*
 * Lets one holder at a time use a single heap ByteBuffer. acquire records an owner id and returns
 * the buffer while it is free, and returns null otherwise. release frees it only when given that
 * same id. reset, isInUse, acquire and release all synchronize on the instance, so the check and
 * update in each happen together.
 */
package com.velraria.codec;

import java.nio.ByteBuffer;

final class SharedBuffer {
	
	// data members
	
	int 		owner;
	ByteBuffer 	buffer;
	int 		position;
	
	private boolean inUse;

	public SharedBuffer(int size) {
		buffer = ByteBuffer.allocate(size);
		position = 0;
	}

	private void setOwner(int owner) { this.owner = owner; }
	private int getOwner() { return owner; }
	private ByteBuffer getBuffer() { return buffer; }
	private int getPosition() { return position; }
	private void setPosition(int position) { this.position = position; }
	
	// controls
	
	final synchronized void reset() {
		// Resets the buffer's position and limit without erasing its contents, and leaves the
		// holder and owner as they are.
		buffer.clear();
		position = 0;
	}
	
	final synchronized boolean isInUse() {
		return (inUse == true);
	}
	
	final synchronized ByteBuffer acquire(int owner) {
		
		ByteBuffer result = null;
		
		if (inUse == false) {
			
			inUse = true;
			this.owner = owner;
			
			result = buffer;
		}
		
		return result;
	}

	final synchronized boolean release(int owner) {
		
		// only the current owner may release
		
		if (inUse == false || owner != this.owner)
			return false;
		
		// release
		
		inUse = false;
		
		return true;
	}
}
