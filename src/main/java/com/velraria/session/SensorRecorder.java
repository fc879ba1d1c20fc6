/*
 * Runs as a reader thread that reads records from a SampleSource at the device sample rate,
 * buffers them in per-type sinks and passes the resulting blocks to a FileRecorder. start builds a
 * sink for each data type in the default DeviceConfig, and each step turns the time elapsed since
 * the last step into a number of ECG packets to handle. A sentinel record drains the sinks, then
 * either begins a recording or rotates the file of a running one. ECG packets are offset and
 * buffered until sampleRate of them have arrived; at that point every sink is written and the
 * recorder's segment counters advance. stop closes the shared file logger and ends the current
 * record.
 */
package com.velraria.session;

import com.monitor.ecg.DeviceConfig;
import com.monitor.ecg.RecordFormats;
import com.dallatec.model.EcgResult;
import com.dallatec.reader.RawHeader;
import com.dallatec.reader.RecordInfo;
import com.dallatec.reader.RecordParams;
import com.dallatec.reader.protocol.ShortArrayPacket;
import com.dallatec.reader.protocol.ShortPacket;
import com.dallatec.reader.protocol.ProfilePacket;
import com.dallatec.reader.protocol.SettingsPacket;
import com.dallatec.reader.protocol.TriplePacket;

import java.io.IOException;
import java.util.HashMap;

import test.com.FileLogger;
import test.com.LoggerHolder;

public class SensorRecorder extends ReaderThread {
	// 公共字段
	public FileRecorder recorder;
	
	// 采样参数
	private int sampleRate = 200;
	/**
	 * Counts ECG packets buffered since the last saveSinks; it returns to zero once it reaches
	 * sampleRate.
	 */
	private int sampleCount = 0;
	/**
	 * Holds the mode from the last control record; it is stamped into each ECG analysis packet.
	 */
	private short sensorMode = 0x00;
	
	// 定时器
	private static long instanceCount = 0;
	/**
	 * Time reference for pacing; step advances it by whole sample periods, so leftover
	 * milliseconds carry over to the next step.
	 */
	private long lastTickMillis = 0;

	Checkpoint checkpoint = null;
	/**
	 * Type map built from the device config with RawHeader values; start checks which types it
	 * contains to decide which sinks to create.
	 */
	private HashMap infoMap;

	boolean active = true;
	private ShortArrayPacket ecgSink;
	private TriplePacket accelSink;
	private ShortPacket tempSink;
	private ProfilePacket ecgAnalysisSink;
	private SettingsPacket accelAnalysisSink;

	/**
	 * Each instance gets its own FileRecorder and a thread name numbered by a class-wide counter;
	 * for example, the third instance is named SensorRecorder:3.
	 */
	public SensorRecorder() {
		this.recorder = new FileRecorder();
		instanceCount++;
		this.threadName =  SensorRecorder.class.getSimpleName() + ":" + instanceCount;
		this.rateHz = 50;
	}

	private void setDeviceConfig(RecordParams info) {
		this.recorder.deviceConfig = info;
	}
	
	public final void setListener(RecordListener listener) {
		this.recorder.listener = listener;
	}

	/**
	 * Stops the thread and ends the record first, then clears the sinks and counters.
	 */
	private void stopAndReset() throws IOException {
			this.stop();
			this.onClose();
	}

