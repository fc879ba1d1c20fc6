/*
 * Holds per-model feature flags; each DeviceModel constant builds one DeviceCapabilities with its
 * type byte, clock flag and event flag, and DeviceConfig reads those flags when it is built.
 */
package com.monitor.ecg;

/**
 * Per-model feature flags. Accel and temp are always false here, and DeviceConfig adds them to
 * the flags derived from the battery type.
 */
public final class DeviceCapabilities {
    public boolean hasClock = false;
    public boolean hasEvent = true;
    public byte kind = -1;
    public boolean hasAccel = false;
    public boolean reservedFlag = false;
    public boolean spareFlag = false;
    public boolean hasTemp = false;
    public static final byte TYPE_A04 = 0;
    public static final byte TYPE_A05 = 1;
    public static final byte TYPE_USB = 2;

    static final boolean DEFAULT_ON = true;
    static final boolean DEFAULT_OFF = false;
    static final boolean SUPPORTED = true;
    static final boolean UNSUPPORTED = false;

    DeviceCapabilities(byte kind, boolean hasClock, boolean hasEvent) {
        this.kind = kind;
        this.hasClock = hasClock;
        this.hasEvent = hasEvent;
        this.hasAccel = false;
        this.reservedFlag = false;
        this.spareFlag = false;
        this.hasTemp = false;
    }

    /**
     * Uses the same 0, 1, 2 codes as TYPE_A04, TYPE_A05 and TYPE_USB, and returns null for any
     * other code.
     */
    private static DeviceModel modelFromCode(int code) {
        switch(code) {
            case 0:
                return DeviceModel.A04;
            case 1:
                return DeviceModel.A05;
            case 2:
                return DeviceModel.USB;
            default:
                return null;
        }
    }

    /**
     * A04 has event but no clock, A05 has both, and USB has neither; the third constructor
     * argument overrides the hasEvent field default of true.
     */
    public enum DeviceModel {
        A04((byte) 0, false, true),
        A05((byte) 1, true, true),
        USB((byte) 2, false, false);

        /**
         * There is one instance per constant, shared by every DeviceConfig that uses the model, so
         * changing its public fields affects all of them.
         */
        final DeviceCapabilities capabilities;

        private DeviceModel(byte kind, boolean hasClock, boolean hasEvent) {
            this.capabilities = new DeviceCapabilities(kind, hasClock, hasEvent);
        }

        private DeviceCapabilities getCapabilities() {
            return this.capabilities;
        }
    }
}
