/*
 * Holds one device's recording settings and derived values: applyValues stores ECG type, sample
 * rate, gain, storage, page size and model, derives the accel and temp flags from the battery type
 * and model, and computes unitTime. A static default instance starts as single-lead, 500 Hz, gain
 * 200, 8 MB with 256-byte pages on model A04. applyToDefault overwrites it in place, so every
 * holder of getDefault sees the new values. Storage helpers convert between pages, megabytes and
 * percentages.
 */
package com.monitor.ecg;

import com.dallatec.model.Leads.BatteryStatus;
import com.dallatec.model.Leads.EcgType;

import java.util.LinkedList;

public final class DeviceConfig {
    public EcgType ecgType = null;

    public int sampleRate;

    int frameLength;

    /**
     * bufferSize and retryCount are field initializers, which Java runs before the constructor
     * body, so getTimeResolution sees 4096 and 3 during construction.
     */
    public int bufferSize = 4096;

    public int retryCount = 3;
    public float unitTime;
    public int storageMb;

    public int pageBytes;
    BatteryStatus batteryType;
    boolean hasClock = false;
    boolean hasEvent = false;

    /**
     * applyValues does not set this, so the constructor leaves it at 0 and copyFrom or
     * applyToDefault keep the target's existing count.
     */
    public int recordCount = 0;

    public boolean hasAccel = false;
    public boolean hasTemp = false;
    boolean connected = false;
    int gain;
    boolean running = false;
    /**
     * With BAT_TEMP_ACC and model A04 this ends with hasAccel and hasTemp true, hasClock false and
     * hasEvent true.
     */
    static DeviceConfig defaultInstance =
            new DeviceConfig(EcgType.ECG_1, 500, 200, BatteryStatus.BAT_TEMP_ACC, 8, 256, DeviceCapabilities.DeviceModel.A04);
    DeviceCapabilities.DeviceModel model = null;

    /**
     * The second argument is the sample rate and the third the gain, so the default instance has
     * sampleRate 500 and gain 200.
     */
    public DeviceConfig(EcgType ecgType,int sampleRate,int gain,BatteryStatus batteryType,int storageMb,
                        int pageBytes,DeviceCapabilities.DeviceModel model) {
        this.applyValues(ecgType,sampleRate,gain,batteryType,storageMb,pageBytes,model);
    }

    /**
     * model and batteryType must be non-null, because the switch and the capabilities lookup
     * dereference them.
     */
    private void applyValues(EcgType ecgType,int sampleRate,int gain,BatteryStatus batteryType,int storageMb,int pageBytes,
                             DeviceCapabilities.DeviceModel model){
        this.ecgType = ecgType;
        this.sampleRate = sampleRate;
        this.gain = gain;
        this.batteryType = batteryType;
        // Battery type sets the sensor flags first. Any other battery type has neither sensor.
        switch (batteryType){
            case BAT_TEMP:
                this.hasAccel = false;
                this.hasTemp = true;
                break;
            case BAT_ACC:
                this.hasAccel = true;
                this.hasTemp = false;
                break;
            case BAT_TEMP_ACC:
                this.hasAccel = true;
                this.hasTemp = true;
                break;
            default:
                this.hasAccel = false;
                this.hasTemp = false;
                break;
        }
        this.frameLength = 5;
        // This must follow the gain assignment above, because the resolution divides by gain.
        this.unitTime = this.getTimeResolution();
        this.storageMb = storageMb;
        this.pageBytes = pageBytes;
        // The device model's capabilities add to the sensor flags derived from the battery type
        this.hasClock = model.capabilities.hasClock;
        this.hasEvent = model.capabilities.hasEvent;
        this.hasAccel |= model.capabilities.hasAccel;
        this.hasTemp |= model.capabilities.hasTemp;
        this.model = model;
    }

    /**
     * Re-derives every flag and unitTime from the other config's inputs rather than copying its
     * derived fields; recordCount, connected and running keep this object's values.
     */
    private void copyFrom(DeviceConfig other){
        this.applyValues(other.ecgType,other.sampleRate,other.gain,other.batteryType,other.storageMb,other.pageBytes,other.model);
    }

    /**
     * 3 * 1000 * 1000 / 4096 is 732.421875, so gain 200 gives about 3.662; the divisions are done
     * in float, so gain 0 yields Infinity rather than throwing.
     */
    private float getTimeResolution(){
        return (float)(this.retryCount * 1000 * 1000) / this.bufferSize / this.gain;
    }

    private float getUnitTime(){return this.unitTime;}

    private int getSampleRate(){return this.sampleRate;}

    private int getFrameLength(){return this.frameLength;}

    private EcgType getEcgType() {
        return this.ecgType;
    }

    private BatteryStatus getBatteryType(){return this.batteryType;}

    private int getGain(){return this.gain;}

    private boolean hasAccelData(){
        return this.hasAccel;
    }

    private boolean hasTempData(){
        return this.hasTemp;
    }

