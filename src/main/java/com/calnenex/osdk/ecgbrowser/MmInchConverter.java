package com.calnenex.osdk.ecgbrowser;

public final class MmInchConverter {
    public static final float MM_PER_INCH = 25.4f;
    protected float dpi;
    protected float xPixelsPerMm;
    protected float yPixelsPerMm;

    private float getDpi() {
        return dpi;
    }

    public final void setDpi(float dpi) {
        this.dpi = dpi;
        xPixelsPerMm = dpi / MM_PER_INCH;
        yPixelsPerMm = dpi / MM_PER_INCH;
    }

    public final float getXPixelsPerMm() {
        return xPixelsPerMm;
    }

    public final float getYPixelsPerMm() {
        return yPixelsPerMm;
    }

    public final float toPixel(float f) {
        return f * xPixelsPerMm;
    }

    private float multiplyByY(float f) {
        return f * yPixelsPerMm;
    }

    private float divideByX(float pixels) {
        return pixels / xPixelsPerMm;
    }

    private float divideByY(float pixels) {
        return pixels / yPixelsPerMm;
    }

    private void setPixelsPerMmFromDpi(float dpi) {
        float pixelsPerMm = dpi / MM_PER_INCH;
        xPixelsPerMm = pixelsPerMm;
        yPixelsPerMm = pixelsPerMm;
    }

    /**
     * Returns the product of f1 and f2.
     *
     * @param f1 first factor
     * @param f2 second factor
     * @return the product
     */
    private static float multiply(float f1, float f2) {
        return f1 * f2;
    }

    /**
     * Returns the quotient of f1 over f2.
     *
     * @param f1 The dividend
     * @param f2 The divisor
     * @return the quotient: f1/f2
     */
    private static float divide(float f1, float f2) {
        return f1 / f2;
    }

    /**
     * Returns the product of float f1 and f2 as a float.
     *
     * @param f1 first factor
     * @param f2 second factor
     * @return product
     */
    private static float product(float f1, float f2) {
        return f1 * f2;
    }

}
