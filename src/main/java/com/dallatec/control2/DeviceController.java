/*
 * Sits between a byte transport supplied by a subclass and a DeviceCommands sink. Incoming bytes
 * reach receive(), which reassembles 0xFF-headed frames across calls and decodes each one through
 * the shared StreamParser. Each decoded frame is passed back to this object's onData(), where
 * the command type picks the sink call, counter update or pending-state reset. Outgoing commands
 * are framed with EcgFrameCodec and go through sendAndWait(), which holds lock, records the
 * command as pending and waits on an AnswerChecker. A type 31 reply with status 0 finishes that
 * checker, and the Handler and reset() clear pending and timing state.
 */
package com.dallatec.control2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.velraria.link.stream.ByteReceiver;
import com.velraria.link.stream.ConfigListener;
import com.velraria.link.stream.DataListener;
import com.velraria.link.stream.EcgFrameCodec;
import com.velraria.link.stream.PacketDecoder;
import com.velraria.link.stream.StreamParser;
import com.velraria.protocol.AnswerChecker;
import com.velraria.protocol.DeviceCommands;
import com.velraria.protocol.Finishable;
import com.velraria.protocol.ProtocolState;
import com.calnenex.util.RateCounter;

public abstract class DeviceController implements ByteReceiver, DataListener {

    public static final boolean ENABLED = true;
    /**
     * Default ack window for every command helper below; because it is static and not final,
     * changing it affects all controllers at once.
     */
    public static long ACK_TIMEOUT_MS = 300;
    public static long RETRY_DELAY_MS = 100;

    public DeviceCommands deviceInput;
    public ProtocolState deviceState;
    private long lastEcgTime = 0;
    ByteReceiver listener;
    /**
     * Both hold -1 while nothing is pending. The sendAndWait task writes the command and flag here
     * just before handing the frame to onDeviceData, and reply handling in onData and the Handler
     * set them back to -1.
     */
    public byte pendingCmd = INVALID;
    public byte pendingFlag = INVALID;
    public ConfigListener packetListener;

    static final byte INVALID = -1;
    static final byte STATUS_IDLE = 0;
    /**
     * Millisecond wall-clock stamps, where 0 means no stamp. lastDataMs is refreshed by most data
     * replies and zeroed whenever a pending flag is cleared.
     */
    public long lastActivityMs = 0;
    public long lastDataMs = 0;
    float scale = 0;

