/*
 * Adapts a USB ECG unit to the BaseRecorder contract. It builds a UsbEcgDevice, hangs its own
 * callbacks on it, and turns what the unit reports into engine calls and handler messages. Replies
 * arrive through inputCallback: sendData resets and refills the shared PageParser, sendKey parses
 * configuration into deviceInfo, sendConfig scales samples by the parser's gain, and sendBlock
 * splits status blocks into notifyStatus, notifyCorrectedValue and notifyValues. Protocol
 * timeouts, failures and finishes, and USB found and lost events, are posted as messages 1001 and
 * 1002. A failure also starts fetchDeviceInfo, a background handshake whose results come back as
 * messages 1003 and 1004.
 */
package com.dallatec.control;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.dallatec.model.Leads;
import com.dallatec.control2.DeviceController;
import com.velraria.protocol.DeviceCommands;
import com.velraria.protocol.PageParser;
import com.velraria.protocol.ProtocolState;
import com.velraria.link.stream.ConfigListener;
import com.velraria.link.stream.EcgFrameCodec;
import com.velraria.link.stream.LeadConfig;
import com.monitor.ecg.BaseRecorder;
import com.monitor.ecg.DeviceCapabilities;
import com.monitor.ecg.DeviceConfig;
import com.b.usb.UsbScanner;
import com.b.usb.UsbSerialController;
import com.calnenex.osdk.EcgOpenApiHelper;

import java.util.Locale;

