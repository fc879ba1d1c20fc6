/*
 * Holds one recorder and a state value that the recorder's messages move. start builds an
 * EcgMeasurement for device type 400000, installs deviceCallback as its engine and handler as its
 * message target, then registers USB receivers and starts connecting. A device-found message sets
 * the state to running and resets the recorder. Timeouts, finish signals, device loss and both
 * device-info results set it to stopped. stop detaches the callbacks, releases the recorder and
 * drops it.
 */
package com.dallatec.control;

import android.os.Handler;
import android.os.Message;

import com.monitor.ecg.BaseRecorder;
import com.velraria.session.Listeners;

/**
 * Drives one recorder through states 0 (STATE_IDLE), 1 (STATE_RUNNING) and 2 (STATE_STOPPED) in
 * response to messages the recorder posts to handler.
 */
public final class DeviceStateMachine {
    static final boolean DEBUG_FLAG = true;
    static final int STATE_IDLE = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_STOPPED = 2;
    BaseRecorder device;
    /**
     * Installed as the recorder's engine. EcgMeasurement forwards scaled samples to onSamples,
     * status words to onIntEvent, corrected values to onShort and value triples to onTriple, and
     * calls onReset when the unit reports connect.
     */
    Listeners.CombinedListener deviceCallback = new Listeners.CombinedListener() {
        @Override
        public final void onIntEvent(int value) {
        }

        @Override
        public final void onSamples(short[] samples) {
        }

        @Override
        public final void onTriple(short first, short second, short third) {
        }

        @Override
        public final void onShort(short value) {
        }

        @Override
        public final void onReset() {
        }
    };
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this machine. Messages posted from EcgMeasurement's background info thread are
     * therefore handled, and the state changed, on that thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case EcgMeasurement.MSG_STATE:
                    // EcgMeasurement posts arg1 2 on protocol failure, 3 on timeout and 4 on
                    // finish, and only 3 and 4 stop. After a failure EcgMeasurement starts a new
                    // device-info request, whose result arrives as 1003.
                    switch (msg.arg1) {
                        case 1:
                            return;
                        case 2:
                            return;
                        case 3:
                            if (DeviceStateMachine.this.state != STATE_STOPPED) {
                                DeviceStateMachine.this.finish();
                                return;
                            }
                            return;
                        case 4:
                            if (DeviceStateMachine.this.state != STATE_STOPPED) {
                                DeviceStateMachine.this.finish();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 1002:
                    // Sent by the USB connection listener. arg1 1 means a unit was found: it moves
                    // the state to running and resets the recorder once per transition. arg1 2
                    // means the unit was lost.
                    switch (msg.arg1) {
                        case 1:
                            if (DeviceStateMachine.this.state != STATE_RUNNING) {
                                DeviceStateMachine.this.resume();
                                return;
                            }
                            return;
                        case 2:
                            if (DeviceStateMachine.this.state != STATE_STOPPED) {
                                DeviceStateMachine.this.finish();
                                return;
                            }
                            return;
                        case 3:
                            if (DeviceStateMachine.this.state != STATE_STOPPED) {
                                DeviceStateMachine.this.finish();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case EcgMeasurement.MSG_DEVICE_INFO:
                    // Final result of the device-info request. arg1 1 means the unit was accepted,
                    // and arg1 0 carries an error code in arg2; either one ends in the stopped
                    // state.
                    switch (msg.arg1) {
                        case 0:
                            if (DeviceStateMachine.this.state != STATE_STOPPED) {
                                DeviceStateMachine.this.finish();
                                return;
                            }
                            return;
                        case 1:
                            if (DeviceStateMachine.this.state != STATE_STOPPED) {
                                DeviceStateMachine.this.finish();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 1004:
                    // Carries the parsed DeviceConfig in obj as soon as it is read; the state does
                    // not change here.
                    Object status = msg.obj;
                    return;
                default:
                    return;
            }
        }
    };
    StateListener listener;
    int state = STATE_IDLE;

    public DeviceStateMachine() {
        this.state = STATE_IDLE;
    }

    public interface StateListener {
        void onConnected();

        void onDisconnected();
    }

    private void markStopped() {
        this.state = STATE_STOPPED;
    }

    /**
     * The engine is cleared and the handler detached before release. EcgMeasurement's engine calls
     * check for null, so none reach this machine afterwards. Dropping device lets a later start
     * build a new recorder.
     */
    private void stop() {
        this.state = STATE_STOPPED;
        if (this.device != null) {
            this.device.engine = null;
            this.device.setHandler(null);
            this.device.release();
            this.device = null;
        }
    }

    /**
     * Returns true only when it created a recorder, which needs no recorder to be held and a type
     * of 400000. For example, start(400000, l) on a fresh machine returns true, while any other
     * type leaves device null and returns false. When a recorder is already held, it is released
     * and detached and false is returned.
     */
    private boolean start(int deviceType, StateListener listener) {
        boolean ret = false;
        if (this.device != null) {
            this.device.release();
            this.device.engine = null;
            this.device.setHandler(null);
        } else {
            this.state = STATE_IDLE;
            this.listener = listener;
            switch (deviceType) {
                case 400000:
                    // Callback and handler are wired before registerUsbReceivers runs and connectUsb
                    // starts connecting, so the first events already reach this
                    // machine.
                    EcgMeasurement dev = new EcgMeasurement();
                    this.device = dev;
                    this.device.engine = this.deviceCallback;
                    this.device.setHandler(this.handler);
                    dev.registerUsbReceivers();
                    dev.connectUsb();
                    break;
            }
            if (this.device != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Wires an existing recorder the way start does, but without registering USB receivers or
     * connecting.
     */
    private void attachDevice(BaseRecorder recorder) {
        this.device = recorder;
        this.device.engine = this.deviceCallback;
        this.device.setHandler(this.handler);
    }

    private void finish() {
        if (this.state != STATE_STOPPED) {
            this.state = STATE_STOPPED;
        }
    }

    /**
     * The recorder is reset only on the transition into running, so repeated found messages reset
     * it once. markRunning does the same for a given machine.
     */
    private void resume() {
        if (this.state != STATE_RUNNING) {
            this.state = STATE_RUNNING;
            if (this.device != null) {
                this.device.reset();
            }
        }
    }

    private void stopDevice() {
        if (this.device != null) {
            this.device.reset();
        }
    }

    private static void onIdle() {
    }

    private static void markRunning(DeviceStateMachine machine) {
        if (machine.state != STATE_RUNNING) {
            machine.state = STATE_RUNNING;
            if (machine.device != null) {
                machine.device.reset();
            }
        }
    }

    private BaseRecorder getDevice() {
        return this.device;
    }
}
