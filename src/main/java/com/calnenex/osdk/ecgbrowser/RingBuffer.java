package com.calnenex.osdk.ecgbrowser;

public final class RingBuffer
{
    final int[] buffer;
    int writeIndex = 0;
    final int fillValue;
    boolean full = false;
    boolean linear = true;

    int size = 0;

    private boolean isLinear()
    {
        return linear;
    }

    private int getWriteIndex()
    {
        return writeIndex;
    }

    public RingBuffer(int length)
    {
        this.buffer = new int[ length ];
        this.size = length;
        this.fillValue = 0;
        this.linear = true;
        fill( fillValue );
    }

    /**
     * Copy constructor; the copy is marked full with its write index on the last element.
     * @param copyFrom Buffer to copy.
     */
    public RingBuffer(RingBuffer copyFrom)
    {
        this.buffer = copyFrom.copyBuffer();
        this.size = this.buffer.length;
        this.fillValue = copyFrom.fillValue;
        this.linear = copyFrom.linear;
        this.writeIndex = this.size - 1;
        this.full = true;
    }

    /**
     * Refills the ring with the fill value and rewinds the write index.
     */
    private void reset()
    {
        fill( this.fillValue );
    }

    /**
     * Returns a safe deep copy for this object.
     */
    private RingBuffer copy()
    {
        return new RingBuffer( this );
    }

    private int[] copyBuffer()
    {
        int[] tmp = null;
        int len = 0;
        if ( full )
        {
            len = size;
            tmp = new int[size];
        }
        else
        {
            len = full ? buffer.length : writeIndex + 1;
            tmp = new int[len];
        }
        if ( len <= 0 )
            return null;
        for ( int i = 0; i < tmp.length; ++i )
        {
            tmp[i] = buffer[i];
        }
        return tmp;
    }

    private void setLinear(boolean value)
    {
        this.linear = value;
    }

    /**
     * Push a sample at the input pointer's location, and advance the pointer.
     *
     * @param aValue Sample value to save.
     */
    private void push(int aValue)
    {
        if (this.writeIndex >= this.buffer.length)
            return;
        this.buffer[this.writeIndex] = aValue;
        if (++this.writeIndex >= this.buffer.length - 1)
            this.full = true;
        this.writeIndex %= this.buffer.length;
    }

    private void pushFront(int aValue)
    {
        writeIndex--;
        writeIndex = (writeIndex + buffer.length) % buffer.length;
        buffer[writeIndex] = aValue;
    }

    private void moveBack()
    {
        writeIndex--;
        writeIndex = (writeIndex + buffer.length) % buffer.length;
    }

    private void advance()
    {
        writeIndex++;
        if ( writeIndex >= buffer.length - 1 )
            full = true;
        writeIndex %= buffer.length;
    }

    private int[] getBuffer()
    {
        return this.buffer;
    }

    private int getSize()
    {
        return this.buffer.length;
    }

    private int getCount()
    {
        return this.full ? this.buffer.length : this.writeIndex + 1;
    }

    private void dumpState()
    {
        for (int i = 0; i < this.buffer.length; i++)
        {
            new StringBuilder("data[").append(i).append("]=").append(this.buffer[i]);
        }
        new StringBuilder("point=").append(this.writeIndex);
    }

    /**
     * Fill this object with the given seed value.
     *
     * @param val Value to set for all samples.
     */
    final void fill(int val)
    {
        synchronized (this)
        {
            for (int i = 0; i < this.buffer.length; i++)
                this.buffer[i] = val;
            this.writeIndex = 0;
        }
    }

    /**
     * Get the sample value at an index of this vector.
     *
     * @param index Index to retrieve.
     * @return Value at the indexed location.
     */
    public final int get(int index)
    {
        if ( linear )
            return this.buffer[ index % size ];
        else
            return this.buffer[ (this.writeIndex + index) % size ];
    }

}
