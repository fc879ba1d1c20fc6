/*
 * Converts a requested serial baud rate into an encoded clock divisor for a 3 MHz or a 12 MHz base
 * clock, and converts an encoded divisor back into a rate. Each encoder divides the clock by the
 * rate and keeps the integer part in the low 14 bits of b[0]. It then picks a fraction code for
 * bits 14 and 15 from the remainder in hundredths, and sets b[1] as an extra flag word. The
 * compute variants stop there; the encode variants also rebuild the achieved rate and report
 * whether it is within 3% of the request. The baudFrom methods undo the encoding with the same
 * fraction tables, so all of them must change together.
 */
package com.velraria.codec;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class BaudDivisor {
    
    private BaudDivisor() {
    }
    
    /**
     * Base clocks in hertz. The 3 MHz path divides 300000000 (BAUD3M times 100) and the 12 MHz
     * path divides 1200000000, so that divisors carrying two decimal places, stored as hundredths,
     * divide back to a rate.
     */
    private static final int BAUD3M = 3000000;
    private static final int CLOCK_TYPE12M = 12000000;
    
    /**
     * Fraction codes occupy bits 14 and 15 of the encoded divisor, above the 14-bit integer part.
     * Several names share one bit pattern, and which fractional step a pattern means depends on
     * the flag in b[1] and on the table the decoder picks.
     */
    private static final int FRACTION_CODE_0 = 0x0000;
    private static final int FRACTION_CODE_3A = 0xc000;
    private static final int FRACTION_CODE_2 = 0x8000;
    private static final int FRACTION_CODE_1 = 0x4000;
    private static final int FRACTION_CODE_3B = 0xc000;
    private static final int FRACTION_CODE_0B = 0x0000;
    private static final int FRACTION_CODE_1B = 0x4000;
    private static final int FRACTION_CODE_2B = 0x8000;
    private static final int FRACTION_CODE_3C = 0xc000;
    
    /**
     * Picks a 14-bit divisor plus a 2-bit fraction code for a 3 MHz base clock, then returns 1 if
     * the resulting rate is within 3% of the requested baudRate, 0 if not, and -1 if no divisor
     * fits. On return b[0] holds the encoded divisor
     * and b[1] holds the extra fraction flag used when errorHandling is set.
     */
    private static byte encodeDivisor3M(int baudRate, int[] b, boolean errorHandling) {
        // Tri-state selection result: -1 no divisor fits, 0 divisor found but no fraction band
        // matched, 1 divisor and fraction chosen.
        byte result = -1;
        int i = 0;
        
        if (baudRate == 0) {
            result = -1;
        } else if (((BAUD3M / baudRate) & 0xffffc000) > 0) {
            // Reached when the quotient has bits above the low 14, that is, exceeds 16383. 3000000
            // / 183 = 16393 is rejected while 3000000 / 184 = 16304 fits, so 184 is the slowest
            // rate this path accepts.
            result = -1;
        } else {
            // Integer part of the divisor; b[1] starts cleared so that only the error-handling
            // table can set the extra flag.
            b[0] = BAUD3M / baudRate;
            b[1] = 0;
            
            // A quotient of 1 with at most 3 hundredths of remainder is stored as 0, which the
            // accuracy test reads as the undivided 3 MHz clock. For 2950000, 3000000 % 2950000 =
            // 50000 and 50000 * 100 / 2950000 = 1, so b[0] becomes 0.
            if ((b[0] == 1) && (((BAUD3M % baudRate) * 100 / baudRate) <= 3))
                b[0] = 0;
            
            if (b[0] == 0) {
                result = 1;
            } else {
                result = 1;
                // i is the fractional part of 3000000 / baudRate in truncated hundredths. For 9600
                // the quotient is 312 with remainder 4800, and 4800 * 100 / 9600 = 50.
                i = (BAUD3M % baudRate) * 100 / baudRate; 
                // Without error handling only four fractions exist (0, .12, .25, .5), each
                // covering a band of i, and anything above 75 gets no code and drops result to 0.
                // Continuing 9600, i = 50 lands in the 38 to 75 band and b[0] becomes 312 |
                // 0x4000.
                if (!errorHandling) {
                    if (i <= 6) 
                        b[0] |= FRACTION_CODE_0;
                    else if (i <= 18) 
                        b[0] |= FRACTION_CODE_3A;
                    else if (i <= 37) 
                        b[0] |= FRACTION_CODE_2;
                    else if (i <= 75) 
                        b[0] |= FRACTION_CODE_1;
                    else
                        result = 0;
                } else {
                    // The error-handling table splits 0 to 93 hundredths into eight bands. Bands
                    // that also set b[1] to 1 are read with the .37/.62/.75/.87 table in the
                    // accuracy test, so the same two code bits stand for different fractions
                    // depending on b[1].
                    if (i <= 6) 
                        b[0] |= FRACTION_CODE_0;
                    else if (i <= 18) 
                        b[0] |= FRACTION_CODE_3B;
                    else if (i <= 31) 
                        b[0] |= FRACTION_CODE_2;
                    else if (i <= 43) {
                        // The code bits stay 0 here; only b[1] = 1 separates this .37 band from
                        // the whole-number band.
                        b[0] |= FRACTION_CODE_0B;
                        b[1] = 0x1;
                    } else if (i <= 56) 
                        b[0] |= FRACTION_CODE_1B;
                    else if (i <= 68) { 
                        b[0] |= FRACTION_CODE_1B;
                        b[1] = 0x1;
                    }
                    else if (i <= 81) {
                        b[0] |= FRACTION_CODE_2B;
                        b[1] = 0x1;
                    }
                    else if (i <= 93) {
                        b[0] |= FRACTION_CODE_3C;
                        b[1] = 0x1;
                    }
                    else
                        result = 0;
                }
            }
        }
        // With result 0 no fraction bits were set, so masking and adding 1 rounds the divisor up
        // to the next whole number. Without error handling, 1050000 gives quotient 2 and i = 85,
        // above every band, so b[0] becomes 3.
        if (result == -1)
            return -1;
        else if (result == 0) //Divisor OK, but target baud not available
            b[0] = (b[0] & ~0xc000) + 1; //Adjust divisor
        
        // From here the method recomputes the rate the chosen divisor really yields, with the same
        // arithmetic as baudFromEncoded3M, and grades it against the request.
        int divisor;
        int baudTestDivisor;
        int possibleDivisor;
        divisor = b[0];
        baudTestDivisor = b[1];
        /* Test it for accuracy*/
        if (divisor == 0) {
            // Divisor 0 stands for the undivided 3 MHz clock.
            possibleDivisor = BAUD3M;
        } else {
            // The integer part is scaled to hundredths so the fraction can be added as whole
            // hundredths.
            possibleDivisor = (divisor & ~0xc000) * 100;
            if (!errorHandling) {
                switch (divisor & 0xc000) {
                case FRACTION_CODE_0:
                    break;
                case FRACTION_CODE_3A:
                    possibleDivisor += 12;   // .120
                    break;
                case FRACTION_CODE_2:
                    possibleDivisor += 25;   // .250
                    break;
                case FRACTION_CODE_1:
                    possibleDivisor += 50;   // .500
                    break;
                }
            } else {
                // With error handling, b[1] chooses between the first fraction table and the
                // .37/.62/.75/.87 table.
                if (baudTestDivisor == 0) {
                    switch (divisor & 0xc000) {
                    case FRACTION_CODE_0:
                        break;
                    case FRACTION_CODE_3A:
                        possibleDivisor += 12;   // .120
                        break;
                    case FRACTION_CODE_2:
                        possibleDivisor += 25;   // .250
                        break;
                    case FRACTION_CODE_1:
                        possibleDivisor += 50;   // .500
                        break;
                    }
                } else {
                    switch (divisor & 0xc000) {
                    case FRACTION_CODE_0B:
                        possibleDivisor += 37;   // .370
                        break;
                    case FRACTION_CODE_1B:
                        possibleDivisor += 62;   // .620
                        break;
                    case FRACTION_CODE_2B:
                        possibleDivisor += 75;   // .750
                        break;
                    case FRACTION_CODE_3B:
                        possibleDivisor += 87;   // .870
                        break;
                    }
                }
            }
            // 300000000 over hundredths gives the rate: 312.50 is 31250 and yields exactly 9600,
            // while the rounded-up divisor 3 for 1050000 yields 300000000 / 300 = 1000000.
            possibleDivisor = 300000000 / possibleDivisor;
        }
        int errorPer = 0;
        int errorRemainder = 0;
        int margin = 0;
        // The larger rate is divided by the smaller, so errorPer is a non-negative whole percent
        // above 100. errorRemainder is the remainder of that percentage division, taken from the
        // modulus first to keep it small. For 1050000 against 1000000, 105000000 / 1000000 - 100 =
        // 5.
        if (baudRate > possibleDivisor) {
            errorPer = baudRate * 100 / possibleDivisor - 100;
            errorRemainder = (baudRate % possibleDivisor) * 100 % possibleDivisor;
        } else {
            errorPer = possibleDivisor * 100 / baudRate - 100;
            errorRemainder = (possibleDivisor % baudRate) * 100 % baudRate;
        }
        
        // Below 3% always passes, and exactly 3% passes only with zero remainder, so anything past
        // 3.00% fails. 9600 gives 0% and returns 1; 1050000 gives 5% and returns 0.
        if (errorPer < 3) {
            margin = 0x01;
        } else if ((errorPer == 3) && (errorRemainder == 0)) { // 3.0 %
            margin = 0x01;
        } else {
            margin = 0x00;
        }
        return (byte)margin;
    }
    
    /**
     * Makes the same divisor and fraction choice as encodeDivisor3M but returns the choice itself:
     * 1 when a code was set, 0 when the fraction is above every band, -1 for a zero or too-slow
     * rate. It neither rounds the divisor up on 0 nor checks the 3% margin.
     */
    private static byte computeDivisor3M(int baudRate, int[] b, boolean errorHandling) {
        byte result = 1;
        int i;
        
        if (baudRate == 0)
            return -1;
        if (((BAUD3M / baudRate) & 0xffffc000) > 0)
            return -1;
        b[0] = BAUD3M / baudRate;
        b[1] = 0;
        
        if ((b[0] == 1) && (((BAUD3M % baudRate) * 100 / baudRate) <= 3))
            b[0] = 0;
        
        // The undivided clock needs no fraction and returns 1 with b[1] still 0.
        if (b[0] == 0)
            return 1;
        
        i = (BAUD3M % baudRate) * 100 / baudRate;
        if (!errorHandling) {
            if (i <= 6) 
                b[0] |= FRACTION_CODE_0;
            else if (i <= 18) 
                b[0] |= FRACTION_CODE_3A;
            else if (i <= 37) 
                b[0] |= FRACTION_CODE_2;
            else if (i <= 75) 
                b[0] |= FRACTION_CODE_1;
            else
                result = 0;
        } else {
            if (i <= 6) 
                b[0] |= FRACTION_CODE_0;
            else if (i <= 18) 
                b[0] |= FRACTION_CODE_3B;
            else if (i <= 31) 
                b[0] |= FRACTION_CODE_2;
            else if (i <= 43) {
                b[0] |= FRACTION_CODE_0B;
                b[1] = 0x1;
            } else if (i <= 56) 
                b[0] |= FRACTION_CODE_1B;
            else if (i <= 68) { 
                b[0] |= FRACTION_CODE_1B;
                b[1] = 0x1;
            }
            else if (i <= 81) {
                b[0] |= FRACTION_CODE_2B;
                b[1] = 0x1;
            }
            else if (i <= 93) {
                b[0] |= FRACTION_CODE_3C;
                b[1] = 0x1;
            }
            else
                result = 0;
        }
        return result;
    }
    
    /**
     * Inverse of the 3 MHz encoding; it returns the rate an encoded divisor and its flag produce.
     * Divisor 312 | 0x4000 with flag 0 is 312.50 and yields 9600, and divisor 0 yields 3000000.
     * The flag is consulted only when errorHandling is true; otherwise the first fraction table is
     * used.
     */
    private static final int baudFromEncoded3M(int divisor, int baudTestDivisor, boolean errorHandling) {
        int baudRate = BAUD3M;
        /* Test it for accuracy*/
        if (divisor == 0) {
            baudRate = BAUD3M;
        } else {
            baudRate = (divisor & ~0xc000) * 100;
            if (!errorHandling) {
                switch (divisor & 0xc000) {
                case FRACTION_CODE_0:
                    break;
                case FRACTION_CODE_3A:
                    baudRate += 12;   // .120
                    break;
                case FRACTION_CODE_2:
                    baudRate += 25;   // .250
                    break;
                case FRACTION_CODE_1:
                    baudRate += 50;   // .500
                    break;
                }
            } else {
                if (baudTestDivisor == 0) {
                    switch (divisor & 0xc000) {
                    case FRACTION_CODE_0:
                        break;
                    case FRACTION_CODE_3A:
                        baudRate += 12;   // .120
                        break;
                    case FRACTION_CODE_2:
                        baudRate += 25;   // .250
                        break;
                    case FRACTION_CODE_1:
                        baudRate += 50;   // .500
                        break;
                    }
                } else {
                    switch (divisor & 0xc000) {
                    case FRACTION_CODE_0B:
                        baudRate += 37;   // .370
                        break;
                    case FRACTION_CODE_1B:
                        baudRate += 62;   // .620
                        break;
                    case FRACTION_CODE_2B:
                        baudRate += 75;   // .750
                        break;
                    case FRACTION_CODE_3B:
                        baudRate += 87;   // .870
                        break;
                    }
                }
            }
            baudRate = 300000000 / baudRate;
        }
        
        return baudRate;
    }
    
    
    /**
     * 12 MHz counterpart of encodeDivisor3M, with no errorHandling switch. Outside the two special
     * ranges it always uses the eight-band table and sets bit 0 of b[1] for the second fraction
     * set. It returns 1, 0 or -1 on the same 3% rule. Its slowest accepted rate is 733 (12000000 /
     * 733 = 16371), while 732 gives 16393 and is rejected.
     */
    private static byte encodeDivisor12M(int baudRate, int[] b) {
        byte result = -1;
        int i;
        if (baudRate == 0) {
            result = -1; // Divisor wrong, Baud is not achievable
        } else if (((CLOCK_TYPE12M / baudRate) & 0xffffc000) > 0) {
            result = -1; // Divisor wrong, Baud is not achievable
        } else {
            // b[1] is 2 on every success path; bit 0 is ORed in later for the second fraction set,
            // so b[1] ends as 2 or 3.
            b[1] = 2;
            // Requests from 11640000 to 12360000 use the undivided clock, stored as divisor 0.
            if ((baudRate >= CLOCK_TYPE12M - 360000) &&
                    (baudRate <= CLOCK_TYPE12M + 360000)) { //Say 3% is OK
                b[0] = FRACTION_CODE_0; // Special BaseClock
                result = 1; // Divisor Ok, Baudrate achievable
            } else if ((baudRate >= 8000000 - 240000) &&
                    (baudRate <= 8000000 + 240000)) { //Say 3% is OK
                // Requests from 7760000 to 8240000 get divisor 1, which the accuracy test and
                // baudFromEncoded12M read as 12000000 * 2 / 3 = 8000000 rather than as a division
                // by 1.
                b[0] = 1; // Special 8000000
                result = 1; // Divisor Ok, Baudrate achievable
            } else {
                b[0] = CLOCK_TYPE12M / baudRate;
                b[1] = 2;
                if ((b[0] == 1) && (((CLOCK_TYPE12M%baudRate)
                                         * 100 / baudRate) <= 3))
                    b[0] = 0;
                if (b[0] == 0)
                    result = 1; // Divisor OK
                else {
                    result = 1; // Divisor OK
                    // Hundredths of the remainder, with the same bands as the error-handling table
                    // of encodeDivisor3M. For 115200, 12000000 / 115200 = 104 with remainder
                    // 19200, so i = 16 and b[0] becomes 104 | 0xc000.
                    i = ((CLOCK_TYPE12M%baudRate)
                            * 100 / baudRate);
                    if (i <= 6) 
                        b[0] |= FRACTION_CODE_0;
                    else if (i <= 18) 
                        b[0] |= FRACTION_CODE_3A;
                    else if (i <= 31) 
                        b[0] |= FRACTION_CODE_2;
                    else if (i <= 43) { 
                        b[0] |= FRACTION_CODE_0B;
                        b[1] |= 0x1; 
                    }
                    else if (i <= 56) 
                        b[0] |= FRACTION_CODE_1B;
                    else if (i <= 68) { 
                        b[0] |= FRACTION_CODE_1B;
                        b[1] |= 0x1; 
                    }
                    else if (i <= 81) { 
                        b[0] |= FRACTION_CODE_2B;
                        b[1] |= 0x1; 
                    }
                    else if (i <= 93) { 
                        b[0] |= FRACTION_CODE_3C;
                        b[1] |= 0x1; 
                    }
                    else
                        result = 0; // Divisor is not OK
                }
            }
        }
        if (result == -1)
            return -1; //Error
        if (result == 0) //Divisor OK, but target baud not available
            b[0] = (b[0] & ~0xc000) + 1; //Adjust divisor
        
        // The accuracy test uses the same arithmetic as baudFromEncoded12M.
        int divisor = b[0];
        int baudTestDivisor = b[1];
        int testBaudDivisor = 0;
        /* Test it for accuracy*/
        if (divisor == 0)
            testBaudDivisor = CLOCK_TYPE12M;
        else if (divisor == 1)
            testBaudDivisor = CLOCK_TYPE12M * 2 / 3; //8000000
        else {
            testBaudDivisor = (divisor & ~0xc000) * 100;
            // Masking out the 2 leaves only bit 0, so b[1] of 2 selects the first fraction table
            // and 3 selects the .37/.62/.75/.87 table.
            if ((baudTestDivisor & 0xfffd) == 0) {
                switch (divisor & 0xc000) {
                case FRACTION_CODE_0:
                    break;
                case FRACTION_CODE_3A:
                    testBaudDivisor += 12;   // .120
                    break;
                case FRACTION_CODE_2:
                    testBaudDivisor += 25;   // .250
                    break;
                case FRACTION_CODE_1:
                    testBaudDivisor += 50;   // .500
                    break;
                }
            } else {
                switch (divisor & 0xc000) {
                case FRACTION_CODE_0B:
                    testBaudDivisor += 37;   // .370
                    break;
                case FRACTION_CODE_1B:
                    testBaudDivisor += 62;   // .620
                    break;
                case FRACTION_CODE_2B:
                    testBaudDivisor += 75;   // .750
                    break;
                case FRACTION_CODE_3B:
                    testBaudDivisor += 87;   // .870
                    break;
                }
            }
            // For 104.12 the hundredths are 10412 and 1200000000 / 10412 = 115251. That is about
            // 0.04% above 115200, so errorPer is 0 and the method returns 1.
            testBaudDivisor = 1200000000 / testBaudDivisor;
        }
        
        int errorPer = 0;
        int errorRemainder = 0;
        int margin = 0;
        if (baudRate > testBaudDivisor) {
            errorPer = (baudRate * 100) / testBaudDivisor - 100;
            errorRemainder = (baudRate % testBaudDivisor) * 100 % testBaudDivisor;
        } else {
            errorPer = 100 * testBaudDivisor / baudRate - 100;
            errorRemainder = (testBaudDivisor % baudRate) * 100 % baudRate;
        }
        if (errorPer < 3) //3% Error
            margin = 1;
        else if ((errorPer == 3) && (errorRemainder == 0)) //+3.00%
            margin = 1;
        else
            margin = 0;
        return (byte)margin;
    }
    
    /**
     * Makes the same choice as encodeDivisor12M and returns 1, 0 or -1 directly, without rounding
     * up on 0 or checking the 3% margin. The 12 MHz and 8 MHz special ranges return 1 early with
     * b[1] = 2.
     */
    private static byte computeDivisor12M(int baudRate, int[] b) {
        byte result = 1;
        int i;
        if (baudRate == 0)
            return -1; // Divisor wrong, Baud is not achievable
        if (((CLOCK_TYPE12M / baudRate) & 0xffffc000) > 0)
            return -1; // Divisor wrong, Baud is not achievable
        b[1] = 2;
        if ((baudRate >= CLOCK_TYPE12M - 360000) &&
                (baudRate <= CLOCK_TYPE12M + 360000)) { //Say 3% is OK
            b[0] = FRACTION_CODE_0; // Special BaseClock
            return 1;
        }
        if ((baudRate >= 8000000 - 240000) &&
                (baudRate <= 8000000 + 240000)) { //Say 3% is OK
            b[0] = 1; // Special 8000000
            return 1;
        }
        b[0] = CLOCK_TYPE12M / baudRate;
        b[1] = 2;
        if ((b[0] == 1) && (((CLOCK_TYPE12M%baudRate)
                                 * 100 / baudRate) <= 3))
            b[0] = 0;
        if (b[0] == 0)
            return 1; // Divisor OK
        i = ((CLOCK_TYPE12M%baudRate)
                * 100 / baudRate);
        if (i <= 6) 
            b[0] |= FRACTION_CODE_0;
        else if (i <= 18) 
            b[0] |= FRACTION_CODE_3A;
        else if (i <= 31) 
            b[0] |= FRACTION_CODE_2;
        else if (i <= 43) { 
            b[0] |= FRACTION_CODE_0B;
            b[1] |= 0x1; 
        }
        else if (i <= 56) 
            b[0] |= FRACTION_CODE_1B;
        else if (i <= 68) { 
            b[0] |= FRACTION_CODE_1B;
            b[1] |= 0x1; 
        }
        else if (i <= 81) { 
            b[0] |= FRACTION_CODE_2B;
            b[1] |= 0x1; 
        }
        else if (i <= 93) { 
            b[0] |= FRACTION_CODE_3C;
            b[1] |= 0x1; 
        }
        else
            result = 0; // Divisor is not OK
        return result;
    }
    
    /**
     * Inverse of the 12 MHz encoding: divisor 0 gives 12000000 and 1 gives 8000000. Otherwise
     * divisorType2 with its 2 bit masked off picks the fraction table; for example 1250 with type
     * 2 gives 1200000000 / 125000 = 9600.
     */
    private static int baudFromEncoded12M(int divisor, int divisorType2) {
        int Baud = CLOCK_TYPE12M;
        /* Test it for accuracy*/
        if (divisor == 0)
            Baud = CLOCK_TYPE12M;
        else if (divisor == 1)
            Baud = CLOCK_TYPE12M * 2 / 3; //8000000
        else {
            Baud = (divisor & ~0xc000) * 100;
            if ((divisorType2 & 0xfffd) == 0) {
                switch (divisor & 0xc000) {
                case FRACTION_CODE_0:
                    break;
                case FRACTION_CODE_3A:
                    Baud += 12;   // .120
                    break;
                case FRACTION_CODE_2:
                    Baud += 25;   // .250
                    break;
                case FRACTION_CODE_1:
                    Baud += 50;   // .500
                    break;
                }
            } else {
                switch (divisor & 0xc000) {
                case FRACTION_CODE_0B:
                    Baud += 37;   // .370
                    break;
                case FRACTION_CODE_1B:
                    Baud += 62;   // .620
                    break;
                case FRACTION_CODE_2B:
                    Baud += 75;   // .750
                    break;
                case FRACTION_CODE_3B:
                    Baud += 87;   // .870
                    break;
                }
            }
            Baud = 1200000000 / Baud;
        }
        
        return Baud;
    }


}