	/**
	 * After the thread stops, this flushes and closes the shared FileLogger under its lock and
	 * clears its fields, then ends any record through closeStream. An IOException from either
	 * close is printed, not thrown.
	 */
	@Override
	public final synchronized void stop() {
		super.stop();
		SensorRecorder.class.getSimpleName();
		"stop--".concat(String.valueOf(SensorRecorder.instanceCount));
		LoggerHolder holder = LoggerHolder.instance();
		if (holder.fileLogger != null) {
			FileLogger logger = holder.fileLogger;
			if (logger.buffer != null) {
				logger.flush();
			}
			synchronized (logger.lock) {
				if (logger.writer != null) {
					try {
						logger.writer.flush();
						logger.writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				logger.lineCount = 0L;
				logger.file = null;
				logger.buffer = null;
				logger.writer = null;
			}
		}
		try {
			this.recorder.closeStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final synchronized void close() throws IOException {
		super.close();
	}
	
	/**
	 * Clears the ECG, acceleration, temperature and ECG analysis sinks and restores the default
	 * counters and mode, so the next start creates the sinks again from the current device config.
	 */
	@Override
	protected final void onClose() throws IOException {
		super.onClose();
		// 重置状态
		this.active = true;
		this.infoMap = null;
		this.ecgSink = null;
		this.accelSink = null;
		this.tempSink = null;
		this.ecgAnalysisSink = null;
		sampleRate = 200;
		sampleCount = 0;
		sensorMode = 0x00;
		lastTickMillis = 0;
	}
	
	/**
	 * Calling start on a running thread does nothing. Sinks are created only for types present in
	 * the type map; the ECG sink is given its header's first byte.
	 */
	@Override
	public final synchronized void start() {
		if (running) {
			return;
		}
		this.active = true;
		DeviceConfig profile = DeviceConfig.getDefault();
		this.sampleRate = profile.sampleRate;
		this.infoMap = RecordFormats.buildTypeMap(profile);
		
		RawHeader h;
		if (((h = (RawHeader) this.infoMap.get(RecordFormats.KEY_ECG))) != null) {
			this.ecgSink = new ShortArrayPacket(h.headerByte0);
		}
		if (((h = (RawHeader) this.infoMap.get(RecordFormats.KEY_ECG_ANALYSIS))) != null) {
			this.ecgAnalysisSink = new ProfilePacket();
		}
		if (((h = (RawHeader) this.infoMap.get(RecordFormats.KEY_ACCELERATE))) != null) {
			this.accelSink = new TriplePacket();
		}
		if (((h = (RawHeader) this.infoMap.get(RecordFormats.KEY_ACCELERATE_ANALYSIS))) != null) {
			this.accelAnalysisSink = new SettingsPacket();
		}
		
		if (((h = (RawHeader) this.infoMap.get(RecordFormats.KEY_TEMPERATURE))) != null) {
			this.tempSink = new ShortPacket();
		}
		
		this.sampleCount = 0;
		// Pacing starts from now, so the first step does not replay time that passed before start.
		this.lastTickMillis = System.currentTimeMillis();
		
		super.start();
	}
	
	@Override
	public final void step() {
		
		{
			// Converts elapsed time into whole sample periods: at sampleRate 200 the period is 5
			// ms, so 23 ms gives 4 ticks and lastTickMillis moves to now minus 3, carrying those 3
			// ms into the next step.
			long nowMillis = System.currentTimeMillis();
			long elapsedMs = nowMillis - this.lastTickMillis;
	        int rateMs = 1000 / this.sampleRate;
	        
	        int ticks = (int)(elapsedMs / rateMs);
	        long remain = elapsedMs % rateMs;
	        this.lastTickMillis = nowMillis - remain;
	        
            try {
            	// A record uses up a tick only when processRecord returns true, which happens for
            	// ECG packets while recording; other records are consumed without counting.
            	for (int t = 0; t < ticks; ) {
        			this.dataObject.reset();
        			long ts = this.source.readSample(this.index, this.dataObject);
        			
    	            // An empty read, or a timestamp behind the last accepted one, ends the step
    	            // without advancing index, so the same record is read again on the next step.
    	            if (this.dataObject.isEmpty()) {
    	            	return;
    	            }
    	            
    	            if (ts < this.snapshot.timestamp) {
    	            	return;
    	            }
    	            
    	            if (processRecord(this.dataObject)) {
    	            	t++;
    	            }
    	            
    	            this.snapshot.timestamp = ts;
    	            this.index++;
    	            // The read index wraps to zero, treating the source's records as a ring.
    	            if (this.index >= this.source.getSize()) {
    	                this.index = 0;
    	            }
            	}
            } catch (IOException e) {
				e.printStackTrace();
			}
		}
        
    }


	/**
	 * Uses the same period arithmetic as step: it returns the tick count and carries the remainder
	 * into lastTickMillis.
	 */
	private int elapsedSamples() {
		long nowMillis = System.currentTimeMillis();
		long elapsedMs = nowMillis - this.lastTickMillis;
		int rateMs = 1000 / this.sampleRate;

		int value = (int)(elapsedMs / rateMs);
		long remain = elapsedMs % rateMs;
		this.lastTickMillis = nowMillis - remain;
		return value;
	}


    // 返回实际处理的心电包数量
    private int processRecords(int count) throws IOException {
		// 读取数据并推送给监听者
		// Returns how many ECG packets were handled, which can be fewer than count if reading
		// stops early.
		int t = 0;
		while (t < count) {
			this.dataObject.reset();
			long ts = this.source.readSample(this.index, this.dataObject);

			if (this.dataObject.isEmpty()) {
				break;
			}

			if (ts < this.snapshot.timestamp) {
				break;
			}
			if (processRecord(this.dataObject)) {
				t++;
			}

			this.snapshot.timestamp = ts;
			this.index++;
			if (this.index >= this.source.getSize()) {
				this.index = 0;
			}
		}
		return t;

	}

    
    
    /**
     * Returns true only for ECG-type records while recording, and that is what the callers count.
     * With no record running, only a sentinel has an effect: it drains the sinks and starts a
     * record through writeSessionInfo.
     */
    private boolean processRecord(DataObject data) throws IOException {
		int t = data.type;
		
		if (this.recorder.recording) {
			// 如果接收到会话标记，则结束缓存并写入会话信息
			if (data.isSentinel()) {
				// 完成后续工作
				this.finishSinks();
				// 写入会话信息
				RecordInfo info = (RecordInfo)data.payload;
				// With a record running, writeSessionInfo ignores info and rotates to a new file;
				// the sinks are drained just before, so their leftovers go into the file being
				// closed.
				this.recorder.writeSessionInfo(info);

				LoggerHolder.instance();
				this.recorder.fileWriter.getMainName();
				return false;
			}
			
			switch (t) {
			// ==================================
			// 复位包
			case DataObject.TYPE_SENTINEL_HIGH:
				this.recorder.onReset();
				break;

			// ===========================================
			// 心电数据包
	        case DataObject.TYPE_ECG_1:
	        case DataObject.TYPE_ECG_3:
	        case DataObject.TYPE_ECG_8: {
	        	// A missing sink or a payload that is not a short[] still returns true, so the
	        	// packet counts toward the step's ticks.
	        	if (this.ecgSink == null || !(data.payload instanceof short[])) {
	        		return true;
	        	}

	        	short[] ecg = (short[])data.payload;
	        	short[] shifted=new short[ecg.length];
            	for (int i=0;i<shifted.length;i++) {
            		// Each sample is offset by 2048; for example, -300 becomes 1748.
            		shifted[i]=(short)(ecg[i]+1024*2);
            	}

            	this.ecgSink.writeShorts(shifted);
					this.sampleCount += 1;
				// Once sampleRate packets have arrived (200 by default), every sink is written and
				// the recorder's segment counters advance.
				if (this.sampleCount >= this.sampleRate) {
					this.saveSinks();

					this.sampleCount = 0;
				}
	        	return true;
	        }

			// ====================================
			case DataObject.TYPE_SHORT_VALUE: {
				// Temperature values are only buffered here; they reach the file the next time the
				// sinks are saved or drained.
				if (this.tempSink != null && data.payload instanceof Short) {
					Short temp= (Short)data.payload;
					this.tempSink.sendShort(temp.shortValue());
				}
				break;
			}
			
			// =================================
			case DataObject.TYPE_ANALYSIS:
				// Analysis results are stamped with the latest control mode and written at once,
				// instead of waiting for the next save.
				if (this.ecgAnalysisSink != null && data.payload instanceof EcgResult) {
					EcgResult r = (EcgResult)data.payload;
					// 补充属性
					r.packet.param11 = this.sensorMode;

					// 写入
					this.ecgAnalysisSink.writeProfile(r.packet);

					LoggerHolder.instance();
					byte[] block = this.ecgAnalysisSink.toPacket();
					writeBlock(this.ecgAnalysisSink.type, block);
				}
				break;
				
			case DataObject.TYPE_ACCEL_ANALYSIS:
				// The first five values are truncated to int, so the payload must hold at least
				// five.
				if (this.accelAnalysisSink != null && data.payload instanceof double[]) {
					double[] values = (double[])data.payload;
					
					this.accelAnalysisSink.writeSettings(
							(int)values[0],
							(int)values[1],
							(int)values[2],
							(int)values[3],
							(int)values[4]);

					// 写入
					writeBlock(this.accelAnalysisSink.type, this.accelAnalysisSink.toPacket());
				}
				break;
			// ================================
			// Control Command packet
			case DataObject.TYPE_CONTROL:
				// The payload must be an Integer; only its low 16 bits are kept as the mode.
				this.sensorMode = ((Integer)data.payload).shortValue();
				break;
			}
		} else {
			// 如果接收到会话标记，则结束缓存并写入会话信息
			if (data.isSentinel()) {
				// 完成后续工作
				this.finishSinks();
				// 写入会话信息
				RecordInfo info = (RecordInfo)data.payload;
				// Since recording is still false, writeFrame drops what finishSinks just drained;
				// writeSessionInfo then starts the record, naming it from the device config when
				// info is null.
				this.recorder.writeSessionInfo(info);

				LoggerHolder.instance();
				this.recorder.fileWriter.getMainName();
				
			} 
		}
		
		return false;
	}
	
	/**
	 * Writes what each sink still holds since the last full segment, without counting a segment.
	 */
	private void finishSinks() throws IOException {
		// 心电
		if (this.ecgSink != null) {
			writeBlock(this.ecgSink.type, this.ecgSink.toPacket());
		}
		// 加速度
		if (this.accelSink != null) {
			writeBlock(this.accelSink.type, this.accelSink.toPacket());
		}
		// 温度
		if (this.tempSink != null) {
			writeBlock(this.tempSink.type, this.tempSink.toPacket());
		}
		// 心电分析
		if (this.ecgAnalysisSink != null) {
			writeBlock(this.ecgAnalysisSink.type, this.ecgAnalysisSink.toPacket());
		}
		// 加速度分析
		if (this.accelAnalysisSink != null) {
			writeBlock(this.accelAnalysisSink.type, this.accelAnalysisSink.toPacket());
		}
	}
	
	/**
	 * Blocks are written before openStream, so the flush it performs includes them and its
	 * counters count this completed batch.
	 */
	private void saveSinks() throws IOException {
		// 心电
		if (this.ecgSink != null) {
			byte[] block = this.ecgSink.toPacket();
			writeBlock(this.ecgSink.type, block);
		}
		// 加速度
		if (this.accelSink != null) {
			byte[] block = this.accelSink.toPacket();
			writeBlock(this.accelSink.type, block);
		}
		// 温度
		if (this.tempSink != null) {
			byte[] block = this.tempSink.toPacket();
			writeBlock(this.tempSink.type, block);
		}
		// 心电分析
		if (this.ecgAnalysisSink != null) {
			byte[] block = this.ecgAnalysisSink.toPacket();
			writeBlock(this.ecgAnalysisSink.type, block);
		}
		// 加速度分析
		if (this.accelAnalysisSink != null) {
			byte[] block = this.accelAnalysisSink.toPacket();
			writeBlock(this.accelAnalysisSink.type, block);
		}
		incrementCounter();
	}

	private void incrementCounter() throws IOException {
		this.recorder.openStream();
	}

	/**
	 * A null block from a sink is skipped rather than passed to writeFrame.
	 */
	private void writeBlock(int type, byte[] block) throws IOException {
		if (block != null) {
			this.recorder.writeFrame(type, block);
		}
	}

}
