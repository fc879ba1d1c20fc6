/*
 * Translates between device settings, stored record headers and keyed stream descriptors, and
 * formats timestamps. buildTypeMap turns a DeviceConfig into RawHeader entries, while
 * buildMapFromHeader rebuilds the same keyed map from a SampleRecord read back from a file. Both
 * use one id table: 0 to 2 for ECG by lead count, 21 for temperature, 22 for acceleration, 23 for
 * ECG analysis and 25 for acceleration analysis. Sample rates are carried as byte codes 0 to 4,
 * with -1 for an unlisted rate.
 */
package com.monitor.ecg;

import android.text.format.Time;

import com.dallatec.model.Leads.BatteryStatus;
import com.dallatec.model.Leads.EcgType;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RawHeader;
import com.dallatec.reader.SampleRecord;
import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public final class RecordFormats {
    public static final String KEY_ECG = "KEY_TYPE_INFO_ECG";
    public static final String KEY_ECG_ANALYSIS = "KEY_TYPE_INFO_ECG_ANALYSIS";
    public static final String KEY_ACCELERATE = "KEY_TYPE_INFO_ACCELERATE";
    public static final String KEY_ACCELERATE_ANALYSIS = "KEY_TYPE_INFO_ACCELERATE_ANALYSIS";
    public static final String KEY_TEMPERATURE = "KEY_TYPE_INFO_TEMPERATURE";
    /**
     * These are strftime-style patterns for android.text.format.Time via formatTime, not
     * SimpleDateFormat patterns.
     */
    public static final String DATE_FORMAT = "%Y-%m-%d";
    public static final String TIME_FORMAT = "%H-%M-%S";
    public static final String DATETIME_FORMAT = "%Y-%m-%d %H:%M:%S";
    public static final String FILE_NAME_FORMAT = "%Y-%m-%d_%H%M%SZ";

    private static String keyForType(int type) {
        switch(type) {
            case 0:
            case 1:
            case 2:
                return KEY_ECG;
            case 21:
                return KEY_TEMPERATURE;
            case 22:
                return KEY_ACCELERATE;
            case 23:
                return KEY_ECG_ANALYSIS;
            case 25:
                return KEY_ACCELERATE_ANALYSIS;
            default:
                return null;
        }
    }

    /**
     * ECG_1, ECG_3 and ECG_8 map to 0, 1 and 2, which are also the ECG header ids; any other type
     * keeps -1, and a null type throws from the switch.
     */
    public static byte codeForEcgType(EcgType ecgType) {
        byte code = -1;
        switch(ecgType) {
            case ECG_1:
                code = 0;
                break;
            case ECG_3:
                code = 1;
                break;
            case ECG_8:
                code = 2;
        }

        return code;
    }

    public static HashMap buildTypeMap(DeviceConfig config) {
        HashMap map = new HashMap();
        // ECG and ECG analysis headers are added only when a lead type is known; the map can be
        // empty if no sensor flag is set either.
        if(config.ecgType != null) {
            byte typeCode = codeForEcgType(config.ecgType);
            byte rateCode = -1;
            int sampleRate = config.sampleRate;
            HashMap rateCodes;
            (rateCodes = new HashMap()).put("100", (byte)0);
            rateCodes.put("128", (byte)1);
            rateCodes.put("200", (byte)2);
            rateCodes.put("256", (byte)3);
            rateCodes.put("500", (byte)4);
            Byte foundCode;
            // Rates are looked up by their decimal string, so 500 finds code 4, while 250 finds
            // nothing and rateCode stays -1.
            if((foundCode = (Byte)rateCodes.get((new StringBuilder(String.valueOf(sampleRate))).toString())) != null) {
                rateCode = foundCode;
            }

            int gain = config.gain;
            RawHeader ecgHeader;
            (ecgHeader = new RawHeader()).headerByte0 = typeCode;
            ecgHeader.headerByte5 = 1;
            ecgHeader.headerByte1 = 0;
            ecgHeader.headerByte3 = 12;
            ecgHeader.headerByte4 = 3;
            ecgHeader.headerByte2 = rateCode;
            map.put(KEY_ECG, ecgHeader);
            RawHeader analysisHeader;
            (analysisHeader = new RawHeader()).headerByte0 = 23;
            analysisHeader.headerByte5 = 0;
            analysisHeader.headerByte1 = 0;
            analysisHeader.headerByte3 = 0;
            analysisHeader.headerByte4 = 0;
            analysisHeader.headerByte2 = rateCode;
            map.put(KEY_ECG_ANALYSIS, analysisHeader);
        }

        // The acceleration header and its analysis header have identical fields apart from the id.
        if(config.hasAccel) {
            RawHeader accelHeader;
            (accelHeader = new RawHeader()).headerByte0 = 22;
            accelHeader.headerByte5 = 0;
            accelHeader.headerByte1 = 0;
            accelHeader.headerByte3 = 1;
            accelHeader.headerByte4 = 0;
            accelHeader.headerByte2 = 3;
            map.put(KEY_ACCELERATE, accelHeader);

            RawHeader accelAnalysisHeader = new RawHeader();
            accelAnalysisHeader.headerByte0 = 25;
            accelAnalysisHeader.headerByte5 = 0;
            accelAnalysisHeader.headerByte1 = 0;
            accelAnalysisHeader.headerByte3 = 1;
            accelAnalysisHeader.headerByte4 = 0;
            accelAnalysisHeader.headerByte2 = 3;

            map.put(KEY_ACCELERATE_ANALYSIS, accelAnalysisHeader);
        }

        if(config.hasTemp) {
            RawHeader tempHeader;
            (tempHeader = new RawHeader()).headerByte0 = 21;
            tempHeader.headerByte5 = 0;
            tempHeader.headerByte1 = 0;
            tempHeader.headerByte3 = 0;
            tempHeader.headerByte4 = 0;
            tempHeader.headerByte2 = 1;
            map.put(KEY_TEMPERATURE, tempHeader);
        }

        BatteryStatus batteryType = config.batteryType;
        return map;
    }

    /**
     * Returns null when the record has no id array; otherwise it reads dataTypeNum entries from
     * the parallel ids, gain, compress, precision, voltage and sample arrays, which must each hold
     * at least that many items.
     */
    private static HashMap buildMapFromHeader(SampleRecord record) {
        if(record.ids != null) {
            HashMap map = new HashMap();

            for(int index = 0; index < record.dataTypeNum; ++index) {
                RawHeader header;
                (header = new RawHeader()).headerByte0 = record.ids[index];
                header.headerByte5 = record.gain[index];
                header.headerByte1 = record.compress[index];
                header.headerByte3 = record.precision[index];
                header.headerByte4 = record.voltage[index];
                header.headerByte2 = record.sample[index];
                String key = null;
                // An id outside the table leaves key null, and HashMap accepts a null key, so such
                // headers are stored under null; as with two headers of one kind, a later entry
                // replaces an earlier one.
                switch(header.headerByte0) {
                    case 0:
                    case 1:
                    case 2:
                        key = KEY_ECG;
                        break;
                    case 21:
                        key = KEY_TEMPERATURE;
                        break;
                    case 22:
                        key = KEY_ACCELERATE;
                        break;
                    case 23:
                        key = KEY_ECG_ANALYSIS;
                        break;
                    case 25:
                        key = KEY_ACCELERATE_ANALYSIS;
                    default:
                }

                map.put(key, header);
            }

            return map;
        } else {
            return null;
        }
    }

    /**
     * Reads only the record's start time and formats it as a date with DATE_FORMAT before
     * releasing the reader; open failures propagate as the declared exceptions.
     */
    private static String formatDateFromFile(String path) throws UnknownFileException, UnknownVersionException, IOException {
        EcgReader reader;
        (reader = new EcgReader()).openFile(path);
        String date = formatTime(reader.getRecord().recordTime, DATE_FORMAT);
        reader.release();
        return date;
    }

    /**
     * Uses the same table as buildTypeMap; for example 256 gives 3, and an unlisted rate gives -1.
     */
    private static byte codeForRate(int rate) {
        HashMap rateCodes;
        (rateCodes = new HashMap()).put("100", (byte)0);
        rateCodes.put("128", (byte)1);
        rateCodes.put("200", (byte)2);
        rateCodes.put("256", (byte)3);
        rateCodes.put("500", (byte)4);
        Byte code;
        if((code = (Byte)rateCodes.get((new StringBuilder(String.valueOf(rate))).toString())) != null) {
            return code;
        }

        return -1;
    }

    /**
     * Inverse of codeForRate; the keys are boxed Byte, so the byte argument boxes to a matching
     * key; for example code 2 gives 200, and an unknown code gives -1.
     */
    private static int rateForCode(byte code) {
        HashMap rates;
        (rates = new HashMap()).put((byte)0, 100);
        rates.put((byte)1, 128);
        rates.put((byte)2, 200);
        rates.put((byte)3, 256);
        rates.put((byte)4, 500);
        Integer rate;
        if((rate = (Integer)rates.get(code)) != null) {
            return rate;
        }

        return -1;
    }

    private static byte defaultCode() {
        return 1;
    }

    /**
     * time is in epoch milliseconds and is shown in the zone of the new Time object, which is the
     * device's default zone.
     */
    public static String formatTime(long time, String pattern) {
        Time timeValue;
        (timeValue = new Time()).set(time);
        return timeValue.format(pattern);
    }

    /**
     * SimpleDateFormat takes its zone at construction, so the output stays in GMT with a +0000
     * offset, while the default zone is left at GMT+8 for all later code in the process.
     */
    private static String formatGmt8(long time) {
        // The formatter is created while the default zone is GMT, then the default is switched to GMT+8
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+0:00"));
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
        return format.format(time);
    }

    /**
     * Uses the default zone at call time, which formatGmt8 may have switched to GMT+8.
     */
    private static String formatDateTime(long time) {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(time));
    }
}
