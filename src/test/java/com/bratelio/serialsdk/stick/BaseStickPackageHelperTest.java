/*
 * Checks that BaseStickPackageHelper returns the bytes the stream holds and returns null for an
 * empty stream, which SerialHelper's read loop skips.
 */
package com.bratelio.serialsdk.stick;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class BaseStickPackageHelperTest {

    @Test
    public void returnsWhatTheStreamHoldsOrNull() {
        AbsStickPackageHelper helper = new BaseStickPackageHelper();
        assertArrayEquals(new byte[]{1, 2, 3}, helper.execute(new ByteArrayInputStream(new byte[]{1, 2, 3})));
        assertNull(helper.execute(new ByteArrayInputStream(new byte[0])));
    }
}
