package com.velraria.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ring of SharedBuffer slots between BulkInThread (fills and commits a slot) and BulkInProcessor
 * (takes it, writes its payload to the pipe, releases it), and the pipe that CodecConfig reads.
 * A slot's semaphore is held from the producer's fill to the consumer's release.
 */
final class BulkPipe {

    final CodecConfig.Timing config;
    final CodecConfig device;
    final int packetSize;
    final Semaphore[] bufferSemaphores;
    final ByteBuffer[] slices;
    final Pipe.SinkChannel sink;
    final Pipe.SourceChannel source;
    final Object syncLock = new Object();
    final Lock fullLock = new ReentrantLock();
    final Condition notFull = fullLock.newCondition();
    boolean waitingForSpace;
    final Lock dataLock = new ReentrantLock();
    final Condition dataAvailable = dataLock.newCondition();

    private final SharedBuffer[] buffers;
    private final boolean[] committed;
    private int dataLength;
    /** Events seen: 1 data received, 2 modem status changed, 4 line error. */
    int events;

    BulkPipe(CodecConfig device, int packetSize) throws IOException {
        this.device = device;
        this.config = device.timing;
        this.packetSize = packetSize;
        buffers = new SharedBuffer[config.bufferCount];
        bufferSemaphores = new Semaphore[config.bufferCount];
        committed = new boolean[config.bufferCount];
        for (int i = 0; i < config.bufferCount; i++) {
            buffers[i] = new SharedBuffer(config.chunkSize);
            bufferSemaphores[i] = new Semaphore(1);
        }
        slices = new ByteBuffer[config.chunkSize / packetSize + 1];
        Pipe pipe = Pipe.open();
        sink = pipe.sink();
        source = pipe.source();
    }

    SharedBuffer getBuffer(int index) {
        return buffers[index];
    }

    synchronized void commitBuffer(int index) {
        committed[index] = true;
        notifyAll();
    }

    /** Blocks until the producer has committed the slot. */
    synchronized SharedBuffer takeBuffer(int index) throws InterruptedException {
        while (!committed[index]) {
            wait();
        }
        return buffers[index];
    }

    /** Empties the slot and hands it back to the producer. */
    synchronized void releaseBuffer(int index) {
        committed[index] = false;
        buffers[index].reset();
        bufferSemaphores[index].release();
    }

    int getDataLength() {
        synchronized (syncLock) {
            return dataLength;
        }
    }

    void onDataWritten(int length) {
        synchronized (syncLock) {
            dataLength += length;
        }
    }

    /** Counts bytes read from the pipe and wakes the processor if it waits for room. */
    void onDataRead(int length) {
        synchronized (syncLock) {
            dataLength -= length;
            if (waitingForSpace) {
                fullLock.lock();
                waitingForSpace = false;
                notFull.signal();
                fullLock.unlock();
            }
        }
    }

    void updateEvents(boolean dataWritten, short modemChange, short lineErrors) {
        events |= (dataWritten ? 1 : 0) | (modemChange != 0 ? 2 : 0) | (lineErrors != 0 ? 4 : 0);
    }

    void stopReading() {
        dataLock.lock();
        dataAvailable.signalAll();
        dataLock.unlock();
    }

    void finishReading() throws IOException {
        sink.close();
        source.close();
    }
}
