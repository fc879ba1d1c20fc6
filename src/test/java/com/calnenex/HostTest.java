package com.calnenex;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void hostStarts() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("com.calnenex.osdk", c.getPackageName());
    }
}
