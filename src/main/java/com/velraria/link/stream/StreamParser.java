/*
 * Splits an incoming byte stream into packets that start with SYNC_BYTE, hands each to
 * transport.parseStatus and passes the decoded values on to handler. parse joins bytes held over
 * from the previous call with the new data, scans for sync bytes, and keeps an incomplete tail in
 * buffer under lock for the next call. Bytes that start no decodable packet are counted in
 * skipCount and reported as one event at the next sync byte.
 */
package com.velraria.link.stream;

import com.velraria.protocol.Decoder;

public final class StreamParser {
    public static final byte SYNC_BYTE = -1;
    public byte[] buffer = null;
    public int bufferedLength = 0;
    int baudRate = 0;
    public DataListener handler;
    public Object lock = new Object();
    /**
     * Bytes passed over since the last packet; non-zero means a gap still to report.
     */
    public int skipCount = 0;
    public Decoder transport;

    public StreamParser(Decoder wrapper) {
        // baudRate also sizes the hold-over buffer, so held bytes must fit in 115200.
        this.baudRate = 115200;
        this.transport = wrapper;
        synchronized (this.lock) {
            this.buffer = new byte[this.baudRate];
            this.bufferedLength = 0;
        }
    }

    private DataListener getHandler() {
        return this.handler;
    }

    private void setHandler(DataListener handler) {
        this.handler = handler;
    }

    private void resetBuffer() {
        synchronized (this.lock) {
            this.buffer = new byte[this.baudRate];
            this.bufferedLength = 0;
        }
    }

    /**
     * Leaves buffer null; resetBuffer must run before parse next has to hold bytes over.
     */
    private void releaseBuffer() {
        synchronized (this.lock) {
            this.buffer = null;
            this.bufferedLength = 0;
        }
    }

    private void parse(byte[] data, int len) {
        byte[] localBuffer;
        int localBufferFill;
        // With nothing held over, the caller's array is scanned directly; whatever is still needed
        // is copied into buffer before returning.
        if (this.bufferedLength == 0) {
            localBuffer = data;
            localBufferFill = len;
        } else {
            // Held-over bytes go first, so a packet split across calls is rebuilt in order.
            int currentNeeded = this.bufferedLength + len;
            byte[] joined = new byte[currentNeeded];
            synchronized (this.lock) {
                System.arraycopy(this.buffer, 0, joined, 0, this.bufferedLength);
                System.arraycopy(data, 0, joined, this.bufferedLength, len);
                this.bufferedLength = 0;
            }
            localBuffer = joined;
            localBufferFill = currentNeeded;
        }
        // Two bytes or fewer are all held over, sync or not.
        if (localBufferFill <= 2) {
            synchronized (this.lock) {
                System.arraycopy(localBuffer, 0, this.buffer, 0, localBufferFill);
                this.bufferedLength = localBufferFill;
            }
            return;
        }
        for (int i = 0; i < localBufferFill; i++) {
            if (localBuffer[i] == SYNC_BYTE) {
                // Reports the gap once with channel -1 and a one-element zero array, before this
                // packet.
                if (this.skipCount > 0) {
                    this.handler.onData(-1, new short[1]);
                    this.skipCount = 0;
                }
                int length = localBufferFill - i;
                // Fewer than four bytes from the sync byte on are held over whole.
                if (length < 4) {
                    synchronized (this.lock) {
                        System.arraycopy(localBuffer, i, this.buffer, 0, length);
                        this.bufferedLength = length;
                    }
                    return;
                }
                // The size byte counts itself, so the checksum is at i + 1 + packetLength; size 3
                // spans i .. i + 4.
                int packetLength = localBuffer[i + 1] & 255;
                if (i + 1 + packetLength >= localBufferFill) {
                    // Packet not complete yet: keep the rest for the next call
                    synchronized (this.lock) {
                        System.arraycopy(localBuffer, i, this.buffer, 0, length);
                        this.bufferedLength = length;
                    }
                    return;
                }
                short[] values = null;
                // The byte after the size is passed to the handler as the channel.
                int chan = localBuffer[i + 2] & 255;
                // Sizes 0 and 255 are not decoded and count as a skipped byte.
                if (!(packetLength <= 0 || packetLength == 255)) {
                    values = this.transport.parseStatus(localBuffer, i + 1);
                }
                if (values != null) {
                    this.handler.onData(chan, values);
                    // Skips the packet; the loop's increment adds the final step
                    i += packetLength + 1;
                } else {
                    // Only the sync byte is counted; scanning resumes at the next byte.
                    this.skipCount++;
                }
            } else {
                this.skipCount++;
            }
        }
    }
}
