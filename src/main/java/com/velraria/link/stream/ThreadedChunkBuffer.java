/*
 * Decouples writers from a consumer: write copies bytes into fixed-size chunk arrays, full chunks
 * are queued in order, and a worker thread made by start repeatedly takes data through nextChunk
 * and hands it to receiver. lock guards chunk, chunkFill, chunks and pendingBytes, which writers
 * and the worker share. receiver must be set before the worker takes its first data, as receive is
 * called on it directly. stop clears the queue and ends the worker loop.
 */
package com.velraria.link.stream;

import java.util.LinkedList;

public final class ThreadedChunkBuffer implements ChunkBuffer {
    /**
     * Once queued or handed out, this array is replaced by a new one, so later writes never touch
     * delivered data.
     */
    byte[] chunk = null;
    LinkedList chunks = new LinkedList();
    int chunkFill = 0;
    int chunkSize = 0;
    long flushDelayMs = 100;
    Object lock = new Object();
    long lastTime = 0;
    String name = "";
    /**
     * Bytes written but not yet taken by nextChunk.
     */
    int pendingBytes = 0;
    ByteReceiver receiver;
    boolean running = false;
    /**
     * volatile so a running thread sees when start has replaced it.
     */
    volatile Thread worker;

    private ThreadedChunkBuffer(int chunkSize, String name) {
        this.chunkSize = chunkSize;
        this.chunk = new byte[this.chunkSize];
        this.name = name;
    }

    private ByteReceiver getReceiver() {
        return this.receiver;
    }

    @Override
    public final void setReceiver(ByteReceiver receiver) {
        synchronized (this) {
            this.receiver = receiver;
        }
    }

    @Override
    public final void start() {
        // A start while running makes no new thread; it only resets pendingBytes and lastTime.
        synchronized (this.lock) {
            if (!this.running) {
                this.running = true;
                this.pendingBytes = 0;
                this.lastTime = System.currentTimeMillis();
                this.worker = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // This loop keeps polling with no wait when nothing is queued, and ends
                        // once stop clears running or a later start has begun another thread.
                        while (ThreadedChunkBuffer.this.running && ThreadedChunkBuffer.this.worker == Thread.currentThread()) {
                            System.currentTimeMillis();
                            byte[] nextData = ThreadedChunkBuffer.this.nextChunk();
                            System.currentTimeMillis();
                            if (nextData != null) {
                                System.currentTimeMillis();
                                ThreadedChunkBuffer.this.receiver.receive(nextData, nextData.length);
                                System.currentTimeMillis();
                            }
                        }
                    }
                }, "ByteBufferThread:" + this.name);
                this.worker.start();
            } else {
                this.pendingBytes = 0;
                this.lastTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public final void stop() {
        synchronized (this.lock) {
            if (this.running) {
                // Queued chunks are dropped; bytes in the current partial chunk stay in chunk.
                this.chunks.clear();
                this.pendingBytes = 0;
                this.running = false;
            }
        }
    }

    @Override
    public final void write(byte[] data, int len) {
        if (len > 0) {
            synchronized (this.lock) {
                // Also taken when chunk is already full: room is then 0, so the first pass copies
                // nothing and queues the full chunk.
                if (this.chunkFill + len > this.chunkSize) {
                    int consumed = 0;
                    // With chunkSize 8, chunkFill 5 and len 12, passes copy 3 and 8 bytes and
                    // queue two chunks, then copy the last 1, leaving chunkFill 1.
                    while (consumed < len) {
                        int bytesNeededToFillChunk = this.chunkSize - this.chunkFill;
                        int bytesComingInStillDataLeft = len - consumed;
                        if (bytesComingInStillDataLeft > bytesNeededToFillChunk) {
                            System.arraycopy(data, consumed, this.chunk, this.chunkFill, bytesNeededToFillChunk);
                            this.chunks.add(this.chunk);
                            consumed += bytesNeededToFillChunk;
                            this.chunk = new byte[this.chunkSize];
                            this.chunkFill = 0;
                        } else {
                            // If the rest fits exactly, the chunk ends full but unqueued;
                            // nextChunk hands it over whole.
                            System.arraycopy(data, consumed, this.chunk, this.chunkFill, bytesComingInStillDataLeft);
                            this.chunkFill += bytesComingInStillDataLeft;
                            consumed += bytesComingInStillDataLeft;
                        }
                    }
                } else {
                    System.arraycopy(data, 0, this.chunk, this.chunkFill, len);
                    this.chunkFill += len;
                }
                // Counted once for the whole write, whichever path ran.
                this.pendingBytes += len;
            }
        }
    }

    /** Takes the oldest full chunk, or else whatever is in the current partial chunk; null when empty. */
    final byte[] nextChunk() {
        synchronized (this.lock) {
            byte[] next = null;
            // Queued chunks are older than the partial one, so taking them first keeps byte order.
            if (!this.chunks.isEmpty()) {
                next = (byte[]) this.chunks.poll();
                this.pendingBytes -= next.length;
            } else if (this.chunkFill > 0) {
                // A full chunk is handed over as is and replaced, saving a copy.
                if (this.chunkFill == this.chunkSize) {
                    next = this.chunk;
                    this.chunk = new byte[this.chunkSize];
                    this.pendingBytes -= this.chunkFill;
                    this.chunkFill = 0;
                } else {
                    // The copy has exactly chunkFill bytes, so receive gets only valid data while
                    // the chunk array is reused.
                    byte[] partial = new byte[this.chunkFill];
                    System.arraycopy(this.chunk, 0, partial, 0, this.chunkFill);
                    this.pendingBytes -= this.chunkFill;
                    this.chunkFill = 0;
                    next = partial;
                }
            }
            return next;
        }
    }
}
