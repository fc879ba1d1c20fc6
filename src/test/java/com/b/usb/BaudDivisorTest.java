package com.b.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Method;

/** The controller's divisor arithmetic, which setBaudRate sends as the 0x03 request. */
public class BaudDivisorTest {

    private static int[] divisor(String name, int baud, Object... more) throws Exception {
        Method method = more.length == 0
                ? UsbSerialController.class.getDeclaredMethod(name, int.class, int[].class)
                : UsbSerialController.class.getDeclaredMethod(name, int.class, int[].class, boolean.class);
        method.setAccessible(true);
        int[] divisors = new int[2];
        Object[] args = more.length == 0 ? new Object[]{baud, divisors} : new Object[]{baud, divisors, more[0]};
        int result = (Integer) method.invoke(null, args);
        return new int[]{result, divisors[0], divisors[1]};
    }

    @Test
    public void threeMegahertzDivisorsMatchTheFixedTable() throws Exception {
        int[][] table = {{300, 10000}, {1200, 2500}, {4800, 625}, {9600, 16696}, {19200, 32924},
                {38400, 49230}, {115200, 26}, {230400, 13}, {460800, 16390}, {921600, 32771}};
        for (int[] rate : table) {
            assertArrayEquals("baud " + rate[0], new int[]{1, rate[1], 0}, divisor("calcDivisor", rate[0], false));
        }
    }

    @Test
    public void eighthStepsToleranceAndRange() throws Exception {
        // 3 MHz / 14400 = 208.33: a quarter step without the eighths, 3/8 (index bit 1) with them
        assertArrayEquals(new int[]{1, 208 | 0x8000, 0}, divisor("calcDivisor", 14400, false));
        assertArrayEquals(new int[]{1, 208, 1}, divisor("calcDivisor", 14400, true));
        // 2.9 Mbaud only reaches 3 Mbaud, 3.4 % off: nothing is sent
        assertEquals(0, divisor("calcDivisor", 2900000, false)[0]);
        // 100 baud needs a divisor above 14 bits
        assertEquals(-1, divisor("calcDivisor", 100, false)[0]);
        // the 12 MHz clock: whole divisor 4, and the special codes 0 = 12 Mbaud and 1 = 8 Mbaud
        assertArrayEquals(new int[]{1, 4, 2}, divisor("calcHiSpeedDivisor", 3000000));
        assertArrayEquals(new int[]{1, 0, 2}, divisor("calcHiSpeedDivisor", 12000000));
        assertArrayEquals(new int[]{1, 1, 2}, divisor("calcHiSpeedDivisor", 8000000));
    }
}
