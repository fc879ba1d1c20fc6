/*
 * Reader thread that fills the pipe's shared buffers from a USB bulk-in endpoint, cycling through
 * the slots in order. For each slot it takes the slot's semaphore and claims the buffer. If the
 * buffer is free and empty, it reads one chunk into the buffer's backing array and commits the
 * slot to the pipe. On interrupt it tells the pipe to stop and finish reading.
 */
package com.velraria.codec;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public final class BulkInThread implements Runnable
{

	UsbDeviceConnection connection;
	UsbEndpoint endpoint;

	BulkPipe pipe;
	CodecConfig config;

	int bufferCount;
	int chunkSize;
	int timeoutMs;
	public boolean paused;
	public Semaphore pauseSemaphore;

	BulkInThread(CodecConfig config, BulkPipe pipe, UsbDeviceConnection connection,
		UsbEndpoint endpoint)
	{
		this.config = config;
		this.endpoint = endpoint;
		this.connection = connection;
		this.pipe = pipe;
		bufferCount = this.pipe.config.bufferCount;
		chunkSize = this.pipe.config.chunkSize;
		timeoutMs = this.config.timing.timeoutMs;
		// One permit: while pause holds it, the loop blocks at the paused check until resume gives
		// it back.
		pauseSemaphore = new Semaphore(1);
		paused = false;
	}

	private void pause() throws InterruptedException
	{
		pauseSemaphore.acquire();
		paused = true;
	}

	private void resume()
	{
		paused = false;
		pauseSemaphore.release();
	}

	private boolean isPaused()
	{
		return paused;
	}

	public final void run()
	{
		int index = 0;
		try
		{
			do
			{
				if(paused)
				{
					// Acquiring and releasing at once simply waits for resume, without keeping the
					// permit.
					pauseSemaphore.acquire();
					pauseSemaphore.release();
				}
				pipe.bufferSemaphores[index].acquire();          //lock
				SharedBuffer sb;
				if ((sb = pipe.getBuffer(index)).acquire(index) == null)
				{
					sb = null;
				}
				// Only a free, drained buffer at position 0 is refilled; otherwise the slot is
				// skipped this round.
				if (sb != null && sb.position == 0)
				{
					ByteBuffer buffer = sb.buffer;
					buffer.clear();
					sb.owner = index;
					byte[] data = buffer.array();
					int size;
					// A zero or negative result, such as a timeout, leaves the slot uncommitted
					// and empty, so it is tried again next round.
					if ((size = connection.bulkTransfer(endpoint, data, chunkSize,
                            timeoutMs)) > 0)
					{
						buffer.position(size);
						// flip sets the limit to the bytes read and moves position back to 0;
						// sb.position keeps the count the processor reads.
						buffer.flip();
						sb.position = size;
						this.pipe.commitBuffer(index);
					}
				}
				index = ++index % bufferCount;
			} while (!Thread.interrupted());
			throw new InterruptedException();
		}catch (InterruptedException ex)
		{
			try
			{
				pipe.stopReading();
				pipe.finishReading();
			} catch (Exception exx)
			{
				exx.printStackTrace();
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e("BulkIn::", "Fatal error in BulkIn thread");
		}

	}
}
