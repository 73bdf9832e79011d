package com.pelrito.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrito.stubs.BrushStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The game's calls into both activities, with the brush stand-in there. */
@RunWith(RobolectricTestRunner.class)
public class UnityJobsTest {
    private BrushStandIn brush;

    @Before
    public void forgetEarlierGames() throws Exception {
        UnityPlayer.messages.clear();
        Field sdk = MainActivity.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        sdk.set(null, null);
        Unity3DtoAndroid.mSTBSDK = null;
    }

    @After
    public void stopBrush() {
        if (brush != null) {
            brush.stop();
        }
    }

    /** Runs the main thread's posted work until the game has been sent this message. */
    static void awaitMessage(String message) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (UnityPlayer.messages.contains(message)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("never sent " + message + "; sent " + UnityPlayer.messages);
    }

    @Test
    public void mainActivityInitsConnectsAndNamesTheBrush() throws Exception {
        brush = new BrushStandIn("STB-0042", 87, "V2.01", "V1.10");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.init();
        assertEquals("AndroidHolder.showInfo(init_success)", UnityPlayer.messages.get(0));
        activity.initAndConnect();
        awaitMessage("AndroidHolder.hideBlueToothLogo(sdk_init_success)");
        brush.awaitConnection();
        activity.initAndConnect();
        awaitMessage("AndroidHolder.showBlueToothLogo(connect_success)");
        activity.bluetoothCheck();
        awaitMessage("AndroidHolder.showBlueToothLogo(connect_suc)");
        UnityPlayer.messages.clear();
        activity.test3();
        assertTrue(UnityPlayer.messages.contains("AndroidHolder.showBlueToothLogo(connect_suc)"));
        activity.STBGetBrushID();
        awaitMessage("AndroidHolder.setBrushId(STB-0042)");
        activity.testUnity();
        assertTrue(UnityPlayer.messages.contains("AndroidHolder.showInfo(testUnity valid)"));
    }

    @Test
    public void unityBridgeInitsConnectsAndCloses() throws Exception {
        brush = new BrushStandIn("STB-0042", 87, "V2.01", "V1.10");
        Robolectric.buildActivity(Unity3DtoAndroid.class).setup();
        assertEquals(0, Unity3DtoAndroid.STBInit());
        brush.awaitConnection();
        Unity3DtoAndroid.setUserID("player-1");
        assertTrue(Unity3DtoAndroid.STBBluetoothCheck());
        assertEquals("STB-0042", Unity3DtoAndroid.STBGetBrushID("AndroidHolder"));
        Unity3DtoAndroid.STBClosed();
        assertFalse(Unity3DtoAndroid.STBBluetoothCheck());
    }

    @Test
    public void phoneWithoutBluetoothLeTellsTheGameInitFailed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.initAndConnect();
        awaitMessage("AndroidHolder.hideBlueToothLogo(sdk_init_fail)");
        assertTrue(UnityPlayer.messages.contains("AndroidHolder.showInfo(init_success)"));
    }
}