    boolean ackReceived = false;
    /**
     * Serializes sendAndWait so that only one command waits for an answer at a time.
     */
    Object lock = new Object();
    private Context context;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * the controller, and that thread needs a Looper. Messages 1 to 3 change nothing.
     */
    public final Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    return;
                case 2:
                    if (deviceState != null) {
                        return;
                    }
                    return;
                case 3:
                    if (deviceState != null) {
                        return;
                    }
                    return;
                // Reports a failure to the state object and starts the clock that getElapsedMs
                // measures from.
                case 4:
                    if (deviceState != null) {
                        deviceState.failure();
                    }
                    lastEcgTime = System.currentTimeMillis();
                    return;
                // Messages 5 and 6 differ only in the state callback. Both drop the pending
                // command and flag and zero all three time stamps, so getElapsedMs returns 0
                // again.
                case 5:
                    if (deviceState != null) {
                        deviceState.finish();
                    }
                    pendingCmd = INVALID;
                    pendingFlag = INVALID;
                    lastActivityMs = 0;
                    lastDataMs = 0;
                    lastEcgTime = 0;
                    return;
                case 6:
                    if (deviceState != null) {
                        deviceState.timeout();
                    }
                    pendingCmd = INVALID;
                    pendingFlag = INVALID;
                    lastActivityMs = 0;
                    lastDataMs = 0;
                    lastEcgTime = 0;
                    return;
                default:
                    return;
            }
        }
    };

    private DeviceCommands getDeviceInput() {
        return this.deviceInput;
    }

    /**
     * The field is assigned before the class name is logged, so a null argument is stored and then
     * throws a NullPointerException at getClass().
     */
    private void setDeviceInput(DeviceCommands deviceInput) {
        this.deviceInput = deviceInput;
        String name = deviceInput.getClass().getSimpleName();
        Log.e("ControlCenter", "setmDeviceInput ---  name=" + name);
    }

    private static void noop() {
    }

    private ByteReceiver getListener() {
        return this.listener;
    }

    private void setListener(ByteReceiver listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 until message 4 has stamped lastEcgTime, then the milliseconds since that stamp.
     */
    private long getElapsedMs() {
        if (this.lastEcgTime == 0) {
            return 0;
        }
        return System.currentTimeMillis() - this.lastEcgTime;
    }

    private void setPacketListener(ConfigListener packetListener) {
        this.packetListener = packetListener;
    }

    private void setTask(Finishable task) {
        this.pendingTask = task;
    }

    /**
     * The parser is built around the shared decoder; receive() works directly on its buffer,
     * bufferedLength and skipCount fields between calls.
     */
    private PacketDecoder decoder = new PacketDecoder();
    private StreamParser frameParser = new StreamParser(decoder);
    private Finishable pendingTask = null;
    protected RateCounter ecgCounter;
    protected RateCounter accCounter;
    protected RateCounter byteSecCounter;
    protected RateCounter byteMinCounter;

    public abstract boolean isConnected();

    public abstract boolean isReady();

    public abstract void onDeviceData(byte[] data);

    public abstract void onReset();

    public DeviceController(Context context) {

        this.context = context;
        // Routes every frame the parser decodes back into this object's onData().
        this.frameParser.handler = this;

        // The ECG, ACC and per-minute byte counters get period 60 and the per-second byte counter
        // gets period 1. resetCounters() repeats this setup, so keep both in step.
        this.ecgCounter = new RateCounter("EcgCounter");
        this.ecgCounter.setPeriod(60);
        this.accCounter = new RateCounter("AccCounter");
        this.accCounter.setPeriod(60);

        this.byteSecCounter = new RateCounter("ByteCounterSec");
        this.byteSecCounter.setPeriod(1);

        this.byteMinCounter = new RateCounter("ByteCounterMin");
        this.byteMinCounter.setPeriod(60);

    }

    /**
     * Each helper frames a payload with EcgFrameCodec and waits up to ACK_TIMEOUT_MS. When the
     * flag argument equals the command number, it stays in pendingFlag until a reply case in
     * onData clears it; INVALID records no flag. This one sends payload 0 with no flag, and it is
     * the only call sendAndWait still lets through while pendingFlag is 16.
     */
    public final boolean sendCommand16() {
        byte[] source = new byte[1];
        source[0] = 0;
        return sendAndWait((byte) 16, INVALID, EcgFrameCodec.buildFrame((byte) 16, source), ACK_TIMEOUT_MS);
    }

    /**
     * Sends payload 1 and records flag 16, which makes sendAndWait refuse every other command
     * until the flag is cleared.
     */
    private boolean sendCommand16One() {
        byte[] source = new byte[1];
        source[0] = 1;
        return sendAndWait((byte) 16, (byte) 16, EcgFrameCodec.buildFrame((byte) 16, source), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand17() {
        byte[] source = new byte[1];
        source[0] = 0;
        return sendAndWait((byte) 17, INVALID, EcgFrameCodec.buildFrame((byte) 17, source), ACK_TIMEOUT_MS);
    }

    /**
     * The type 18 reply handled in onData turns its values into the label and clears this flag.
     */
    private boolean sendCommand18() {
        byte[] label = new byte[]{(byte) 0};
        return sendAndWait((byte) 18, (byte) 18, EcgFrameCodec.buildFrame((byte) 18, label), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand19() {
        return sendAndWait((byte) 19, (byte) 19, EcgFrameCodec.buildFrame((byte) 19, new byte[1]), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand20() {
        return sendAndWait((byte) 20, (byte) 20, EcgFrameCodec.buildFrame((byte) 20, new byte[1]), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand21() {
        return sendAndWait((byte) 21, (byte) 21, EcgFrameCodec.buildFrame((byte) 21, new byte[1]), ACK_TIMEOUT_MS);
    }

    /**
     * 发送当前时间：年(减2000)、月、日、时、分、秒
     */
    private boolean sendCurrentTime() {
        long now = System.currentTimeMillis();
        Time time = new Time();
        time.set(now);
        // The year is sent as an offset from 2000 so it fits in one byte, and the month is raised
        // by one because Time.month counts from 0; no flag is recorded.
        byte[] fields = new byte[]{(byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay,
                (byte) time.hour, (byte) time.minute, (byte) time.second};
        return sendAndWait((byte) 22, INVALID, EcgFrameCodec.buildFrame((byte) 22, fields), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand23() {
        return sendAndWait((byte) 23, (byte) 23, EcgFrameCodec.buildFrame((byte) 23, new byte[1]), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand24() {
        return sendAndWait((byte) 24, (byte) 24, EcgFrameCodec.buildFrame((byte) 24, new byte[1]), ACK_TIMEOUT_MS);
    }

    /**
     * Sends the caller's bytes unchanged as the payload of command 25.
     */
    private boolean sendCommand25(byte[] config) {
        return sendAndWait((byte) 25, INVALID, EcgFrameCodec.buildFrame((byte) 25, config), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand26() {
        return sendAndWait((byte) 26, (byte) 26, EcgFrameCodec.buildFrame((byte) 26, new byte[1]), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand27() {
        return sendAndWait((byte) 27, (byte) 27, EcgFrameCodec.buildFrame((byte) 27, new byte[1]), ACK_TIMEOUT_MS);
    }

    /**
     * Sends payload 0 without a flag; of the sibling helpers, sendCommand29Two sends 2 with flag
     * 29 and sendCommand29One sends 1 without a flag.
     */
    private boolean sendCommand29() {
        byte[] source = new byte[1];
        source[0] = 0;
        return sendAndWait((byte) 29, INVALID, EcgFrameCodec.buildFrame((byte) 29, source), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand29Two() {
        byte[] label = new byte[]{(byte) 2};
        return sendAndWait((byte) 29, (byte) 29, EcgFrameCodec.buildFrame((byte) 29, label), ACK_TIMEOUT_MS);
    }

    private boolean sendCommand29One() {
        byte[] label = new byte[]{(byte) 1};
        return sendAndWait((byte) 29, INVALID, EcgFrameCodec.buildFrame((byte) 29, label), ACK_TIMEOUT_MS);
    }

    /**
     * 两个 ID 各取低 21 位，拆成 3 个 7 位字节发送
     */
    private boolean sendIdPair(int a, int b) {
        // Each ID keeps only its low 21 bits, so values of 2097152 or more wrap. Example: a =
        // 200000 gives bytes 12, 26 and 64, since 12*16384 + 26*128 + 64 = 200000; every byte
        // stays below 0x80.
        byte[] dst = new byte[6];
        int numberA = a & 0x1fffff;
        int numberB = b & 0x1fffff;
        dst[0] = (byte) ((numberA >> 14) & 0x7f);
        dst[1] = (byte) ((numberA >> 7) & 0x7f);
        dst[2] = (byte) (numberA & 0x7f);
        dst[3] = (byte) ((numberB >> 14) & 0x7f);
        int m = 0;
        dst[4] = (byte) ((numberB >> 7) & 0x7f);
        dst[5] = (byte) (numberB & 0x7f);
        StringBuffer sb = new StringBuffer();
        sb.append("ids:");
        while (m < 6) {
            sb.append(m + "," + dst[m] + ";");
            m++;
        }
        return sendAndWait((byte) 28, (byte) 28, EcgFrameCodec.buildFrame((byte) 28, dst), ACK_TIMEOUT_MS);
    }

    /**
     * 发送命令并在 ackWindow 毫秒内等待应答，超时返回 false
     */
    public final boolean sendAndWait(final byte cmd, final byte flag, final byte[] config, long ackWindow) {
        // Runs entirely under lock, so concurrent callers queue here. A controller that is not
        // ready rejects the command with false before anything is sent.
        synchronized (lock) {
            if (isReady()) {
                // Example: after sendCommand16One has set pendingFlag to 16, a call with cmd 18
                // fails at once, while sendCommand16 (cmd 16, flag -1) still passes.
                if (pendingFlag != 16 || (cmd == 16 && flag == INVALID)) {
                    long start = System.currentTimeMillis();

                    // The task records the command and flag as pending, then hands the framed
                    // bytes to the subclass through onDeviceData; when it runs is up to
                    // AnswerChecker.
                    AnswerChecker checker = new AnswerChecker(new Runnable() {
                        public final void run() {
                            pendingCmd = cmd;
                            pendingFlag = flag;
                            onDeviceData(config);
                        }
                    }, cmd, ackWindow);

                    // Published so that a type 31 reply in onData can call finish() on this
                    // checker while the sender waits.
                    pendingTask = checker;

                    // Busy-waits without sleeping until the checker stops, answered or timed out.
                    // If it has not stopped within ackWindow milliseconds, the task is dropped and
                    // the call fails.
                    while (!checker.isStopped()) {
                        long now = System.currentTimeMillis();
                        if (now - start > ackWindow) {
                            pendingTask = null;
                            checker.stop();
                            return false;
                        }
                    }

                    System.currentTimeMillis();

                    // Clears the published task before returning so that a late reply cannot
                    // finish a checker nobody waits on; the result is whatever isAnswered()
                    // reports.
                    pendingTask = null;
                    checker.stop();
                    return checker.isAnswered();
                }
                return false;
            }
            getClass().getSimpleName();
            return false;
        }
    }

    /**
     * 拼接上次剩余的数据，以 0xFF 为帧头拆分数据帧，不完整的帧留待下次
     */
    @Override
    public final void receive(byte[] data, int size) {
        byte[] raw;
        int total;
        StreamParser parser = frameParser;
        // With nothing left over from the last call, the caller's array is parsed in place.
        // Otherwise the leftover and the new bytes are copied into a new array, and the leftover
        // count is cleared under the parser lock.
        if (parser.bufferedLength == 0) {
            raw = data;
            total = size;
        } else {
            total = parser.bufferedLength + size;
            raw = new byte[total];
            synchronized (parser.lock) {
                System.arraycopy(parser.buffer, 0, raw, 0, parser.bufferedLength);
                System.arraycopy(data, 0, raw, parser.bufferedLength, size);
                parser.bufferedLength = 0;
            }
        }
        // Two bytes or fewer are copied into the parser buffer whole and wait for the next call.
        if (total <= 2) {
            synchronized (parser.lock) {
                System.arraycopy(raw, 0, parser.buffer, 0, total);
                parser.bufferedLength = total;
            }
        } else {
            int i = 0;
            while (i < total) {
                // Bytes before a header count as noise. (byte) 0xFF reads as -1, so any other byte
                // is counted in skipCount and passed over one at a time.
                if (raw[i] != -1) {
                    parser.skipCount++;
                    i++;
                } else {
                    // A run of skipped bytes is reported once, as a type -1 call with a
                    // one-element array, when the next header is found.
                    if (parser.skipCount > 0) {
                        parser.handler.onData(-1, new short[1]);
                        parser.skipCount = 0;
                    }
                    int availableSize = total - i;
                    // Fewer than four bytes from the header on cannot be checked yet, so they are
                    // saved from the header onward and the scan stops.
                    if (availableSize < 4) {
                        synchronized (parser.lock) {
                            System.arraycopy(raw, i, parser.buffer, 0, availableSize);
                            parser.bufferedLength = availableSize;
                        }
                        break;
                    } else {
                        // The byte after the header is an unsigned length, and a full frame spans
                        // length + 2 bytes from the header. Example: a header at i = 0 with length
                        // 8 in 10 bytes ends at index 9 and is parsed, while length 9 would need
                        // index 10 and is saved for later.
                        int payload = raw[i + 1] & 0xff;
                        if (payload + i + 1 >= total) {
                            synchronized (parser.lock) {
                                System.arraycopy(raw, i, parser.buffer, 0, availableSize);
                                parser.bufferedLength = availableSize;
                            }
                            break;
                        }
                        int command = raw[i + 2] & 0xff;
                        short[] values = null;
                        // Lengths 0 and 255 are never decoded. They, and any frame the transport
                        // cannot parse, count as noise, and the scan moves one byte on so it can
                        // resync at the next 0xFF.
                        if (payload > 0 && payload != 255) {
                            values = parser.transport.parseStatus(raw, i + 1);
                        }
                        if (values != null) {
                            parser.handler.onData(command, values);
                            // Skips the header, the length byte and the length bytes that follow
                            // it.
                            i = (i + payload) + 2;
                        } else {
                            parser.skipCount++;
                            i++;
                        }
                    }
                }
            }
        }
        // The listener and both byte counters see only this call's bytes, never the leftover
        // prepended above.
        if (this.listener != null) {
            this.listener.receive(data, size);
        }
        if (this.byteSecCounter != null) {
            this.byteSecCounter.add(size);
        }
        if (this.byteMinCounter != null) {
            this.byteMinCounter.add(size);
        }
    }

    @Override
    public final void onEnd() {
        this.ackReceived = true;
    }

    private static void idle() {
    }

    @Override
    public final void onData(int type, short[] data) {
        // A null array is ignored for every type. Types that read data[0] need at least one value,
        // and type 23 reads six values for its text.
        if (data != null) {
            switch (type) {
                // Types 0 to 2 go to sendConfig, and each frame adds one to the ECG counter.
                case 0:
                case 1:
                case 2:
                    if (this.deviceInput != null) {
                        this.deviceInput.sendConfig(data);
                    }
                    if (this.ecgCounter != null) {
                        this.ecgCounter.add(1);
                        return;
                    }
                    return;
                case 3:
                case 4:
                    // Types 3 and 4 stamp lastDataMs and go to sendBlock along with their type.
                    this.lastDataMs = System.currentTimeMillis();
                    if (this.deviceInput != null) {
                        this.deviceInput.sendBlock(type, data);
                        if (this.packetListener == null) {
                            return;
                        }
                    }
                    return;
                // Types 5, 6 and 14 take the same path as 3 and 4 and also add one to the ACC
                // counter.
                case 5:
                case 6:
                case 14:
                    this.lastDataMs = System.currentTimeMillis();
                    if (this.deviceInput != null) {
                        this.deviceInput.sendBlock(type, data);
                    }
                    if (this.accCounter != null) {
                        this.accCounter.add(1);
                        return;
                    }
                    return;
                case 7:
                    EcgFrameCodec.toEpochMillis(data);
                    if (this.deviceInput != null && this.packetListener == null) {
                        return;
                    }
                    return;
                case 8:
                    // Type 8 stamps lastDataMs and goes to sendConfig like types 0 to 2, without
                    // touching a counter.
                    this.lastDataMs = System.currentTimeMillis();
                    if (this.deviceInput != null) {
                        this.deviceInput.sendConfig(data);
                        if (this.packetListener == null) {
                            return;
                        }
                    }
                    return;
                case 9:
                    this.lastDataMs = System.currentTimeMillis();
                    if (this.deviceInput != null) {
                        this.deviceInput.connect();
                        return;
                    }
                    return;
                case 10:
                    // Of the type 10 sub-codes in data[0], only 4 reaches the sink, as
                    // sendData(null); the others only refresh lastDataMs.
                    this.lastDataMs = System.currentTimeMillis();
                    switch (data[0]) {
                        case 0:
                            if (this.packetListener == null) {
                                return;
                            }
                            return;
                        case 1:
                            return;
                        case 2:
                            if (this.deviceInput == null) {
                                return;
                            }
                            return;
                        case 3:
                            if (this.deviceInput == null) {
                                return;
                            }
                            return;
                        case 4:
                            if (this.deviceInput != null) {
                                this.deviceInput.sendData(null);
                                return;
                            }
                            return;
                        case 5:
                            if (this.packetListener == null) {
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 11:
                    if (this.deviceInput == null) {
                        return;
                    }
                    return;
                case 18:
                    if (this.deviceInput != null) {
                        // Each value keeps its low 8 bits as one char, so {0x41, 0x142} becomes
                        // "AB".
                        int length = data.length;
                        char[] buffer = new char[length];
                        int i = 0;
                        while (i < buffer.length) {
                            buffer[i] = (char) (data[i] & 255);
                            i++;
                        }
                        String label = new String(buffer);
                        this.deviceInput.setLabel(label);
                        // Clearing pendingFlag here is what reopens sendAndWait's gate. For type
                        // 18 this happens only when a sink is set, whereas types 19, 21, 23, 24
                        // and 25 clear it regardless.
                        if (this.pendingFlag != INVALID) {
                            this.pendingFlag = INVALID;
                            this.lastDataMs = 0;
                            return;
                        }
                        return;
                    }
                    return;
                case 19:
                    if (this.deviceInput != null) {
                        this.deviceInput.sendKey(data);
                    }
                    if (this.pendingFlag != INVALID) {
                        this.pendingFlag = INVALID;
                        this.lastDataMs = 0;
                        return;
                    }
                    return;
                case 21:
                    if (this.pendingFlag != INVALID) {
                        this.pendingFlag = INVALID;
                        this.lastDataMs = 0;
                    }
                    if (this.deviceInput != null) {
                        this.deviceInput.readStatus();
                    }
                    if (this.packetListener == null) {
                        return;
                    }
                    return;
                case 23:
                    if (this.pendingFlag != INVALID) {
                        this.pendingFlag = INVALID;
                        this.lastDataMs = 0;
                    }
                    EcgFrameCodec.toEpochMillis(data);
                    getClass().getSimpleName();
                    new StringBuilder("ID_READ_DEVICE_TIME --- ").append(data[0]).append("-").append(data[1]).append("-").append(data[2]).append(" ").append(data[3]).append(":").append(data[4]).append(":").append(data[5]);
                    return;
                case 24:
                    // Status 0 maps to "ok", 1 maps to "fail", and any other value keeps "unknow".
                    int msg = data[0];
                    String result = "unknow";
                    switch (msg) {
                        case 0:
                            result = "ok";
                            break;
                        case 1:
                            result = "fail";
                            break;
                    }
                    if (this.pendingFlag != INVALID) {
                        this.pendingFlag = INVALID;
                        this.lastDataMs = 0;
                    }
                    getClass().getSimpleName();
                    new StringBuilder("ID_CLEAR_DEVICE_FLASH :").append(result).append(",msg=").append(msg);
                    return;
                case 25:
                    if (this.deviceInput != null) {
                        this.deviceInput.sendData(data);
                    }
                    if (this.pendingFlag != INVALID) {
                        this.pendingFlag = INVALID;
                        this.lastDataMs = 0;
                    }
                    getClass().getSimpleName();
                    return;
                case 27:
                    if (this.packetListener == null) {
                        return;
                    }
                    return;
                case 29:
                    if (this.deviceInput != null) {
                        // Only 0 enables; 1 and any other value leave enabled false. The flag is
                        // cleared only when a sink is set.
                        boolean enabled = false;
                        switch (data[0]) {
                            case 0:
                                enabled = true;
                                break;
                            case 1:
                                enabled = false;
                                break;
                                
                        }
                        this.deviceInput.setEnabled(enabled);
                        if (this.pendingFlag != INVALID) {
                            this.pendingFlag = INVALID;
                            this.lastDataMs = 0;
                            return;
                        }
                        return;
                    }
                    return;
                case 31:
                    // Only status 0 acts. It zeroes lastActivityMs, then zeroes lastDataMs if a
                    // flag is still pending or stamps it otherwise, finishes the checker published
                    // by sendAndWait and drops pendingCmd. pendingFlag is left for its own reply.
                    if (data[0] == 0) {
                        this.lastActivityMs = 0;
                        if (this.pendingFlag != INVALID) {
                            this.lastDataMs = 0;
                        } else {
                            this.lastDataMs = System.currentTimeMillis();
                        }
                        if (this.pendingTask != null) {
                            this.pendingTask.finish();
                        }
                        this.pendingCmd = INVALID;
                    }
                    getClass().getSimpleName();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Resets all four counters in place, skipping any that are null.
     */
    public final void stopCounters() {
        if (this.ecgCounter != null) {
            this.ecgCounter.reset();
        }
        if (this.accCounter != null) {
            this.accCounter.reset();
        }
        if (this.byteSecCounter != null) {
            this.byteSecCounter.reset();
        }
        if (this.byteMinCounter != null) {
            this.byteMinCounter.reset();
        }
    }

    /**
     * Sets enabled on all four counters, but the mode period reaches only the ECG, ACC and
     * per-minute counters; the per-second counter keeps its period.
     */
    private void setCounterMode(int mode, boolean mirrorEnabled) {
        if (this.ecgCounter != null) {
            this.ecgCounter.enabled = mirrorEnabled;
            this.ecgCounter.setPeriod(mode);
        }
        if (this.accCounter != null) {
            this.accCounter.enabled = mirrorEnabled;
            this.accCounter.setPeriod(mode);
        }
        if (this.byteSecCounter != null) {
            this.byteSecCounter.enabled = mirrorEnabled;
        }
        if (this.byteMinCounter != null) {
            this.byteMinCounter.enabled = mirrorEnabled;
            this.byteMinCounter.setPeriod(mode);
        }
    }

    /**
     * Produces " bytes:<sec> / <min> ecg:<...> acc:<...>". A missing byte counter leaves a blank
     * in its slot, while a missing ECG or ACC counter drops its whole section.
     */
    private String describeCounters() {
        String byteSecStr = null;
        String byteMinStr = null;
        StringBuilder b = new StringBuilder();
        b.append(" bytes:");
        if (this.byteSecCounter == null) {
            byteSecStr = " ";
        } else {
            byteSecStr = this.byteSecCounter.toString();
        }
        b = b.append(byteSecStr).append(" / ");
        if (this.byteMinCounter == null) {
            byteMinStr = " ";
        } else {
            byteMinStr = this.byteMinCounter.toString();
        }
        b.append(byteMinStr);
        if (this.ecgCounter != null) {
            b.append(" ecg:");
            b.append(this.ecgCounter.toString());
        }

        if (this.accCounter != null) {
            b.append(" acc:");
            b.append(this.accCounter.toString());
        }

        return b.toString();
    }

    private void setDeviceState(ProtocolState deviceState) {
        this.deviceState = deviceState;
    }

    private byte getPendingFlag() {
        return this.pendingFlag;
    }

    private void resetCounters() {

        // Replaces the counters with new objects set up exactly as in the constructor.
        this.ecgCounter = new RateCounter("EcgCounter");
        this.ecgCounter.setPeriod(60);

        this.accCounter = new RateCounter("AccCounter");
        this.accCounter.setPeriod(60);

        this.byteSecCounter = new RateCounter("ByteCounterSec");
        this.byteSecCounter.setPeriod(1);

        this.byteMinCounter = new RateCounter("ByteCounterMin");
        this.byteMinCounter.setPeriod(60);
    }

    private void reset() {
        // The subclass hook runs first, then pending state, timestamps and counters are cleared.
        // lastEcgTime is left as it is, unlike with Handler messages 5 and 6.
        onReset();
        this.pendingCmd = INVALID;
        this.pendingFlag = INVALID;
        this.lastActivityMs = 0;
        this.lastDataMs = 0;
        if (this.ecgCounter != null) {
            this.ecgCounter.reset();
        }
        if (this.accCounter != null) {
            this.accCounter.reset();
        }
        if (this.byteSecCounter != null) {
            this.byteSecCounter.reset();
        }
        if (this.byteMinCounter != null) {
            this.byteMinCounter.reset();
        }
    }

}
