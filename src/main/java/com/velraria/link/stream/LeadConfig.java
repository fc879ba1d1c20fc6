/*
 * Decodes a six-value lead configuration into public fields. parseConfig clears the state, lets
 * applyType set the channel layout, lead names and filter and option flags from the type code,
 * then maps the sample rate, gain, storage and frequency codes through small lookup tables. A
 * state code of 0 or 2 then overrides several of those flags, and the raw state and sequence
 * values are stored. Callers read the result from the fields. valid is set true only when the
 * type, sample rate and gain codes are all recognised, and each call overwrites the fields of the
 * same instance.
 */
package com.velraria.link.stream;

/**
 * ECG lead configuration parsing
 */
public final class LeadConfig {
    // ECG type constants
    static final byte TYPE_0 = 0;
    static final byte TYPE_1 = 1;
    static final byte TYPE_2 = 2;
    static final byte TYPE_3 = 3;
    static final byte TYPE_4 = 4;
    static final byte TYPE_5 = 5;
    static final byte TYPE_6 = 6;
    static final byte TYPE_7 = 7;
    static final byte TYPE_8 = 8;
    static final byte TYPE_9 = 9;
    static final byte TYPE_10 = 10;

    // Gain constants
    static final byte GAIN_0 = 0;   // x100
    static final byte GAIN_1 = 1;   // x128
    static final byte GAIN_2 = 2;   // x200
    static final byte GAIN_3 = 3;   // x256
    static final byte GAIN_4 = 4;   // x500
    static final byte GAIN_5 = 5;   // x512

    // Mode constants
    static final byte MODE_0 = 0;
    /**
     * parseConfig's data[4] switch overrides flags only for MODE_0 and MODE_2; MODE_1, MODE_3 and
     * any other value change nothing and are only stored in stateCode.
     */
    static final byte MODE_1 = 1;
    static final byte MODE_2 = 2;
    static final byte MODE_3 = 3;

    // Filter mode
    static final byte FILTER_0 = 0;
    static final byte FILTER_1 = 1;
    static final byte FILTER_2 = 2;
    static final byte FILTER_3 = 3;

    // Channel mask
    static final byte CHANNEL_MASK = 0x0F;

    static final byte LEAD_OFF_0 = 0;
    static final byte LEAD_OFF_1 = 1;
    static final byte LEAD_OFF_ALL = 0x7F;

    // Option bits
    static final byte OPTION_0 = 0;
    static final byte OPTION_1 = 1;
    static final byte OPTION_2 = 2;
    static final byte OPTION_3 = 3;

    // Configuration state
    public int type = 0;
    /**
     * totalChannels comes from applyType but can differ from leadCount, e.g. type 2 gives 12
     * channels for 8 leads, and a state code of 0 or 2 replaces it with 1.
     */
    public int totalChannels = 0;
    public int leadCount = 0;
    /**
     * Each applyType call builds a new array literal, so a reference kept from an earlier parse
     * does not see later parses.
     */
    public String[] leadNames = null;
    public boolean sharedChannel = false;
    public int sampleRate = 0;
    /**
     * frequency is 50 or 25, taken from bit 4 of data[3], when the type set filtered, else 0. It
     * is decided before the state-code override, so a state code of 0 turning filtered on does not
     * change it.
     */
    public int frequency = 0;
    /**
     * gain stores the mapped value 200, 250, 400 or 500, not the raw code; 0 never survives a
     * successful parse.
     */
    public int gain = 0;
    public int pageBytes = 0;
    public int storageMb = 0;
    public int stateCode = 0;
    public int sequence = 0;
    public boolean lead1Enabled = false;
    public boolean lead2Enabled = false;
    public boolean lead3Enabled = false;
    public boolean configured = false;
    public boolean paced = false;
    public boolean filtered = false;
    public boolean notchEnabled = false;
    public boolean noiseFilter = false;
    public boolean leadOffDetect = false;
    public boolean autoGain = false;
    public boolean extendedMode = false;
    public boolean valid = false;

    /**
     * resetState leaves leadCount, leadNames, sharedChannel, frequency, stateCode, sequence and
     * extendedMode alone, so after a failed parse those keep values from an earlier call.
     */
    private void resetState() {
        type = 0;
        totalChannels = 0;
        sampleRate = 0;
        gain = 0;
        pageBytes = 0;
        storageMb = 0;
        lead1Enabled = lead2Enabled = lead3Enabled = false;
        configured = paced = filtered = notchEnabled = noiseFilter = false;
        autoGain = leadOffDetect = false;
        valid = false;
    }

