/*
 * Keeps one process-wide controller that finds a supported USB serial device, claims an interface
 * on it, opens it through the codec library and applies the stored line settings with vendor
 * control transfers. connectAnyDevice scans UsbManager's device list in connectDevice and counts
 * devices. openDevice then swaps the probe connection for the library device and runs setConfig
 * (baud divisor, data/parity/stop word, flow control) followed by startReading. A low-priority
 * ReadThread polls the open device every 100 ms under lock and hands bytes to DataListener, while
 * close stops that loop and releaseDevice pauses the library worker and clears device. Status goes
 * out as Handler codes 4, 5 and 6 and as ConnectionListener calls, and broadcast receivers track
 * permission results and detach events.
 */
package com.b.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velraria.codec.BulkInThread;
import com.velraria.codec.CodecConfig;
import com.velraria.codec.UsbErrors;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbSerialController {

    static final String tag = UsbSerialController.class.getSimpleName();

    /**
     * Set once in the constructor from UsbErrors.check and used for counting and opening devices;
     * if check throws, it keeps its null default.
     */
    private UsbErrors errors;
    /**
     * The currently open library device, or null; the open methods replace it, and releaseDevice
     * sets it to null while holding lock so ReadThread never reads from it mid-clear.
     */
    public CodecConfig device = null;

    /**
     * Receives empty messages with codes 4 after a successful open, 5 after a failed open and 6
     * after close or a detected disconnect.
     */
    public Handler handler;
    /**
     * Called from ReadThread, not from the thread that owns handler, while lock is held.
     */
    public DataListener dataListener;

    public ConnectionListener connectionListener;

    public Context context;


    /**
     * Line settings applied by setConfig on each successful open; they start at
     * SerialConfig.baudRate with 8 data bits, 1 stop bit, no parity and no flow control.
     */
    private int baudRate;
    private byte dataBits;
    private byte stopBits;
    private byte parity;
    private byte flowControl;

    /**
     * -1 means nothing counted yet; countDevices sets it to the library's count when that count is
     * positive.
     */
    private int deviceCount = -1;
    /**
     * Index of the last device tried by openNextDevice; -1 before the first try, so the first
     * advance lands on 0.
     */
    private int currentIndex = -1;
    private int previousIndex = 0;

    private static UsbSerialController instance;

    /**
     * Creates the controller on the first call with a non-null context; later calls ignore their
     * argument, and a first call with null returns null.
     */
    public static UsbSerialController getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new UsbSerialController(context);
        }
        return instance;
    }

    /**
     * Stores the application context rather than the caller's, so a short-lived Activity passed
     * here is not kept alive by the singleton.
     */
    private UsbSerialController(Context context) {
        this.context = context.getApplicationContext();
        baudRate = SerialConfig.baudRate;
        dataBits = 8;
        stopBits = 1;
        parity = 0;
        flowControl = 0;
        try {
            errors = UsbErrors.check(this.context);
        } catch (UsbErrors.CodecException e) {
            e.printStackTrace();
        }
    }

    private void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    private void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    private void setHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    /**
     * Attach and detach share one filter with priority 500; permission results use the action
     * string from UsbScanner, which permissionReceiver compares against the same source.
     */
    private void registerReceivers() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        context.registerReceiver(detachReceiver, filter);

        String ACTION_USB_PERMISSION = UsbScanner.getPermissionAction(context);
        IntentFilter filter1 = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(permissionReceiver, filter1);

    }

    /**
     * Must follow registerReceivers, since Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterReceivers() {
        context.unregisterReceiver(detachReceiver);
        context.unregisterReceiver(permissionReceiver);
    }

    /**
     * Restores the same defaults the constructor sets.
     */
    private void resetConfig() {
        baudRate = SerialConfig.baudRate;
        dataBits = 8;
        stopBits = 1;
        parity = 0;
        flowControl = 0;
    }

    private CodecConfig getDevice() {
        return device;
    }

    /**
     * Returns silently when no device is open; otherwise it sends, in order, the type-dependent
     * first request, the baud rate, the packed data/parity/stop word and the flow-control request,
     * mapping any out-of-range argument to the default value.
     */
    private void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        if (device == null) {
            Log.e("j2xx", "SetConfig: device not open   ftDev==null");
            return;
        }
        if (!device.isOpen()) {
            Log.e("j2xx", "SetConfig: device not open");
            return;
        }
        // The request sent just below is skipped when device.deviceInfo.type is 1.
        int type = device.deviceInfo.type;
        if (device.isOpen() && (type != 1))
            device.connection.controlTransfer(0x40, 0x0b, 0, device.interfaceId, null, 0, 0);
        setBaudRate(device, baud);
        int dataBitsValue;
        // Only 7 keeps its value; every other data-bit count, including 5 or 6, is sent as 8.
        switch (dataBits) {
            case 7:
                dataBitsValue = 7;
                break;
            case 8:
                dataBitsValue = 8;
                break;
            default:
                dataBitsValue = 8;
                break;
        }
        int stopBitsValue;
        // Stop bits are recoded: 1 becomes 0 and 2 becomes 2, which byteConfigData shifts to bit
        // 11, so 2 stop bits set 0x1000; anything else is sent as one stop bit.
        switch (stopBits) {
            case 1:
                stopBitsValue = 0;
                break;
            case 2:
                stopBitsValue = 2;
                break;
            default:
                stopBitsValue = 0;
                break;
        }
        int parityValue;
        // Parity codes 0 to 4 pass through unchanged; any other value is sent as 0.
        switch (parity) {
            case 0:
                parityValue = 0;
                break;
            case 1:
                parityValue = 1;
                break;
            case 2:
                parityValue = 2;
                break;
            case 3:
                parityValue = 3;
                break;
            case 4:
                parityValue = 4;
                break;
            default:
                parityValue = 0;
                break;
        }

        byteConfigData(device, dataBitsValue, parityValue, stopBitsValue);

        // flow control mode: none, RTS/CTS, DTR/DSR, XON/XOFF
        int flowValue;
        switch (flowControl) {
            case 0:
                flowValue = 0;
                break;
            case 1:
                flowValue = 0x0100;
                break;
            case 2:
                flowValue = 0x0200;
                break;
            case 3:
                flowValue = 0x0400;
                break;
            default:
                flowValue = 0;
                break;
        }

        requestConfOut(device, flowValue);
    }

    private void setBaudRate(CodecConfig device, int baud) {
        int result = 1;
        // divisor value and index for the baud rate request
        int[] divisors = new int[2];
        // Returns before any calculation or transfer when the device is closed.
        if (!device.isOpen()) {
            return;
        }
        // Listed rates use fixed divisor values and leave result at 1 and divisors[1] at 0; any
        // other rate is computed and may fail.
        switch (baud) {
            case 300:
                divisors[0] = 10000;
                break;
            case 600:
                divisors[0] = 5000;
                break;
            case 1200:
                divisors[0] = 2500;
                break;
            case 2400:
                divisors[0] = 1250;
                break;
            case 4800:
                divisors[0] = 625;
                break;
            case 9600:
                divisors[0] = 16696;
                break;
            case 19200:
                divisors[0] = 32924;
                break;
            case 38400:
                divisors[0] = 49230;
                break;
            case 57600:
                divisors[0] = 52;
                break;
            case 115200:
                divisors[0] = 26;
                break;
            case 230400:
                divisors[0] = 13;
                break;
            case 460800:
                divisors[0] = 16390;
                break;
            case 921600:
                divisors[0] = 32771;
                break;
            default:
                // The 12 MHz calculation is used only for these three device kinds at 1200 baud or
                // more; other kinds, and these kinds below 1200, use the 3 MHz calculation with
                // the device's fraction support.
                if ((device.is2232H() || device.is4232H() || device.is232H()) && baud >= 1200) {
                    result = calcHiSpeedDivisor(baud, divisors);
                } else {
                    result = calcDivisor(baud, divisors, device.hasFractions());
                }
                break;
        }
        // For these device kinds, the high byte of the request index carries divisors[1] and the
        // low byte carries device.interfaceId. For example, divisors[1] = 2 becomes 0x0200 | interfaceId.
        if (device.isXSeries() || device.is4232H() || device.is232H() || device.is2232H() || device.isBM()) {
            divisors[1] <<= 8;
            divisors[1] &= 0xff00;
            divisors[1] |= device.interfaceId;
        }
        // A result of 0 (outside tolerance) or -1 (no divisor) sends nothing, so the device keeps
        // its previous rate and the caller is not told.
        if (result == 1) {
            device.connection.controlTransfer(0x40, 0x03, divisors[0], divisors[1], null, 0, 0);
        }
    }

    // Divisor for the 12 MHz clock; returns 1 if the resulting rate is within 3 %, 0 if not, -1 if no divisor fits
    private static int calcHiSpeedDivisor(int baud, int[] divisors) {
        int status = 1;
        int ret;
        if (baud == 0) {
            ret = -1;
        } else if ((12000000 / baud & ~0x3fff) > 0) {
            ret = -1;
        } else {
            divisors[1] = 2;
            // Rates within 3 % of 12000000 or 8000000 map directly to divisor 0 or 1.
            if (baud >= 11640000 && baud <= 12360000) {
                divisors[0] = 0;
                ret = 1;
            } else if (baud >= 7760000 && baud <= 8240000) {
                divisors[0] = 1;
                ret = 1;
            } else {
                divisors[0] = 12000000 / baud;
                divisors[1] = 2;
                // A quotient of 1 with at most 3 hundredths left over is treated as divisor 0, the
                // full 12 MHz rate.
                if (divisors[0] == 1 && 12000000 % baud * 100 / baud <= 3) {
                    divisors[0] = 0;
                }
                if (divisors[0] == 0) {
                    ret = 1;
                } else {
                    // fraction is the remainder in hundredths of the quotient; for baud 7000,
                    // 12000000 / 7000 = 1714 with remainder 2000, so fraction = 200000 / 7000 =
                    // 28, which selects 32768 and gives divisors[0] = 1714 | 32768 = 34482.
                    int fraction = 12000000 % baud * 100 / baud;
                    int subDivisor;
                    if (fraction <= 6) {
                        subDivisor = 0;
                    } else if (fraction <= 18) {
                        subDivisor = 49152;
                    } else if (fraction <= 31) {
                        subDivisor = 32768;
                    } else if (fraction <= 43) {
                        // Together with the subdivisor bits, bit 0 of divisors[1] gives eight
                        // steps of roughly one eighth; the second switch below maps each pair back
                        // to .37, .62, .75 or .87, matching the fraction band that chose it.
                        subDivisor = 0;
                        divisors[1] |= 1;
                    } else if (fraction <= 56) {
                        subDivisor = 16384;
                    } else if (fraction <= 68) {
                        subDivisor = 16384;
                        divisors[1] |= 1;
                    } else if (fraction <= 81) {
                        subDivisor = 32768;
                        divisors[1] |= 1;
                    } else if (fraction <= 93) {
                        subDivisor = 49152;
                        divisors[1] |= 1;
                    } else {
                        // A fraction of 94 or more sets status 0, and the step below rounds the
                        // quotient up by one instead.
                        subDivisor = 0;
                        status = 0;
                    }
                    divisors[0] |= subDivisor;
                    ret = status;
                }
            }
        }
        if (ret == -1) {
            return -1;
        }
        if (ret == 0) {
            // Clears the two top subdivisor bits and adds one, so the divisor rounds up to the
            // next whole number.
            divisors[0] = (divisors[0] & ~0xc000) + 1;
        }
        int divisor = divisors[0];
        int actual;
        if (divisor == 0) {
            actual = 12000000;
        } else if (divisor == 1) {
            actual = 8000000;
        } else {
            // scaled is the divisor in hundredths; for 34482 with bit 0 of divisors[1] clear,
            // scaled = 171400 + 25 = 171425, and 1200000000 / 171425 = 7000, which matches baud
            // 7000 exactly.
            int scaled = (divisor & ~0xc000) * 100;
            // Masking with 0xfffd ignores the value 2 always set above, so this tests just bit 0,
            // the extra fraction bit.
            if ((divisors[1] & 0xfffd) == 0) {
                switch (divisor & 0xc000) {
                    case 16384:
                        scaled += 50;
                        break;
                    case 32768:
                        scaled += 25;
                        break;
                    case 49152:
                        scaled += 12;
                        break;
                    default:
                        break;
                }
            } else {
                switch (divisor & 0xc000) {
                    case 0:
                        scaled += 37;
                        break;
                    case 16384:
                        scaled += 62;
                        break;
                    case 32768:
                        scaled += 75;
                        break;
                    case 49152:
                        scaled += 87;
                        break;
                    default:
                        break;
                }
            }
            actual = 1200000000 / scaled;
        }
        return isWithinTolerance(baud, actual);
    }

    // Divisor for the 3 MHz clock; returns 1 if the resulting rate is within 3 %, 0 if not, -1 if no divisor fits
    private static int calcDivisor(int baud, int[] divisors, boolean extendedFractions) {
        int status = 1;
        int ret;
        if (baud == 0) {
            ret = -1;
        } else if ((3000000 / baud & ~0x3fff) > 0) {
            ret = -1;
        } else {
            divisors[0] = 3000000 / baud;
            divisors[1] = 0;
            if (divisors[0] == 1 && 3000000 % baud * 100 / baud <= 3) {
                divisors[0] = 0;
            }
            if (divisors[0] == 0) {
                ret = 1;
            } else {
                // For baud 7000, 3000000 / 7000 = 428 with remainder 4000, so fraction = 57;
                // without extended fractions that selects 16384, giving divisors[0] = 16812,
                // scaled = 42850 and an actual rate of 7001, within tolerance.
                int fraction = 3000000 % baud * 100 / baud;
                int subDivisor;
                // Without extended fractions only four steps exist (none, .12, .25, .5), and
                // fractions above 75 round the quotient up.
                if (!extendedFractions) {
                    if (fraction <= 6) {
                        subDivisor = 0;
                    } else if (fraction <= 18) {
                        subDivisor = 49152;
                    } else if (fraction <= 37) {
                        subDivisor = 32768;
                    } else if (fraction <= 75) {
                        subDivisor = 16384;
                    } else {
                        subDivisor = 0;
                        status = 0;
                    }
                } else if (fraction <= 6) {
                    subDivisor = 0;
                } else if (fraction <= 18) {
                    subDivisor = 49152;
                } else if (fraction <= 31) {
                    subDivisor = 32768;
                } else if (fraction <= 43) {
                    subDivisor = 0;
                    // divisors[1] is set to 1 rather than ORed; setBaudRate later moves it into
                    // the high byte of the request index for the listed device kinds.
                    divisors[1] = 1;
                } else if (fraction <= 56) {
                    subDivisor = 16384;
                } else if (fraction <= 68) {
                    subDivisor = 16384;
                    divisors[1] = 1;
                } else if (fraction <= 81) {
                    subDivisor = 32768;
                    divisors[1] = 1;
                } else if (fraction <= 93) {
                    subDivisor = 49152;
                    divisors[1] = 1;
                } else {
                    subDivisor = 0;
                    status = 0;
                }
                divisors[0] |= subDivisor;
                ret = status;
            }
        }
        if (ret == -1) {
            return -1;
        }
        if (ret == 0) {
            divisors[0] = (divisors[0] & ~0xc000) + 1;
        }
        int divisor = divisors[0];
        int actual;
        if (divisor == 0) {
            actual = 3000000;
        } else {
            int scaled = (divisor & ~0xc000) * 100;
            // Devices without extended fractions ignore divisors[1] here, so a stray value in it
            // cannot shift their computed rate.
            if (!extendedFractions || divisors[1] == 0) {
                switch (divisor & 0xc000) {
                    case 16384:
                        scaled += 50;
                        break;
                    case 32768:
                        scaled += 25;
                        break;
                    case 49152:
                        scaled += 12;
                        break;
                    default:
                        break;
                }
            } else {
                switch (divisor & 0xc000) {
                    case 0:
                        scaled += 37;
                        break;
                    case 16384:
                        scaled += 62;
                        break;
                    case 32768:
                        scaled += 75;
                        break;
                    case 49152:
                        scaled += 87;
                        break;
                    default:
                        break;
                }
            }
            actual = 300000000 / scaled;
        }
        return isWithinTolerance(baud, actual);
    }

    /**
     * Returns 1 when the larger rate exceeds the smaller by under 3 % in whole percent, or by
     * exactly 3 with a zero remainder term; baud 100 against 103 gives 1, against 104 gives
     * percent 4 and 0.
     */
    private static int isWithinTolerance(int baud, int actual) {
        int percent;
        int remainder;
        if (baud > actual) {
            percent = baud * 100 / actual - 100;
            remainder = baud % actual * 100 % actual;
        } else {
            percent = actual * 100 / baud - 100;
            remainder = actual % baud * 100 % baud;
        }
        if (percent < 3) {
            return 1;
        } else if (percent == 3 && remainder == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Packs data bits into the low byte, parity from bit 8 and the stop code from bit 11; 8 data
     * bits, parity 2 and stop code 2 give 8 | 0x0200 | 0x1000 = 0x1208.
     */
    private void byteConfigData(CodecConfig device, int dataBits, int parity, int stopBits) {

        short D2xxConfigData = (short) (dataBits | (parity << 8));
        D2xxConfigData = (short) (D2xxConfigData | (stopBits << 11));
        if (device.isOpen()) {
            // Keeps the sent word in device.deviceInfo.lineConfig as well as on the device.
            device.deviceInfo.lineConfig = D2xxConfigData;
            device.connection.controlTransfer(0x40, 0x04, D2xxConfigData, device.interfaceId, null, 0, 0);
        }
    }

    /**
     * flagdata is one of 0, 0x0100, 0x0200 or 0x0400, and it ends up as the high byte of the
     * index, combined with device.interfaceId.
     */
    private void requestConfOut(CodecConfig device, int flagdata) {
        int index = flagdata;
        if (device.isOpen()) {
            int value = 0;
            if (index == 0x0400) {
                // XOFF / XON characters
                value = 0x0D0B;
            }

            index |= device.interfaceId;
            int result = device.connection.controlTransfer(0x40, 0x02, value, index, null, 0, 0);
            // Android's controlTransfer returns 0 for a successful transfer with no data and a
            // negative value on failure, so the follow-up request is sent only after the
            // flow-control request succeeded.
            if (result == 0) {
                if (flagdata == 0x0100) {
                    // The follow-up request differs for the second and third flow modes; the first
                    // and fourth modes send none.
                    if (device.isOpen()) {

                        device.connection.controlTransfer(0x40, 0x01, 0x0202, device.interfaceId, null, 0, 0);
                    }
                } else if (flagdata == 0x0200) {
                    if (device.isOpen()) {

                        device.connection.controlTransfer(0x40, 0x01, 0x0101, device.interfaceId, null, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Calls onDeviceFound when the library reports at least one device and returns that count, or
     * returns -1 and sends no callback when it reports none; either way currentIndex is reset to
     * -1 so openNextDevice starts from index 0.
     */
    synchronized private int countDevices() {
        int numberOfDevices = errors.getDeviceCount(context);

        if (numberOfDevices > 0) {
            if (deviceCount != numberOfDevices) {
                deviceCount = numberOfDevices;
            }
            currentIndex = -1;
            if (connectionListener != null) {
                connectionListener.onDeviceFound();
            }
        } else {
            deviceCount = -1;
            currentIndex = -1;
        }
        return deviceCount;
    }

    private void resetCounters() {
        deviceCount = -1;
        currentIndex = -1;
    }

    /**
     * Advances to the next index and opens it; a null result recurses to the following index, so
     * with deviceCount 3 and currentIndex -1 it tries 0, 1 and 2 at most, stopping once
     * hasNextDevice is false.
     */
    synchronized private void openNextDevice() {

        if (hasNextDevice()) {
            previousIndex = currentIndex;
            currentIndex++;
            if (currentIndex >= deviceCount) {
                currentIndex = 0;
            }

            CodecConfig device = errors.open(context, currentIndex);

            if (device != null) {
                // A device that comes back closed sends code 5 and stops the search instead of
                // trying the next index.
                if (!device.isOpen()) {
                    if (handler != null) {
                        // open failed
                        handler.sendEmptyMessage(5);
                    }
                    return;
                }

                this.device = device;

                // Settings are applied before reading starts, so the first bytes read already use
                // the configured line settings.
                setConfig(baudRate, dataBits, stopBits, parity, flowControl);
                startReading();
                if (handler != null) {
                    // opened
                    handler.sendEmptyMessage(4);
                }

            } else {
                openNextDevice();
            }
        }
    }

    /**
     * The probe connection left by connectDevice is released and closed before the library opens
     * the same UsbDevice, so two connections to it are not kept open here.
     */
    synchronized private void openDevice(UsbLink link) {
        if (link.active && link.connection != null && link.usbInterface != null) {
            link.connection.releaseInterface(link.usbInterface);
            link.connection.close();
            link.connection = null;
            link.active = false;
        }

        // A null result sends no handler message at all, unlike a closed device, which sends code
        // 5.
        CodecConfig device = errors.open(context, link.device);

        if (device != null) {
            if (device.isOpen()) {

                this.device = device;

                setConfig(baudRate, dataBits, stopBits, parity, flowControl);
                startReading();
                if (handler != null) {
                    handler.sendEmptyMessage(4);
                }

            } else {
                if (handler != null) {
                    handler.sendEmptyMessage(5);
                }
            }
        }
    }

    /**
     * Requires device to be non-null; both open paths call it right after assigning device.
     */
    private void startReading() {
        device.setStopped(false);
        // resume the library's bulk-in worker
        BulkInThread bulkIn = device.bulkIn;
        // Clearing paused and releasing pauseSemaphore undoes what releaseDevice does, so the
        // library's bulk-in worker resumes before this controller's reader starts polling.
        bulkIn.paused = false;
        bulkIn.pauseSemaphore.release();
        // A second open reuses the ReadThread still running from an earlier open instead of
        // starting another one.
        if (!readRunning) {
            readThread = new ReadThread();
            readRunning = true;
            readThread.start();
        }
    }

    /**
     * Same wrap-around step as in openNextDevice without opening anything; with deviceCount 2 it
     * goes -1, 0, 1, 0.
     */
    private void advanceIndex() {
        previousIndex = currentIndex;
        currentIndex++;
        if (currentIndex >= deviceCount) {
            currentIndex = 0;
        }
    }

    /**
     * With deviceCount 3 this is true for currentIndex -1, 0 and 1, and false once index 2 has
     * been tried or when nothing was counted.
     */
    synchronized private boolean hasNextDevice() {
        if (deviceCount > 0 && currentIndex < deviceCount - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when a device is already open or when the last permission broadcast reported a
     * refusal.
     */
    public final synchronized void connectAnyDevice() {
        resetCounters();

        if (isOpen()) {
            return;
        } else if (permissionOk.get()) {
            connectDevice();
        }
    }

    /**
     * Starts true so the first connect attempt runs before any permission broadcast arrives;
     * detachReceiver sets it back to true.
     */
    private AtomicBoolean permissionOk = new AtomicBoolean(true);

    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String permissionAction = UsbScanner.getPermissionAction(UsbSerialController.this.context);
            // Only intents with the permission action change the permission flag.
            if (permissionAction.equals(action)) {
                // This locks on the receiver object, not on the controller, so it does not wait
                // for synchronized controller methods.
                synchronized (this) {
                    // A missing extra counts as refused, because the default passed here is false.
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        permissionOk.set(false);
                    } else {
                        permissionOk.set(true);
                    }
                }
            }
        }
    };

    /**
     * Scans every attached device accepted by UsbErrors.isSupported, one interface at a time, and
     * stops at the first interface it can claim. Permission is checked per interface, before a connection is
     * opened.
     */
    private void connectDevice() {
        if (!permissionOk.get()) {
            return;
        }
        Context context;
        UsbLink link = null;
        if ((context = this.context) != null) {
            UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
            Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();

            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();
                if (UsbErrors.isSupported(usbDevice)) {
                    int numInterfaces = usbDevice.getInterfaceCount();
                    for (int interfaceIndex = 0; interfaceIndex < numInterfaces; interfaceIndex++) {
                        // Permission is asked again for each interface of the same device; if it
                        // is not granted, that interface is skipped without opening a connection.
                        if (UsbScanner.ensurePermission(usbDevice, usbManager, context)) {

                            final CodecConfig transport = new CodecConfig(context, usbManager, usbDevice, usbDevice.getInterface(interfaceIndex));
                            link = new UsbLink();
                            link.transport = transport;

                            link.device = usbDevice;

                            link.usbInterface = usbDevice.getInterface(interfaceIndex);
                            final UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                            link.connection = connection;
                            // force is false, so an interface already held by a kernel driver is
                            // not taken over, and the claim fails instead.
                            boolean ret = connection.claimInterface(link.usbInterface, false);
                            link.active = ret;
                            if (link.active) {
                                break;
                            }
                            // The connection opened for an interface that could not be claimed is
                            // closed before the next interface is tried.
                            connection.close();
                        }
                    }
                    // Stops scanning further devices once an interface has been claimed.
                    if (link != null && link.active) {
                        break;
                    }
                }
            }
            // only a claimed interface counts as found
            if (link != null && !link.active) {
                link = null;
            }
        }
        // countDevices runs only when a link was found, and it fires onDeviceFound; if the library
        // reports no devices, openDevice is not called.
        if (link == null || countDevices() < 0) {
            return;
        }

        openDevice(link);
    }

    /**
     * Returns -1 when no device is open. Otherwise, it returns what device.write reports for the whole
     * array.
     */
    public final synchronized int write(byte[] data) {
        // Held under the controller monitor, so a write waits while close sleeps and releases the
        // device.
        if (!isOpen()) return -1;
        return device.write(data, data.length);
    }


    /**
     * Acts only when no device is open, so a detach broadcast for another device while this one
     * stays open sends nothing.
     */
    public final synchronized void notifyDisconnected() {
        if (isOpen()) return;

        if (handler != null) {
            // closed
            handler.sendEmptyMessage(6);
        }
        if (connectionListener != null) {
            connectionListener.onDeviceLost();
        }
    }

    /**
     * readRunning is cleared first so ReadThread leaves its loop at its next check; the 50 ms
     * sleep runs with the controller monitor held, blocking write and isOpen meanwhile.
     */
    public final synchronized void close() {
        resetCounters();
        readRunning = false;

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        releaseDevice();
        if (handler != null) {
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Pauses the bulk-in worker by taking pauseSemaphore before closing, mirroring startReading;
     * if device is already closed, device is just set to null.
     */
    private void releaseDevice() {
        if (isOpen()) {
            // pause the library's bulk-in worker before closing
            try {
                if (!device.bulkIn.paused) {
                    BulkInThread bulkIn = device.bulkIn;
                    bulkIn.pauseSemaphore.acquire();
                    bulkIn.paused = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            device.close();
        }
        // Clearing device under lock means a read already inside ReadThread's locked block
        // finishes before device becomes null.
        synchronized (lock) {
            device = null;
        }
    }

    public final synchronized boolean isOpen() {
        if (device != null && device.isOpen()) {
            return true;
        }

        return false;
    }

    public final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Attach intents reach this receiver through the shared filter but are ignored; a
            // detach resets the permission flag and checks the connection again after 1000 ms.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                permissionOk.set(true);
                retryHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * controller; that thread needs a Looper or Handler's constructor throws.
     */
    final Handler retryHandler = new Handler() {
        public void handleMessage(Message msg) {
            notifyDisconnected();
        }
    };

    ReadThread readThread;
    /**
     * Set by startReading when it starts the thread and cleared by close; ReadThread checks it
     * once per loop pass.
     */
    boolean readRunning = false;
    /**
     * Guards device between ReadThread's available/read calls and releaseDevice setting device to
     * null.
     */
    Object lock = new Object();

    private final class ReadThread extends Thread {
        ReadThread() {
            setName("usb - ReadThread");
            setPriority(MIN_PRIORITY);
        }

        @Override
        public final void run() {
            int available;
            // The same 10240-byte array is reused on every pass, so a DataListener has to copy the
            // bytes it keeps before returning.
            byte[] readBuffer = new byte[10240];
            while (readRunning) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }


                synchronized (lock) {
                    // The continue leaves the locked block and goes back to the 100 ms sleep when
                    // no device is set or nothing is waiting.
                    if (device == null || (available = device.available()) <= 0)
                        continue;
                    // Caps a read at the buffer size; for example, 15000 available bytes are read
                    // as 10240 now and the rest on a later pass.
                    if (available > readBuffer.length)
                        available = readBuffer.length;

                    int n = device.read(readBuffer, available);

                    // n is passed straight from device.read, and only the first n bytes of the
                    // array belong to this read.
                    if (dataListener != null) {
                        dataListener.onData(readBuffer, n);
                    }
                }
            }
        }
    }

    /**
     * onDeviceFound comes from countDevices during a connect, and onDeviceLost comes from
     * notifyDisconnected, run on retryHandler's thread after a detach.
     */
    public interface ConnectionListener {
        void onDeviceFound();

        void onDeviceLost();
    }
}
