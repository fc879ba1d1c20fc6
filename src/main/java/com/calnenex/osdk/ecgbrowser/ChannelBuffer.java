/*
 * Keeps one RingBuffer per channel, all the same length, so that one multiplexed sample frame can
 * be written or read across every channel at once. pushSamples takes a frame in which entry i
 * belongs to channel i and writes each value at that ring's own write index. readSamples gathers
 * one index from every ring. The rings share their linear flag through setAllLinear, which also
 * controls how get maps an index.
 */
package com.calnenex.osdk.ecgbrowser;

/**
 * Maintains a full set of RingBuffer objects and provides services to access the set of them as an
 * aggregate entry to an array of multiplexed samples.
 */
public final class ChannelBuffer
{
    RingBuffer channels[];
    int bufferSize = 0;

    /**
     * Each ring starts filled with its fill value and with a write index of 0.
     */
    public ChannelBuffer(int numchannels, int samples)
    {
        bufferSize = samples;
        channels = new RingBuffer[numchannels];
        if (channels == null)
            return;
        for (int ii = 0; ii < channels.length; ++ii)
        {
            channels[ii] = new RingBuffer(bufferSize);
        }
    }

    private void copyChannels()
    {
        // Replaces every ring with its copy; bufferSize is taken from the first copy, so this
        // needs at least one channel.
        RingBuffer copies[] = new RingBuffer[channels.length];
        for (int ii = 0; ii < copies.length; ++ii)
        {
            RingBuffer b = channels[ii];
            copies[ii] = new RingBuffer(b);
        }
        channels = copies;
        bufferSize = copies[0].size;
    }

    private int getChannelCount()
    {
        return channels.length;
    }

    private void toggleLinear()
    {
        // Takes channel 0's flag as the state for all channels, which assumes they were last set
        // together.
        setAllLinear(!channels[0].linear);
    }

    public final void setAllLinear(boolean b)
    {
        for (int i = 0; i < channels.length; i++)
        {
            channels[i].linear = b;
        }
    }

    private int getFirstIndex()
    {
        // Only channel 0's write index is reported; after pushSamples every channel has moved by
        // the same amount.
        return (channels == null || channels[0] == null) ? 0 : channels[0].writeIndex;
    }

    private boolean isLinear()
    {
        return (channels == null || channels[0] == null) ? true : channels[0].linear;
    }

    /**
     * v must hold at least one value per channel; extra entries are ignored.
     */
    void pushSamples(int[] v)
    {
        for (int ii = 0; ii < channels.length; ++ii)
        {
            RingBuffer r = channels[ii];
            int n = v[ii];
            if (r.writeIndex < r.buffer.length)
            {
                r.buffer[r.writeIndex] = n;
                // Example with length 4: writing at index 2 makes writeIndex 3, which marks the
                // ring full; writing at 3 makes it 4, and the modulo wraps it to 0.
                if (++r.writeIndex >= r.buffer.length - 1)
                {
                    r.full = true;
                }
                r.writeIndex %= r.buffer.length;
            }
        }
    }

    private void pushSamplesReversed(int[] vals)
    {
        int n;
        for (int ii = 0; ii < channels.length; ++ii)
        {
            RingBuffer r = channels[ii];
            n = vals[ii];
            r.writeIndex--;
            // Adding the length before the modulo keeps the index from going negative: 0 steps
            // back to length - 1.
            r.writeIndex = (r.writeIndex + r.buffer.length) % r.buffer.length;
            r.buffer[r.writeIndex] = n;
        }
    }

    private static void doNothing()
    {

    }

    private int getBufferSize()
    {
        return bufferSize;
    }

    private RingBuffer[] getChannels()
    {
        return channels;
    }

    private int[] readSamples(int index)
    {
        int[] out = new int[channels.length];
        for (int ii = 0; ii < out.length; ++ii)
        {
            // get applies each ring's linear flag, so index is either absolute or relative to the
            // write index.
            out[ii] = channels[ii].get(index);
        }
        return out;
    }

    public final void resetAll()
    {
        for (int i = 0; i < channels.length; i++)
        {
            // fill also rewinds each ring's write index to 0.
            channels[i].fill(channels[i].fillValue);
        }
    }
}