public class EcgMeasurement extends BaseRecorder {
    /**
     * Posted by fetchDeviceInfo. arg1 1 with arg2 0 means the unit was accepted. Otherwise arg1 is
     * 0 and arg2 is -1 (no device info, or an empty label), -2 (wrong type or unsupported label),
     * or 0 when no label request was acknowledged.
     */
    public static final int MSG_DEVICE_INFO = 1003;
    /**
     * Posted by statusCallback with arg1 2 on failure, 3 on timeout and 4 on finish.
     */
    public static final int MSG_STATE = 1001;
    public static final int RESULT_NONE = 0;
    public static final int RESULT_OK = 1;
    public static final String TAG = EcgMeasurement.class.getSimpleName();
    /**
     * Set through setEnabled from the protocol layer and cleared by sendStop.
     */
    private boolean connected = false;
    UsbEcgDevice device;
    private ConfigListener deviceCallback = new ConfigListener() {
        @Override
        public final void onReady() {
        }

        @Override
        public final void onConnect() {
        }

        @Override
        public final void onDisconnect() {
        }

        @Override
        public final void onStart() {
        }

        @Override
        public final void onStop() {
        }

        @Override
        public final void onReset() {
        }

        @Override
        public final void onError() {
        }

        @Override
        public final void onPause() {
        }
    };
    /**
     * Null until sendKey builds it from a configuration reply. sendKey fills it only while it is
     * null, and fetchDeviceInfo clears it first so each request parses anew.
     */
    DeviceConfig deviceInfo = null;
    /**
     * Filled by setLabel. requestDeviceName and fetchDeviceInfo clear it before asking the unit
     * for its name.
     */
    String deviceName = "";
    private ProtocolState statusCallback = new ProtocolState() {
        @Override
        public final void timeout() {
            if (EcgMeasurement.this.handler != null) {
                EcgMeasurement.this.handler.obtainMessage(MSG_STATE, 3, 0).sendToTarget();
            }
        }

        @Override
        public final void success() {
        }

        @Override
        public final void start() {
        }

        @Override
        public final void failure() {
            if (EcgMeasurement.this.handler != null) {
                EcgMeasurement.this.handler.obtainMessage(MSG_STATE, 2, 0).sendToTarget();
            }
            // Each failure starts another background info request after the message is posted.
            fetchDeviceInfo();
        }

        @Override
        public final void finish() {
            if (EcgMeasurement.this.handler != null) {
                EcgMeasurement.this.handler.obtainMessage(MSG_STATE, 4, 0).sendToTarget();
            }
        }

        @Override
        public final void waitAck() {
        }
    };
    long startTime;
    /**
     * connect ends the engine session through onReset.
     */
    private DeviceCommands inputCallback = new DeviceCommands() {
        @Override
        public final void connect() {
            if (EcgMeasurement.this.engine != null) {
                EcgMeasurement.this.engine.onReset();
            }
        }

        @Override
        public final void disconnect() {
        }

        @Override
        public final void begin() {
        }

        @Override
        public final void resume() {
        }

        @Override
        public final void pause() {
        }

        @Override
        public final void retry() {
        }

        @Override
        public final void skip() {
        }

        @Override
        public final void abort() {
        }

        @Override
        public final void flush() {
        }

        @Override
        public final void open() {
        }

        @Override
        public final void readStatus() {
            DeviceConfig config = DeviceConfig.getDefault();
            int capacity = config.storageMb;
            int i = config.pageBytes;
        }

        @Override
        public final void reset() {
        }

        @Override
        public final void clear() {
        }

        @Override
        public final void end() {
        }

        @Override
        public final void close() {
        }

        @Override
        public final long getTimestamp() {
            return 0;
        }

        @Override
        public final void setEnabled(boolean enabled) {
            EcgMeasurement.this.connected = enabled;
        }

        @Override
        public final void setLabel(String name) {
            EcgMeasurement.this.deviceName = name;
        }

        @Override
        public final void sendConfig(short[] data) {
            // When the last page set a gain other than 1, the samples are copied and scaled, so
            // the caller's array is left as it was. For example, a gain of 1.5 turns 100 into
            // 150.
            PageParser parser = EcgMeasurement.this.processor;
            short[] samples;
            // gain is exactly 1.0 after every sendData except a 33-word page, so samples normally
            // pass through without a copy. The rounded value is cast to short, so results beyond
            // its range wrap: 30000 at gain 1.5 gives 45000, which is stored as -20536.
            if (parser.gain != 1.0F) {
                float scale = parser.gain;
                short[] scaled = new short[data.length];
                for (int i = 0; i < scaled.length; i++) {
                    scaled[i] = (short) Math.round(data[i] * scale);
                }
                samples = scaled;
            } else {
                samples = data;
            }
            if (EcgMeasurement.this.engine != null) {
                EcgMeasurement.this.engine.onSamples(samples);
            }
        }

        @Override
        public final void sendKey(short[] data) {
            Leads.EcgType type;
            Leads.BatteryStatus batteryStatus;
            DeviceCapabilities.DeviceModel deviceId;
            // Only the first configuration reply after deviceInfo was cleared is used; later
            // replies are ignored until fetchDeviceInfo clears it again.
            if (data != null && EcgMeasurement.this.deviceInfo == null) {
                LeadConfig fwm = new LeadConfig();
                fwm.parseConfig(data);
                // lastParsed keeps this parse even when it fails, and fetchDeviceInfo later
                // requires its type to be 3.
                EcgMeasurement.this.lastParsed = fwm;
                type = null;
                LeadConfig config = new LeadConfig();
                DeviceConfig info;
                if (!config.parseConfig(data)) {
                    info = null;
                } else {
                    // Only lead counts 1, 3 and 8 give a type; any other count leaves type null,
                    // so deviceInfo stays null.
                    switch (config.leadCount) {
                        case 1:
                            type = Leads.EcgType.ECG_1;
                            break;
                        case 3:
                            type = Leads.EcgType.ECG_3;
                            break;
                        case 8:
                            type = Leads.EcgType.ECG_8;
                            break;
                        default:
                            break;
                    }
                    // paced without filtered still gives NO.
                    if (config.filtered && config.paced) {
                        batteryStatus = Leads.BatteryStatus.BAT_TEMP_ACC;
                    } else if (config.filtered) {
                        batteryStatus = Leads.BatteryStatus.BAT_ACC;
                    } else {
                        batteryStatus = Leads.BatteryStatus.NO;
                    }
                    if (type != null && batteryStatus != null) {
                        // The fifth word identifies the hardware model
                        switch ((byte) data[4]) {
                            case 0:
                                deviceId = DeviceCapabilities.DeviceModel.A04;
                                break;
                            case 1:
                                deviceId = DeviceCapabilities.DeviceModel.A05;
                                break;
                            case 2:
                                deviceId = DeviceCapabilities.DeviceModel.USB;
                                break;
                            default:
                                deviceId = null;
                                break;
                        }
                        info = new DeviceConfig(type, config.sampleRate, config.gain, batteryStatus, config.storageMb, config.pageBytes, deviceId);
                        info.recordCount = config.sequence;
                    } else {
                        info = null;
                    }
                }
                EcgMeasurement.this.deviceInfo = info;
            }
        }

        @Override
        public final void sendData(short[] data) {
            // Each page first clears gain, header and pageData, so values from an earlier page
            // never survive a page of unknown length.
            PageParser parser = EcgMeasurement.this.processor;
            // ready is set on every call, including for a null array or an unknown length.
            parser.ready = true;
            parser.gain = 1.0F;
            parser.header = null;
            parser.pageData = null;
            if (data != null) {
                // Layouts by length, each with the header first. 32 has the label at 20. 33 has a
                // gain word at 20 in thousandths (1500 gives 1.5) and the label at 21. 62 has 30
                // correction words at 20 to 49 and the label at 50.
                switch (data.length) {
                    case 32:
                        parser.parseHeader(data);
                        parser.readLabel(data, 20);
                        return;
                    case 33:
                        parser.parseHeader(data);
                        // The word is signed, so the largest gain is 32.767, and a negative word
                        // gives a negative gain that sendConfig applies as it is.
                        parser.gain = data[20] / 1000.0F;
                        parser.readLabel(data, 21);
                        return;
                    case 62:
                        parser.parseHeader(data);
                        parser.pageData = new short[30];
                        // These 30 words are the table that notifyCorrectedValue indexes for
                        // values 3500 to 3799.
                        System.arraycopy(data, 20, parser.pageData, 0, 30);
                        parser.readLabel(data, 50);
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public final void sendBlock(int flag, short[] buffer) {
            if (buffer != null) {
                // flag picks the layout. For flag 6, buffer {q, c, a, b, d} sends q as status, c
                // through the correction, and a, b, d as the triple. The buffer must be as long as
                // its flag needs (five words for flag 6), or indexing throws
                // ArrayIndexOutOfBoundsException.
                switch (flag) {
                    case 3:
                        EcgMeasurement.this.notifyStatus(buffer[0]);
                        return;
                    case 4:
                        EcgMeasurement.this.notifyStatus(buffer[0]);
                        EcgMeasurement.this.notifyCorrectedValue(buffer[1]);
                        return;
                    case 5:
                        EcgMeasurement.this.notifyStatus(buffer[0]);
                        EcgMeasurement.this.notifyValues(buffer[1], buffer[2], buffer[3]);
                        return;
                    case 6:
                        EcgMeasurement.this.notifyStatus(buffer[0]);
                        EcgMeasurement.this.notifyCorrectedValue(buffer[1]);
                        EcgMeasurement.this.notifyValues(buffer[2], buffer[3], buffer[4]);
                        return;
                    case 14:
                        EcgMeasurement.this.notifyValues(buffer[0], buffer[1], buffer[2]);
                        return;
                    default:
                        return;
                }
            }
        }
    };
    LeadConfig lastParsed = null;
    boolean started = false;
    /**
     * Device loss posts 1002 with arg1 2, and a found device posts 1002 with arg1 1.
     */
    private UsbSerialController.ConnectionListener usbStatusCallback = new UsbSerialController.ConnectionListener() {
        @Override
        public final void onDeviceLost() {
            if (EcgMeasurement.this.handler != null) {
                EcgMeasurement.this.handler.obtainMessage(1002, 2, 0).sendToTarget();
            }
        }

        @Override
        public final void onDeviceFound() {
            if (EcgMeasurement.this.handler != null) {
                EcgMeasurement.this.handler.obtainMessage(1002, 1, 0).sendToTarget();
            }
        }
    };
    private boolean initialized = false;
    /**
     * Shared by the reply callbacks: sendData refills it, sendConfig reads its gain,
     * notifyCorrectedValue reads its tables and getName reads its label. reset and fetchDeviceInfo
     * reset it.
     */
    public PageParser processor = new PageParser();

    /**
     * Clears connected, sends command 29 with payload 2 and waits up to ACK_TIMEOUT_MS for reply
     * 29. The 20 ms pause follows only an acknowledged send.
     */
    private void sendStop() {
        this.connected = false;
        if (this.device.sendAndWait((byte) 29, (byte) 29, EcgFrameCodec.buildFrame((byte) 29, new byte[]{2}), DeviceController.ACK_TIMEOUT_MS)) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void fetchDeviceInfo() {
        final EcgMeasurement measurement = this;
        // The handshake blocks on acknowledgements and pauses, so it runs on its own thread, named
        // from TAG. Its results come back only through handler messages.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Clearing deviceInfo and lastParsed lets sendKey parse the next configuration
                // reply instead of keeping an old one.
                measurement.deviceInfo = null;
                measurement.lastParsed = null;
                measurement.startTime = System.currentTimeMillis();
                boolean sent = false;
                // The loop always runs three times but stops calling sendCommand16 after the first
                // true result.
                for (int i = 0; i < 3; i++) {
                    if (!sent) {
                        sent = measurement.device.sendCommand16();
                    }
                }
                measurement.deviceName = "";
                // The 20 ms pause happens only when the name command was acknowledged but setLabel
                // has not yet filled deviceName.
                if (measurement.device.sendAndWait((byte) 18, (byte) 18, EcgFrameCodec.buildFrame((byte) 18, new byte[1]), DeviceController.ACK_TIMEOUT_MS) && measurement.deviceName.equals("")) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Up to three tries of command 19. After each acknowledged try and a 20 ms pause,
                // a filled deviceInfo is posted as message 1004 and the loop ends.
                for (int i = 0; i < 3; i++) {
                    if (measurement.device.sendAndWait((byte) 19, (byte) 19, EcgFrameCodec.buildFrame((byte) 19, new byte[1]), DeviceController.ACK_TIMEOUT_MS)) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (measurement.deviceInfo != null) {
                            // Setting i to 3 ends the loop after the first attempt that yields
                            // deviceInfo.
                            i = 3;
                            if (measurement.handler != null) {
                                measurement.handler.obtainMessage(1004, measurement.deviceInfo).sendToTarget();
                            }
                        }
                    }
                }
                // The checks run in order. No deviceInfo gives error -1. A lastParsed type other
                // than 3 gives -2. A type other than single lead also gives -2, so a unit
                // reporting 3 leads ends with arg2 -2. Only a single-lead unit goes on to the
                // label check.
                if (measurement.deviceInfo == null) {
                    if (measurement.handler != null) {
                        measurement.handler.obtainMessage(EcgMeasurement.MSG_DEVICE_INFO, 0, -1).sendToTarget();
                    }
                    Log.e(EcgMeasurement.TAG, "has no DeviceInfo");
                } else if (measurement.lastParsed != null && measurement.lastParsed.type != 3) {
                    if (measurement.handler != null) {
                        measurement.handler.obtainMessage(EcgMeasurement.MSG_DEVICE_INFO, 0, -2).sendToTarget();
                    }
                } else if (Leads.EcgType.ECG_1 != measurement.deviceInfo.ecgType) {
                    if (measurement.handler != null) {
                        measurement.handler.obtainMessage(EcgMeasurement.MSG_DEVICE_INFO, 0, -2).sendToTarget();
                    }
                } else {
                    int errorCode = 0;
                    measurement.processor.reset();
                    boolean accepted = false;
                    // Up to three tries of command 26. Each acknowledged try sets errorCode from
                    // the parser's label: -1 when it is empty, -2 when it lacks the u09 prefix.
                    // errorCode holds the result of the last acknowledged try; it stays 0 when
                    // none was acknowledged, so the failure message then carries arg2 0.
                    for (int i = 0; i < 3; i++) {
                        if (measurement.device.sendAndWait((byte) 26, (byte) 26, EcgFrameCodec.buildFrame((byte) 26, new byte[1]), DeviceController.ACK_TIMEOUT_MS)) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String label = measurement.processor.label;
                            if (label == null || label.equals("")) {
                                errorCode = -1;
                            } else if (EcgMeasurement.isSupportedDevice(label)) {
                                System.currentTimeMillis();
                                long j = measurement.startTime;
                                if (measurement.handler != null) {
                                    measurement.handler.obtainMessage(EcgMeasurement.MSG_DEVICE_INFO, 1, 0).sendToTarget();
                                }
                                i = 3;
                                accepted = true;
                            } else {
                                errorCode = -2;
                            }
                        }
                    }
                    if (!accepted) {
                        measurement.processor.reset();
                        if (measurement.handler != null) {
                            measurement.handler.obtainMessage(EcgMeasurement.MSG_DEVICE_INFO, 0, errorCode).sendToTarget();
                        }
                    }
                }
            }
        }, TAG + " getDeviceInfo").start();
    }

    /**
     * true sends payload 0 and false sends payload 1 with command 29. The reply code passed is -1
     * rather than the command code.
     */
    private void sendMode(boolean mode) {
        if (mode) {
            this.device.sendAndWait((byte) 29, (byte) -1, EcgFrameCodec.buildFrame((byte) 29, new byte[1]), DeviceController.ACK_TIMEOUT_MS);
        } else {
            this.device.sendAndWait((byte) 29, (byte) -1, EcgFrameCodec.buildFrame((byte) 29, new byte[]{1}), DeviceController.ACK_TIMEOUT_MS);
        }
    }

    /**
     * Lower-cases the name with the default locale before matching, so "U09A" and "u09a" pass and
     * "A-U09" does not.
     */
    private static boolean isSupportedDevice(String name) {
        return name.toLowerCase(Locale.getDefault()).startsWith("u09");
    }

    /**
     * The same name request as in fetchDeviceInfo, run on the caller's thread, which blocks for up
     * to ACK_TIMEOUT_MS.
     */
    private void requestDeviceName() {
        this.deviceName = "";
        if (this.device.sendAndWait((byte) 18, (byte) 18, EcgFrameCodec.buildFrame((byte) 18, new byte[1]), DeviceController.ACK_TIMEOUT_MS) && this.deviceName.equals("")) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The state value 400000 matches the device type that DeviceStateMachine.start builds this
     * class for. All four callbacks are attached before any connection is made, so the first
     * replies and USB events already reach them.
     */
    public EcgMeasurement() {
        this.state = 400000;
        Context app = EcgOpenApiHelper.getInstance().getAppContext();
        this.device = new UsbEcgDevice(app);
        this.device.deviceInput = this.inputCallback;
        String name = this.device.deviceInput.getClass().getSimpleName();
        Log.e("ControlCenter", "setmDeviceInput ---  name=" + name);
        this.device.deviceState = this.statusCallback;
        this.device.packetListener = this.deviceCallback;
        this.device.transport.connectionListener = this.usbStatusCallback;
        this.initialized = false;
    }

    /**
     * Replaces device with a fresh UsbEcgDevice wired to the same callbacks the constructor uses.
     */
    private void initDevice() {
        Context app = EcgOpenApiHelper.getInstance().getAppContext();
        this.device = new UsbEcgDevice(app);
        this.device.deviceInput = this.inputCallback;
        String name = this.device.deviceInput.getClass().getSimpleName();
        Log.e("ControlCenter", "setmDeviceInput ---  name=" + name);
        this.device.deviceState = this.statusCallback;
        this.device.packetListener = this.deviceCallback;
        this.device.transport.connectionListener = this.usbStatusCallback;
        this.initialized = false;
    }

    @Override
    public final boolean isRecording() {
        // Reports only whether the USB transport is open, without sending anything.
        return this.device.transport.isOpen();
    }

    final void notifyStatus(int signalQuality) {
        if (this.engine != null) {
            this.engine.onIntEvent(signalQuality);
        }
    }

    final void notifyValues(short bpm, short hrv, short pi) {
        if (this.engine != null) {
            this.engine.onTriple(bpm, hrv, pi);
        }
    }

    /**
     * Two ranges are corrected by table. In the lower range, 249 and 451 are clamped to 250 and
     * 450, and 250 to 449 add header[(seq / 10) - 25]; 305 uses index 5, so header needs 20
     * entries. In the upper range, 3499 and 3801 become 3500 and 3800, and 3500 to 3799 add
     * pageData[(seq / 10) - 350]; 3625 uses index 12 of the 30. 450 and 3800 pass uncorrected, and
     * a missing table leaves the value unchanged.
     */
    final void notifyCorrectedValue(short seq) {
        short corrected;
        PageParser parser = this.processor;
        short[] resp = parser.header;
        short[] cfg = parser.pageData;
        // Values outside both calibrated ranges are reported as 501
        if (seq == 501) {
            // 501 itself is kept as it is, skipping both range checks.
            corrected = 501;
        } else if (seq < 3499 || seq > 3801) {
            if (seq < 249 || seq > 451) {
                corrected = 501;
            } else {
                if (seq == 249) {
                    seq = 250;
                }
                if (seq == 451) {
                    seq = 450;
                }
                if (seq >= 250 && seq < 450) {
                    int i = (seq / 10) - 25;
                    if (resp != null) {
                        seq += resp[i];
                    }
                }
                corrected = seq;
            }
        } else {
            if (seq == 3499) {
                seq = 3500;
            }
            if (seq == 3801) {
                seq = 3800;
            }
            if (seq >= 3500 && seq < 3800) {
                int i = (seq / 10) - 350;
                if (cfg != null) {
                    seq += (short) cfg[i];
                }
            }
            corrected = seq;
        }
        if (this.engine != null) {
            this.engine.onShort(corrected);
        }
    }

    @Override
    public final void setHandler(Handler h) {
        super.setHandler(h);
    }

    @Override
    public final boolean isConnected() {
        // Sends command 16 with payload 1 and returns true only when reply 16 arrives within
        // ACK_TIMEOUT_MS, so each call blocks for up to that time.
        return this.device.sendAndWait((byte) 16, (byte) 16, EcgFrameCodec.buildFrame((byte) 16, new byte[]{1}), DeviceController.ACK_TIMEOUT_MS);
    }

    @Override
    public final boolean isReady() {
        return this.device.sendCommand16();
    }

    @Override
    public final String getName() {
        // Returns the label the parser read from the last page. fetchDeviceInfo accepts a unit
        // only when this label starts with u09.
        return this.processor.label;
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final void flush() {
    }

    @Override
    public final void release() {
        // Acts only while the transport is open. It makes up to three sendCommand16 attempts until
        // one succeeds, then device.onReset closes the transport, and the pending command, flag,
        // timestamps and counters are cleared. With a closed transport nothing changes.
        int i = 0;
        if (this.device.transport.isOpen()) {
            this.started = true;
            this.initialized = false;
            boolean sent = false;
            while (i < 3) {
                if (!sent) {
                    sent = this.device.sendCommand16();
                }
                i++;
            }
            this.device.onReset();
            this.device.pendingCmd = -1;
            this.device.pendingFlag = -1;
            this.device.lastActivityMs = 0;
            this.device.lastDataMs = 0;
            this.device.stopCounters();
        }
    }

    public final void registerUsbReceivers() {
        // Registers the transport's detach receiver for USB attach and detach broadcasts, and its
        // permission receiver for the action UsbScanner derives from the context. Calling this
        // before connectUsb means the permission receiver is in place before connecting begins.
        UsbSerialController deviceDriver = this.device.transport;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        deviceDriver.context.registerReceiver(deviceDriver.detachReceiver, filter);
        String permissionAction = UsbScanner.getPermissionAction(deviceDriver.context);
        IntentFilter permissionFilter = new IntentFilter(permissionAction);
        deviceDriver.context.registerReceiver(deviceDriver.permissionReceiver, permissionFilter);
    }

    /**
     * Starts connecting: the transport opens any attached unit. EcgManager and DeviceStateMachine
     * call it for that after registerUsbReceivers.
     */
    public final void connectUsb() {
        this.device.transport.connectAnyDevice();
    }

    @Override
    public final void reset() {
        // Resets the parser state; DeviceStateMachine calls this when entering running.
        this.processor.reset();
    }

    @Override
    public final void pause() {
    }
}
