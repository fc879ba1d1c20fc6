/*
 * Drains the USB bulk-in buffers that the reader thread fills, cycling through the slots in order
 * until the thread is interrupted. For each filled buffer it waits until the pipe's ring has room,
 * then strips two status bytes from the front of every packet. It writes the remaining payload
 * slices to the sink, records the last packet's modem and line status, and reports events. It then
 * releases the slot so the reader can refill it.
 */
package com.velraria.codec;

import android.util.Log;

import java.nio.ByteBuffer;

final class BulkInProcessor implements Runnable 
{
	private BulkPipe pipe;
	/**
	 * Number of buffer slots; the slot index wraps at this value.
	 */
	int count;

	BulkInProcessor(BulkPipe pipe)
	{
		this.pipe = pipe;
		count = pipe.config.bufferCount;
	}

	public final void run()
	{
		try
		{
			int index = 0;
			do
			{
				SharedBuffer sb;
				// Only slots holding data are processed; an empty slot is passed straight to
				// releaseBuffer.
				if((sb = pipe.takeBuffer(index)).position > 0)
				{
					try
					{
						int length;
						// A buffer this short holds no payload, so it is cleared without being
						// written.
						if ((length = sb.position) < 2)
						{
							sb.buffer.clear();
						}
						else
						{
							int free;
							int needed;
							synchronized (pipe.syncLock)
							{
								// One ring byte is always left unused in the free-space figure.
								free = pipe.config.ringSize - pipe.getDataLength() - 1;
								// every buffer starts with two status bytes
								needed = length - 2;
								// Events are reported and the flag set under syncLock, and
								// fullLock stays held until the await below returns.
								if (free < needed)
								{
									pipe.updateEvents(false, (short) 0, (short) 0);
									pipe.fullLock.lock();
									pipe.waitingForSpace = true;
								}
							}
							if (free < needed)
							{
								pipe.notFull.await();
								pipe.fullLock.unlock();
							}
							int totalData = 0;
							short modemChange = 0;
							short lineErrors = 0;
							boolean dataWritten = false;
							ByteBuffer data = sb.buffer;
							int size;
							if ((size = sb.position) > 0)
							{
								// Rounds up, e.g. 130 bytes with 64-byte packets gives 2 + 1 = 3
								// packets.
								int packets = size / pipe.packetSize + (size % pipe.packetSize > 0 ? 1 : 0);
								for (int packet = 0; packet < packets; packet++)
								{
									int end;
									int start;
									if (packet == packets - 1)
									{
										end = size;
										data.limit(size);
										start = packet * pipe.packetSize;
										data.position(start);
										// the last packet carries the modem and line status bytes
										byte modem = data.get();
										// XOR marks which of the top four modem bits changed, e.g.
										// old 0x30 and new 0x10 give 0x20.
										modemChange = (short) (pipe.device.status.modemStatus ^ (short) (modem & 0xf0));
										pipe.device.status.modemStatus = (short) (modem & 0xf0);
										byte line = data.get();
										pipe.device.status.lineStatus = (short) (line & 0xff);
										start += 2;
										// Line error bits are kept only when payload follows the
										// status bytes in the last packet.
										if (data.hasRemaining())
										{
											lineErrors = (short) (pipe.device.status.lineStatus & 0x1e);
										}
										else
										{
											lineErrors = 0;
										}
									}
									else
									{
										end = (packet + 1) * pipe.packetSize;
										data.limit(end);
										// Skips this packet's own two status bytes; in the
										// 130-byte example the first two packets give 62 bytes
										// each and the last gives none.
										start = packet * pipe.packetSize + 2;
										data.position(start);
									}
									totalData += end - start;
									pipe.slices[packet] = data.slice();
								}
								if (totalData != 0)
								{
									dataWritten = true;
									try
									{
										long written;
										if ((written = pipe.sink.write(pipe.slices, 0, packets)) != totalData)
										{
											new StringBuilder("written != totalData, written= ").append(written)
													.append(" totalData=").append(totalData);
										}
										pipe.onDataWritten((int) written);
										pipe.dataLock.lock();
										pipe.dataAvailable.signalAll();
										pipe.dataLock.unlock();
									} catch (Exception ex)
									{
										// The bytes cannot be delivered: the processor stops as on any
										// other fault, instead of reporting them written.
										throw ex;
									}
								}
								// Leaves the buffer empty before its slot is released and
								// refilled.
								data.clear();
								pipe.updateEvents(dataWritten, modemChange, lineErrors);
							}
						}
					} catch (InterruptedException ex)
					{
						// The await was cut short while fullLock was still held, so it is released
						// here.
						pipe.fullLock.unlock();
						Log.e("ProcessInCtrl", "Exception in Full await!");
						ex.printStackTrace();
						// Keeps the interrupt, so the loop ends as it does for close().
						Thread.currentThread().interrupt();
					} catch (Exception ex)
					{
						Log.e("ProcessInCtrl", "Exception in ProcessBulkIN");
						ex.printStackTrace();
						throw new CodecErrors.FatalException("Fatal error in BulkIn.");
					}
					// Runs after an interrupt too, so the slot is still handed back before the
					// loop ends.
					sb.release(index);
				}
				pipe.releaseBuffer(index);
				index = ++index % count;
			} while (!Thread.interrupted());
			throw new InterruptedException();
		} catch(InterruptedException ex){
			ex.printStackTrace();
		} catch (Exception ex)
		{
			Log.e("ProcessRequestThread::", "Fatal error!");
			ex.printStackTrace();

		}
	}
}
