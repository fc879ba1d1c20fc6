/*
 * Exercises the EEPROM codecs against a simulated unit. Each codec encodes a settings object with
 * 0 for success, stores a user area and gives it back in order, and returns 3 when a save cannot
 * complete. Further tests decode what was written and check FT2232 clock flags, StandardCodec's
 * word 63 checksum, per-device state, string placement and ExtendedCodec's unset mode.
 */
package com.velraria.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.calnenex.stubs.EcgUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class EepromCodecTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private CodecConfig open(EcgUnit unit) throws Exception {
        return UsbErrors.check(context).open(context, unit.device);
    }

    @Test
    public void userAreaComesBackInTheOrderItWasStored() throws Exception {
        EcgUnit unit = EcgUnit.plugIn(context);
        CodecConfig device = open(unit);
        byte[] data = {1, 2, 3, 4, 5};
        // Codecs and settings pair by index, so both arrays must keep the same order and length.
        Codec[] codecs = {new DataFrameCodec(device), new ExtendedFrameCodec(device), new Ft2232Eeprom(device),
                new StandardCodec(device), new LegacyCodec(device), new SimpleFrameCodec(device),
                new LegacyFrameCodec(device), new ConfigCodec(device), new ExtendedCodec(device)};
        EepromConfig[] settings = {new DataFrame(), new ExtendedFrame(), new Ft2232Settings(),
                new StandardProfile(), new LegacyProfile(), new EepromConfig(), new EepromConfig(),
                new ConfigFrame(), new ExtendedProfile()};
        for (int i = 0; i < codecs.length; i++) {
            assertEquals(0, codecs[i].encode(settings[i]));
            // fillFrom returns the number of bytes stored, and toBytes must give them back in the
            // same order.
            assertEquals(data.length, codecs[i].fillFrom(data));
            assertArrayEquals(codecs[i].getClass().getSimpleName(), data, codecs[i].toBytes(data.length));
        }
        device.close();
    }

    @Test
    public void failedSaveIsNotReportedAsSuccess() throws Exception {
        EcgUnit unit = EcgUnit.plugIn(context);
        CodecConfig device = open(unit);
        Codec[] codecs = {new DataFrameCodec(device), new ExtendedFrameCodec(device), new StandardCodec(device),
                new LegacyCodec(device), new SimpleFrameCodec(device), new LegacyFrameCodec(device),
                new ConfigCodec(device), new ExtendedCodec(device)};
        EepromConfig[] settings = {new DataFrame(), new ExtendedFrame(), new StandardProfile(), new LegacyProfile(),
                new EepromConfig(), new EepromConfig(), new ConfigFrame(), new ExtendedProfile()};
        for (int i = 0; i < codecs.length; i++) {
            // A null manufacturer makes every codec in this list fail with 3; Ft2232Eeprom is not
            // in this list and is checked after unplugging instead.
            settings[i].manufacturer = null;
            assertEquals(codecs[i].getClass().getSimpleName(), 3, codecs[i].encode(settings[i]));
        }
        Ft2232Eeprom eeprom = new Ft2232Eeprom(device);
        LegacyFrameCodec legacy = new LegacyFrameCodec(device);
        // With the unit gone, saving fails with 3 even for valid settings.
        unit.unplug();
        assertEquals(3, eeprom.encode(new Ft2232Settings()));
        assertEquals(3, legacy.encode(new EepromConfig()));
        device.close();
    }

    @Test
    public void dataFrameDecodesWhatWasEncoded() throws Exception {
        CodecConfig device = open(EcgUnit.plugIn(context));
        DataFrameCodec codec = new DataFrameCodec(device);
        DataFrame frame = new DataFrame();
        assertEquals(0, codec.encode(frame));
        DataFrame read = (DataFrame) codec.decode();
        assertEquals(frame.maxPower, read.maxPower);
        assertFalse(read.flagN);
        device.close();
    }

    @Test
    public void ft2232UnsetDriveDLeavesTheGatedClocksOff() throws Exception {
        CodecConfig device = open(EcgUnit.plugIn(context));
        Ft2232Eeprom codec = new Ft2232Eeprom(device);
        Ft2232Settings settings = new Ft2232Settings();
        // -1 leaves driveD unset; it reads back as 0 with both gated clocks off.
        settings.driveD = -1;
        assertEquals(0, codec.encode(settings));
        Ft2232Settings read = (Ft2232Settings) codec.decode();
        assertFalse(read.gatedClockA);
        assertFalse(read.gatedClockB);
        assertEquals(0, read.driveD);
        device.close();
    }

    @Test
    public void standardSaveWritesItsChecksumAtWord63() throws Exception {
        CodecConfig device = open(EcgUnit.plugIn(context));
        StandardCodec codec = new StandardCodec(device);
        assertEquals(0, codec.encode(new StandardProfile()));
        // Recomputes the checksum over words 0 to 62: start at 0xaaaa, XOR each word, then rotate
        // left by one bit within 16 bits, e.g. 0x8001 becomes 0x0003.
        int sum = 0xaaaa;
        for (short i = 0; i < 63; i++) {
            sum ^= codec.readWord(i);
            sum = (sum << 1 | sum >> 15) & 0xffff;
        }
        assertEquals(sum, codec.readWord((short) 63));
        device.close();
    }

    @Test
    public void codecsOfTwoDevicesEachWriteTheirOwn() throws Exception {
        CodecConfig first = open(EcgUnit.plugIn(context));
        CodecConfig second = open(EcgUnit.plugIn(context));
        Codec[] codecs = {new StandardCodec(first), new LegacyCodec(first)};
        // Codecs for the second device are built after those for the first, and the loop checks
        // the first ones still write to the first device.
        new StandardCodec(second);
        new LegacyCodec(second);
        EepromConfig[] settings = {new StandardProfile(), new LegacyProfile()};
        for (int i = 0; i < codecs.length; i++) {
            assertEquals(0, codecs[i].encode(settings[i]));
            assertEquals(codecs[i].getClass().getSimpleName(), settings[i].vendorId, codecs[i].decode().vendorId);
        }
        // LegacyFrameCodec writes its own device's release number in word 3
        LegacyFrameCodec legacy = new LegacyFrameCodec(first);
        // The second device's release number is changed before its codec exists, so word 3 must
        // still hold the first device's number.
        second.deviceInfo.releaseNumber = 0x0700;
        new LegacyFrameCodec(second);
        assertEquals(0, legacy.encode(new EepromConfig()));
        assertEquals(first.deviceInfo.releaseNumber, legacy.readWord((short) 3));
        first.close();
        second.close();
    }

    @Test
    public void simpleCodecStringsAreReadBackWhereEncodeWroteThem() throws Exception {
        CodecConfig device = open(EcgUnit.plugIn(context));
        SimpleFrameCodec codec = new SimpleFrameCodec(device);
        EepromConfig settings = new EepromConfig();
        settings.manufacturer = "ACME";
        settings.product = "ECG";
        settings.serialNumber = "SN1";
        assertEquals(0, codec.encode(settings));
        EepromConfig read = codec.decode();
        assertEquals("ACME", read.manufacturer);
        assertEquals("ECG", read.product);
        assertEquals("SN1", read.serialNumber);
        device.close();
    }

    @Test
    public void extendedCodecStoresAnUnsetMode12AsModeZero() throws Exception {
        CodecConfig device = open(EcgUnit.plugIn(context));
        ExtendedCodec codec = new ExtendedCodec(device);
        ExtendedProfile profile = new ExtendedProfile();
        // -1 leaves mode12 unset, and it is stored and read back as 0.
        profile.mode12 = -1;
        assertEquals(0, codec.encode(profile));
        ExtendedProfile read = (ExtendedProfile) codec.decode();
        assertEquals(0, read.mode12);
        assertFalse(read.option14);
        assertFalse(read.option15);
        device.close();
    }
}
