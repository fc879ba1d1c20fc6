package com.calnenex.osdk.ecgbrowser;

public final class MmInchConverter {
    public static final float MM_PER_INCH = 25.4f;
    protected float sizeMm;
    protected float xInches;
    protected float yInches;

    private float getSizeMm() {
        return sizeMm;
    }

    public final void setSizeMm(float sizeMm) {
        this.sizeMm = sizeMm;
        xInches = sizeMm / MM_PER_INCH;
        yInches = sizeMm / MM_PER_INCH;
    }

    public final float getXInches() {
        return xInches;
    }

    public final float getYInches() {
        return yInches;
    }

    public final float toPixel(float f) {
        return f * xInches;
    }

    private float multiplyByY(float f) {
        return f * yInches;
    }

    private float divideByX(float pixels) {
        return pixels / xInches;
    }

    private float divideByY(float pixels) {
        return pixels / yInches;
    }

    private void setInches(float mm) {
        float inches = mm / MM_PER_INCH;
        xInches = inches;
        yInches = inches;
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
