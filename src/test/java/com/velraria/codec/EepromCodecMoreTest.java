package com.velraria.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.calnenex.stubs.EcgUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class EepromCodecMoreTest {

    private Context context;
    private EcgUnit unit;
    private CodecConfig device;

    @Before
    public void open() throws Exception {
        context = RuntimeEnvironment.getApplication();
        unit = EcgUnit.plugIn(context);
        device = UsbErrors.check(context).open(context, unit.device);
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void userDataComesBackInTheOrderFillFromStoredIt() throws Exception {
        byte[] data = {1, 2, 3};
        Codec[] codecs = {new SimpleFrameCodec(device), new LegacyFrameCodec(device),
                new ConfigCodec(device), new ExtendedCodec(device)};
        EepromConfig[] settings = {new EepromConfig(), new EepromConfig(), new ConfigFrame(),
                new ExtendedProfile()};
        for (int i = 0; i < codecs.length; i++) {
            assertEquals(0, codecs[i].encode(settings[i]));
            assertEquals(data.length, codecs[i].fillFrom(data));
            assertArrayEquals(codecs[i].getClass().getSimpleName(), data, codecs[i].toBytes(data.length));
        }
    }

    @Test
    public void simpleCodecStringsAreReadBackWhereEncodeWroteThem() {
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
    }

    @Test
    public void failedEncodeReportsTheWriteFailed() throws Exception {
        EepromConfig plain = new EepromConfig();
        plain.manufacturer = null;
        ConfigFrame frame = new ConfigFrame();
        frame.manufacturer = null;
        ExtendedProfile profile = new ExtendedProfile();
        profile.manufacturer = null;
        assertEquals(3, new SimpleFrameCodec(device).encode(plain));
        assertEquals(3, new LegacyFrameCodec(device).encode(plain));
        assertEquals(3, new ConfigCodec(device).encode(frame));
        assertEquals(3, new ExtendedCodec(device).encode(profile));
        LegacyFrameCodec legacy = new LegacyFrameCodec(device);
        unit.unplug();
        assertEquals(3, legacy.encode(new EepromConfig()));
    }

    @Test
    public void legacyCodecWritesTheDeviceTypeOfItsOwnDevice() {
        LegacyFrameCodec codec = new LegacyFrameCodec(device);
        CodecConfig other = new CodecConfig(context, null, unit.device, unit.device.getInterface(0));
        other.deviceInfo.deviceType = 0x0700;
        new LegacyFrameCodec(other);
        assertEquals(0, codec.encode(new EepromConfig()));
        assertEquals(device.deviceInfo.deviceType, codec.readWord((short) 3));
    }

    @Test
    public void extendedCodecStoresAnUnsetMode12AsModeZero() throws Exception {
        ExtendedCodec codec = new ExtendedCodec(device);
        ExtendedProfile profile = new ExtendedProfile();
        profile.mode12 = -1;
        assertEquals(0, codec.encode(profile));
        ExtendedProfile read = (ExtendedProfile) codec.decode();
        assertEquals(0, read.mode12);
        assertFalse(read.option14);
        assertFalse(read.option15);
    }
}