    /**
     * Parse 6-value lead configuration
     *
     * @param data Input data array
     * @return true if configuration is valid
     */
    public final boolean parseConfig(short[] data) {
        // data needs at least six elements; a shorter array throws ArrayIndexOutOfBoundsException
        // at the first missing index, possibly after some fields were already written.
        resetState();

        // Lead type sets the channel layout and flags
        boolean knownType = applyType(data[0]);
        String className;
        if (!knownType) {
            valid = false;
            className = getClass().getSimpleName();
            return valid;
        }
        type = data[0];

        // Sample rate
        sampleRate = mapSampleRate(data[1]);
        // mapSampleRate returns 0 for an unknown code, so 0 marks failure; code 127 passes through
        // as 127.
        if (sampleRate == 0) {
            valid = false;
            return valid;
        }

        // Gain
        gain = mapGain(data[2]);
        if (gain == 0) {
            valid = false;
            return valid;
        }

        // Storage
        int[] storage = mapStorage(data[3] & 0x0F);
        // Only the low nibble of data[3] selects storage. An unknown nibble (null) and code 15 (a
        // zero-filled pair) both leave pageBytes and storageMb at 0, and neither fails the parse.
        int megabytes = 0;
        int page = 0;
        if (storage != null) {
            megabytes = storage[0];
            page = storage[1];
        }

        pageBytes = page;
        storageMb = megabytes;
        // filtered here is still the value applyType chose for the type. Only bit 4 of data[3] is
        // passed, so mapFrequency only ever sees 0 or 1.
        if (filtered)
            frequency = mapFrequency((data[3] >> 4) & 0x01);
        else frequency = 0;

        // State code overrides some flags
        switch (data[4]) {
            // MODE_0 forces one channel with leads 1 and 2, with filtering and notch on;
            // leadNames, leadCount and frequency stay as the type set them.
            case MODE_0:
                totalChannels = 1;
                configured = true;
                paced = false;
                filtered = true;
                notchEnabled = true;
                noiseFilter = false;
                lead1Enabled = true;
                lead2Enabled = true;
                lead3Enabled = false;
                break;
            // MODE_2 forces one channel with only lead 3 and turns filtering and notch off.
            case MODE_2:
                totalChannels = 1;
                configured = true;
                paced = false;
                filtered = false;
                notchEnabled = false;
                noiseFilter = false;
                lead1Enabled = false;
                lead2Enabled = false;
                lead3Enabled = true;
                break;
        }

        // stateCode and sequence are copied raw, so any value is accepted; only data[0] to data[2]
        // can fail the parse.
        stateCode = data[4];
        sequence = data[5];
        // Example: {1, 4, 2, 0x13, 0, 7} gives leads I, II and V5, sampleRate 500, gain 400, 1024
        // MB in 2048-byte pages and frequency 25 from bit 4, then state 0 cuts totalChannels from
        // 3 to 1; sequence is 7 and valid is true.
        valid = true;
        return valid;
    }