    private boolean hasEventData(){
        return this.hasEvent;
    }

    private boolean isClockEnabled(){return this.hasClock;}

    private DeviceCapabilities getModelInfo(){return this.model.capabilities;}

    private String getModelName(){
        return this.model.name();
    }

    private int getStorageMb(){
        return this.storageMb;
    }
    private int getPageBytes(){
        return this.pageBytes;
    }

    /**
     * For example, 2048 pages of 256 bytes is 524288 bytes, or 0.5 MB.
     */
    private float pagesToMegabytes(int pages){
        return (float) pages * this.pageBytes / 1048576.0F;
    }

    /**
     * For the default config, 8 * 1048576 / 256 gives 32768 pages; pageBytes 0 throws
     * ArithmeticException, and storageMb of 2048 or more overflows the int product.
     */
    private int getTotalPages(){
        return this.storageMb * 1048576 / this.pageBytes;
    }

    /**
     * With 32768 total pages, 100 pages gives 10000 / 32768 = 0 percent and 16384 pages gives 50.
     */
    private int percentUsed(int pages){
        // Integer percentage that truncates toward zero. The pages * 100 product overflows for
        // pages above about 21 million.
        return pages * 100 / this.getTotalPages();
    }

    private int getRecordCount(){return this.recordCount;}

    private void setRecordCount(int count){this.recordCount = count;}

    private boolean isConnected(){return this.connected;}

    private boolean isRunning(){return this.running;}

    /**
     * Updates the shared default in place instead of replacing it, so references already taken
     * from getDefault, such as an EcgProcessor's settings, see the new values.
     */
    public static void applyToDefault(DeviceConfig other){
        DeviceConfig.defaultInstance.applyValues(other.ecgType,other.sampleRate,other.gain,other.batteryType,other.storageMb,
                other.pageBytes,other.model);
    }

    public static DeviceConfig getDefault(){return DeviceConfig.defaultInstance;}

    @Override
    public final String toString(){
        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append(this.ecgType.name());
        sbBuffer.append(',');
        sbBuffer.append(this.batteryType.name());
        sbBuffer.append(',');
        sbBuffer.append(this.sampleRate);
        sbBuffer.append(',');
        sbBuffer.append(this.gain);
        sbBuffer.append(',');
        sbBuffer.append(this.storageMb);
        sbBuffer.append(',');
        sbBuffer.append(this.pageBytes);
        sbBuffer.append(',');
        sbBuffer.append(this.hasClock);
        sbBuffer.append(',');
        sbBuffer.append(this.hasEvent);
        sbBuffer.append(',');
        if(this.model != null){
            sbBuffer.append(this.model.capabilities.kind);
        }
        return sbBuffer.toString();
    }

    /**
     * Builds display lines in a fixed order: event flag, lead type, sample rate, gain, storage,
     * page size, clock, model name, then one or two sensor lines chosen by the battery type;
     * ecgType and model must be non-null.
     */
    private LinkedList describeItems(){
        LinkedList items = new LinkedList();
        if(this.hasEvent){
            items.add("\u4E8B\u4EF6id\uFF1A\u6709");
        }else{
            items.add("\u4E8B\u4EF6id\uFF1A\u65E0");
        }
        switch (this.ecgType){
            case ECG_1:
                items.add("ECG:\u5355\u5BFC\u8054");
                break;
            case ECG_3:
                items.add("ECG:\u4E09\u5BFC\u8054");
                break;
            case ECG_8:
                items.add("ECG:\u5341\u4E8C\u5BFC\u8054");
                break;
            default:
                break;
        }
        items.add("ECG\u91C7\u6837\u7387\uFF1A" + this.sampleRate + " Hz");
        items.add("ECG\u589E\u76CA\uFF1A" + this.gain);
        items.add("\u8BBE\u5907\u5B58\u50A8\u5BB9\u91CF\uFF1A" + this.storageMb + " MB");
        items.add("\u8BBE\u5907\u5B58\u50A8\u5206\u9875\u5927\u5C0F\uFF1A" + this.pageBytes + " B");
        if(this.hasClock){
            items.add("\u8BBE\u5907\u65F6\u949F\uFF1A\u6709");
        }else{
            items.add("\u8BBE\u5907\u65F6\u949F\uFF1A\u65E0");
        }
        items.add("\u8BBE\u5907\u578B\u53F7\uFF1A" + this.model.name());
        switch (this.batteryType){
            case BAT_TEMP:
                items.add("\u4F53\u6E29\u4F20\u611F\u5668");
                break;
            case BAT_ACC:
                items.add("\u52A0\u901F\u5EA6\u4F20\u611F\u5668");
                break;
            case BAT_TEMP_ACC:
                items.add("\u4F53\u6E29\u4F20\u611F\u5668");
                items.add("\u52A0\u901F\u5EA6\u4F20\u611F\u5668");
                break;
            default:
                break;
        }
        return items;
    }
}
