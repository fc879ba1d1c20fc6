/*
 * Decodes a page record held in a short array into a 20-entry header table, an optional 30-entry
 * data table, a gain and a 12-character label, with the layout chosen by array length. mapCode
 * shifts codes by entries of those tables, and applyGain scales values by the gain. reset()
 * restores empty defaults and clears ready, while parse() sets ready even when it finds no layout.
 */
package com.velraria.protocol;

public final class PageParser {

    public interface Listener {
        void onChange();
    }

    static final int labelLength = 12;
    static final int headerLength = 20;
    static final int dataLength = 30;
    static final int minVersion = 1;

    public boolean ready = false;

    public float gain = 1.0f;

    public short[] header = null;

    public short[] pageData = null;

    public String label = "";

    Listener listener;

    private short[] getHeader() {
        return this.header;
    }

    private short[] getPageData() {
        return this.pageData;
    }

    private String getLabel() {
        return this.label;
    }

    public final void reset() {
        this.ready = false;
        this.gain = 1.0f;
        this.header = null;
        this.pageData = null;
        this.label = "";
    }

    private void parse(short[] data) {
        this.ready = true;
        this.gain = 1.0f;
        this.header = null;
        this.pageData = null;
        if (data == null) {
            return;
        }
        // Length 32 means header plus label at 20..31; 33 adds a gain at index 20 and moves the
        // label to 21..32; 62 adds the data table at 20..49 and the label at 50..61; any other
        // length leaves the tables null and keeps the old label.
        switch(data.length) {
            case 32:
                parseHeader(data);
                readLabel(data, 20);
                return;
            case 33:
                parseHeader(data);
                // The stored value is in thousandths, so 1500 gives a gain of 1.5.
                this.gain = data[20] / 1000.0f;
                readLabel(data, 21);
                return;
            case 62:
                parseHeader(data);
                parseData(data);
                readLabel(data, 50);
                return;
            default:
                return;
        }
    }

    /**
     * Returns the same array when gain is exactly 1, otherwise a new array of rounded products; 7
     * at gain 1.5 gives 10.5, rounded to 11, and results beyond the short range wrap on the cast.
     */
    private short[] applyGain(short[] input) {
        if (this.gain == 1.0f) {
            return input;
        }
        float f = this.gain;
        short[] result = new short[input.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) Math.round(input[i] * f);
        }
        return result;
    }

    private int mapCode(short code) {
        short[] header = this.header;
        short[] pageData = this.pageData;
        short inputCode = code;
        // 501 passes through unchanged and is also the result for codes outside both handled
        // ranges.
        if (code == 501) {
            return 501;
        }
        if (inputCode >= 3499 && inputCode <= 3801) {
            if (inputCode == 3499) {
                inputCode = 3500;
            }
            if (inputCode == 3801) {
                inputCode = 3800;
            }
            if (inputCode >= 3500 && inputCode < 3800) {
                // Each group of ten codes shares one data entry, so 3527 uses pageData[2]; indexes
                // span 0..29, and 3800 is left unshifted.
                int decade = (inputCode / 10) - 350;
                if (pageData != null) {
                    inputCode += pageData[decade];
                }
            }
        } else {
            if (inputCode < 249 || inputCode > 451) {
                return 501;
            }
            if (inputCode == 249) {
                inputCode = 250;
            }
            if (inputCode == 451) {
                inputCode = 450;
            }
            if (inputCode >= 250 && inputCode < 450) {
                // Same scheme over the header: 437 uses header[18], indexes span 0..19, and a null
                // table leaves the code as it is.
                int decade = (inputCode / 10) - 25;
                if (header != null) {
                    inputCode += header[decade];
                }
            }
        }
        return inputCode;
    }

    /**
     * src needs at least 20 values; each call makes a fresh array.
     */
    public final void parseHeader(short[] src) {
        this.header = new short[headerLength];
        System.arraycopy(src, 0, this.header, 0, headerLength);
    }

    private void parseData(short[] src) {
        this.pageData = new short[dataLength];
        System.arraycopy(src, headerLength, this.pageData, 0, dataLength);
    }

    public final void readLabel(short[] data, int startPos) {
        char[] chars = new char[labelLength];
        for (int i = 0; i < labelLength; i++) {
            // Each short becomes one UTF-16 char; 12 values are read, so data needs startPos + 12
            // entries.
            chars[i] = (char) data[startPos + i];
        }
        this.label = new String(chars);
    }

    private static void noop() {}

    private void setListener(Listener onChange) {
        this.listener = onChange;
    }
}
