package com.pelrito.stbsdk;

import static com.pelrito.stbsdk.STBSDK.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.pelrito.stbsdk.impl.STBSDKInvalidImpl;
import com.pelrito.stubs.BrushStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK as STBSDKHelper gives it, with the brush stand-in sending samples. */
@RunWith(RobolectricTestRunner.class)
public class STBSDKImplTest {
    // Readings in m/s²: gravity on y or z sets the side, the first axis that changes sets the stroke.
    public static final double[][] LEFT_UP_DOWN = {{1, -9.81, 0}, {0, -9.81, 0}};
    public static final double[][] LEFT_LEFT_RIGHT = {{0, -9.81, 0}, {0, -8.81, 0}};
    public static final double[][] RIGHT_UP_DOWN = {{1, 9.81, 0}, {0, 9.81, 0}};
    public static final double[][] UP_UP_DOWN = {{1, 0, 9.81}, {0, 0, 9.81}};
    public static final double[][] DOWN_UP_DOWN = {{1, 0, -9.81}, {0, 0, -9.81}};
    static final double[][] STILL = {{0, 0, 9.81}};
    static final double[][] TOO_FAST = {{8, 0, 9.81}, {0, 0, 9.81}};

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private BrushStandIn brush;

    @After
    public void stopBrush() {
        if (brush != null) {
            brush.stop();
        }
    }

    /** The brush sends these readings until the SDK has seen them for a while. */
    public static void brushWith(BrushStandIn brush, double[][] readings) throws InterruptedException {
        brush.move(readings);
        Thread.sleep(200);
    }

    private STBSDK connectedSdk() throws InterruptedException {
        brush = new BrushStandIn("STB-0042", 87, "V2.01", "V1.10");
        STBSDK sdk = STBSDKHelper.newSTBSDKInstance(activity);
        assertEquals(STB_SUCCESS, sdk.STBInit());
        brush.awaitConnection();
        return sdk;
    }

    @Test
    public void connectsReadsDeviceInfoAndReconnects() throws Exception {
        STBSDK sdk = connectedSdk();
        assertTrue(sdk.STBBluetoothCheck());
        assertEquals(87, sdk.STBGetVoltage());
        assertEquals("V2.01", sdk.STBGetHWVersion());
        assertEquals("V1.10", sdk.STBGetFWVersion());
        assertEquals("STB-0042", sdk.STBGetBrushID());
        sdk.setTbID("bathroom-brush");
        assertEquals("bathroom-brush", sdk.STBGetBrushID());
        assertEquals(STB_SUCCESS, sdk.STBReconnect());
        brush.awaitConnection();
        assertTrue(sdk.STBBluetoothCheck());
        sdk.STBClose();
        assertFalse(sdk.STBBluetoothCheck());
    }

    @Test
    public void phoneWithoutBluetoothLeOrWithItOff() {
        STBSDK invalid = STBSDKHelper.newSTBSDKInstance(activity);
        assertTrue(invalid instanceof STBSDKInvalidImpl);
        assertEquals(STB_ERR_BLE_NOT_SUPPORT, invalid.STBInit());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        STBSDK off = STBSDKHelper.newSTBSDKInstance(activity);
        assertEquals(STB_ERR_BLE_NOT_TURNING_ON, off.STBInit());
        assertFalse(off.STBBluetoothCheck());
    }

    @Test
    public void motionSamplesReachTheSdk() throws Exception {
        STBSDK sdk = connectedSdk();
        brushWith(brush, UP_UP_DOWN);
        assertEquals(9.81, sdk.getAcceleroArray()[2], 1e-9);
        assertEquals(1.0, sdk.STBGetForce(), 1e-9);
    }
}
