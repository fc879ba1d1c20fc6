package com.calnenex.osdk.ecgbrowser;

public class Scale {
    public static final float GAIN_5MM_MV = 5.0f;
    public static final float GAIN_10MM_MV = 10.0f;
    public static final float GAIN_20MM_MV = 20.0f;
    static final float DEFAULT_GAIN_MM_MV = 10.0f;
    float samplesPerPixel;
    float pixelsPerSample;
    public static final float SPEED_12_5MM_S = 12.5f;
    public static final float SPEED_25MM_S = 25.0f;
    public static final float SPEED_50MM_S = 50.0f;
    static final float DEFAULT_SPEED_MM_S = 25.0f;
    public static final String MM_PER_MV = "mm/mV";
    public static final String MM_PER_SEC = "mm/s";
    double gainPixels;
    double gainPixelsScaled;
    float speed = DEFAULT_SPEED_MM_S;
    float gain = DEFAULT_GAIN_MM_MV;
    float resolution;
    float density;
    private double msPerPixel;


    /**
     * @param density Pixels per millimetre of the display.
     */
    public Scale(float density) {
        this.resolution = 200f;
        this.density = density;
        update();
    }

    /**
     * @param resolution Samples per second of the ECG drawn.
     */
    public void setResolution(float resolution) {
        this.resolution = resolution;
        update();
    }

    void setDensity(float density) {
        this.density = density;
        update();
    }

    /**
     * Caches computed scale values from gain & speed, resolution, density.
     */
    public final void update() {
        computeSampleParams();
        computeGainPixels();
    }

    void setGainAndSpeed(float gain, float speed) {
        this.gain = gain;
        this.speed = speed;
        update();
    }

    /**
     * Calculates samples per pixel, milliseconds per pixel and pixels per sample from speed, resolution and density.
     */
    final void computeSampleParams() {
        samplesPerPixel = (float) ((double) resolution / speed / density);
        msPerPixel = 1.0 / ((double) density * speed / 1000.0);
        pixelsPerSample = (float) (1000.0f / resolution / msPerPixel);
    }

    /**
     * @return Time, as milliseconds per pixel.
     */
    private double getMsPerPixel() {
        return msPerPixel;
    }

    private float getPixelsPerSample() {
        return pixelsPerSample;
    }

    /**
     * @return The scaled display speed in pixels per second.
     */
    private float getScaledSpeed() {
        return (float) (speed * (double) density);
    }

    /**
     * Calculates the gain in pixels per mV and in pixels per microvolt.
     */
    final void computeGainPixels() {
        gainPixels = (double) gain * (double) density;
        gainPixelsScaled = 1.0 / (1000.0 / gainPixels);
    }

    /**
     * @return Gain as pixels per mV.
     */
    private double getGainPixels() {
        return gainPixels;
    }

    /**
     * @return The constant unit factor 0.001.
     */
    private static double getUnitFactor() {
        return 0.001;
    }

    /**
     * @return Scaling factor for converting microvolt sample values to screen pixels.
     */
    private double getScaledGain() {
        return gainPixelsScaled;
    }

    /**
     * @return The gain, as mm/mV
     */
    private float getGain() {
        return gain;
    }

    void increaseGain() {
        if (gain == GAIN_10MM_MV) {
            gain = GAIN_20MM_MV;
        } else if (gain == GAIN_5MM_MV) {
            gain = GAIN_10MM_MV;
        }
        computeGainPixels();
    }

    void decreaseGain() {
        if (gain == GAIN_20MM_MV) {
            gain = GAIN_10MM_MV;
        } else if (gain == GAIN_10MM_MV) {
            gain = GAIN_5MM_MV;
        }
        computeGainPixels();
    }

    /**
     * Adjust scale speed to the next higher default.
     */
    void increaseSpeed() {
        if (speed == SPEED_12_5MM_S) {
            speed = SPEED_25MM_S;
        } else if (speed == SPEED_25MM_S) {
            speed = SPEED_50MM_S;
        }
        computeSampleParams();
    }

    /**
     * @return The speed, as mm/s
     */
    private float getSpeed() {
        return speed;
    }

    /**
     * Set scale speed to the next higher default, cycling only up.
     */
    private void cycleSpeedUp() {
        if (speed == SPEED_12_5MM_S) {
            speed = SPEED_25MM_S;
        } else if (speed == SPEED_25MM_S) {
            speed = SPEED_50MM_S;
        }
        computeSampleParams();
    }

    /**
     * Adjust scale speed to the next lower default.
     */
    void decreaseSpeed() {
        if (speed == SPEED_50MM_S) {
            speed = SPEED_25MM_S;
        } else if (speed == SPEED_25MM_S) {
            speed = SPEED_12_5MM_S;
        }
        computeSampleParams();
    }

    private float getSamplesPerPixel() {
        return samplesPerPixel;
    }


}