    /**
     * Returns false for any code outside 0..10, negatives included, and then writes nothing. Each
     * known type ends up setting configured and a fixed layout.
     */
    private boolean applyType(int leadType) {
        boolean known=true;
        switch (leadType) {
            case TYPE_0:
                setLeads(1, 1, new String[]{"Ecg"});
                setFlags(true, true, false);
                setFilter(true);
                setOptions(true, false, false);
                break;
            case TYPE_1:
                setLeads(3, 3, new String[]{"I", "II", "V5"});
                setFlags(true, true, false);
                setFilter(true);
                setOptions(true, false, false);
                break;
            case TYPE_2:
                setLeads(12, 8, new String[]{"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"});
                setFlags(true, true, false);
                setFilter(true);
                setOptions(true, false, false);
                break;
            case TYPE_3:
                // Types 3, 5 and 6 produce identical settings: one channel, only lead 3, no
                // filtering and no options.
                setLeads(1, 1, new String[]{"ECG"});
                setFlags(false, false, true);
                setFilter(false);
                setOptions(false, false, false);
                break;
            case TYPE_4:
                // Types 4 and 8 are identical: 8 channels over 4 named leads, with sharedChannel
                // set and all three options on.
                setLeadsWithShared(8, 4, new String[]{"I", "II", "V1", "V5"}, true);
                setFlags(true, true, false);
                setFilter(true);
                setOptions(true, true, true);
                break;
            case TYPE_5:
                setLeads(1, 1, new String[]{"ECG"});
                setFlags(false, false, true);
                setFilter(false);
                setOptions(false, false, false);
                break;
            case TYPE_6:
                setLeads(1, 1, new String[]{"ECG"});
                setFlags(false, false, true);
                setFilter(false);
                setOptions(false, false, false);
                break;
            case TYPE_7:
                setLeadsWithShared(3, 2, new String[]{"I", "II"}, true);
                setFlags(true, true, false);
                setFilter(true);
                setOptions(true, true, true);
                break;
            case TYPE_8:
                setLeadsWithShared(8, 4, new String[]{"I", "II", "V1", "V5"}, true);
                setFlags(true, true, false);
                setFilter(true);
                setOptions(true, true, true);
                break;
            case TYPE_9:
                setLeads(12, 8, new String[]{"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"});
                setFlags(true, true, false);
                setFilter(true);
                setOptions(true, true, true);
                break;
            // Type 10 enables leads 1 and 2 and notch but leaves filtered false, so its frequency
            // stays 0.
            case TYPE_10:
                setLeads(1, 1, new String[]{"ECG"});
                setFlags(true, true, false);
                setFilter(false);
                setOptions(true, false, false);
                break;
            default:
                known=false;
        }

        return known;
    }
    /**
     * setLeads is the non-shared form; every known type passes through setLeadsWithShared, which
     * is what marks configured true.
     */
    private void setLeads(int channels, int leads, String[] names) {
        this.setLeadsWithShared(channels, leads, names, false);
    }

    private void setLeadsWithShared(int channels, int leads, String[] names, boolean shared) {
        this.configured = true;
        this.totalChannels = channels;
        this.leadCount = leads;
        this.leadNames = names;
        this.sharedChannel = shared;
    }

    private void setFlags(boolean lead1, boolean lead2, boolean lead3) {
        this.lead1Enabled = lead1;
        this.lead2Enabled = lead2;
        this.lead3Enabled = lead3;
    }

    /**
     * setFilter clears paced on every call, whatever filter is.
     */
    private void setFilter(boolean filter) {
        this.paced = false;
        this.filtered = filter;
    }

    /**
     * setOptions clears autoGain on every call; only the three arguments vary by type.
     */
    private void setOptions(boolean notch, boolean noise, boolean leadOff) {
        this.notchEnabled = notch;
        this.noiseFilter = noise;
        this.autoGain = false;
        this.leadOffDetect = leadOff;
    }


    /**
     * Example: code 4 maps to 500 and code 6 to 0, which parseConfig treats as failure.
     */
    private static int mapSampleRate(int rate) {
        switch (rate) {
            case 0:
                return 100;
            case 1:
                return 128;
            case 2:
                return 200;
            case 3:
                return 256;
            case 4:
                return 500;
            case 5:
                return 512;
            case 127:
                return 127;
            default:
                return 0;
        }
    }

    /**
     * Codes 0 to 3 map to 200, 250, 400 and 500; anything else gives 0 and makes parseConfig fail.
     */
    private static int mapGain(int code) {
        switch (code) {
            case 0:
                return 200;
            case 1:
                return 250;
            case 2:
                return 400;
            case 3:
                return 500;
            default:
                return 0;
        }
    }

    /**
     * Returns {storage in MB, page size in bytes}, or null when the code is unknown.
     */
    private static int[] mapStorage(int code) {
        // Codes 4 to 14 return null, while code 15 returns a zero-filled pair; parseConfig ends
        // with 0 MB and 0-byte pages either way.
        switch (code) {
            case 0:
                return new int[]{8, 256};
            case 1:
                return new int[]{16, 256};
            case 2:
                return new int[]{32, 256};
            case 3:
                return new int[]{1024, 2048};
            case 15:
                return new int[2];
            default:
                return null;
        }
    }

    /**
     * Code 0 gives 50 and 1 gives 25; parseConfig passes a single masked bit, so the default is
     * never reached from there.
     */
    private static int mapFrequency(int code) {
        switch (code) {
            case 0:
                return 50;
            case 1:
                return 25;
            default:
                return 0;
        }
    }
}
