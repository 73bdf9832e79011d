package com.pelrito.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrito.stbsdk.STBSDK;
import com.pelrito.stbsdk.STBSDKImplTest;
import com.pelrito.stubs.BrushStandIn;
import com.pelrito.stubs.RecordServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

/** The game's calls into both activities, with the brush stand-in there. */
@RunWith(RobolectricTestRunner.class)
public class UnityJobsTest {
    private BrushStandIn brush;
    private RecordServer server;

    @Before
    public void forgetEarlierGames() throws Exception {
        // Static state outlives a single test, so each test starts with no SDK and no messages.
        UnityPlayer.messages.clear();
        Field sdk = MainActivity.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        // Passing null as the target sets this static field. With the SDK cleared, areaCheck
        // answers sdk_null until init runs.
        sdk.set(null, null);
        Unity3DtoAndroid.mSTBSDK = null;
    }

    @After
    public void stopStandIns() {
        if (brush != null) {
            brush.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main thread's posted work until the game has been sent this message. */
    static void awaitMessage(String message) throws InterruptedException {
        // The wait is at most 500 rounds of 10 ms. On failure, the message includes everything
        // that was sent.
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
        // init answers at once, without going through the looper.
        assertEquals("AndroidHolder.showInfo(init_success)", UnityPlayer.messages.get(0));
        activity.initAndConnect();
        awaitMessage("AndroidHolder.hideBlueToothLogo(sdk_init_success)");
        brush.awaitConnection();
        // A second initAndConnect after the brush has connected reports connect_success instead of
        // the SDK init result.
        activity.initAndConnect();
        awaitMessage("AndroidHolder.showBlueToothLogo(connect_success)");
        activity.bluetoothCheck();
        awaitMessage("AndroidHolder.showBlueToothLogo(connect_suc)");
        // The list is cleared so the next check sees only test3's message.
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
    public void areaCheckFiresOnlyWhenTheAskedRegionIsBrushed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before init there is no SDK, so the answer is sdk_null.
        activity.areaCheck(STBSDK.STB_REGION_LEFT_UPPER_OUT, 1);
        awaitMessage("AndroidHolder.showInfo(sdk_null)");
        brush = new BrushStandIn("STB-0042", 87, "V2.01", "V1.10");
        activity.init();
        activity.initAndConnect();
        awaitMessage("AndroidHolder.hideBlueToothLogo(sdk_init_success)");
        brush.awaitConnection();
        STBSDKImplTest.brushWith(brush, STBSDKImplTest.LEFT_UP_DOWN);
        activity.areaCheck(STBSDK.STB_REGION_LEFT_UPPER_OUT, 1);
        awaitMessage("AndroidHolder.fire(connect_suc)");
        awaitMessage("AndroidHolder.showInfo(DetectResult{detectResult=true, errorCode=0})");
        // With mode 0, a region on the wrong side is reported as a plain false result with code 0.
        activity.areaCheck(STBSDK.STB_REGION_RIGHT_UPPER_OUT, 0);
        awaitMessage("AndroidHolder.showInfo(DetectResult{detectResult=false, errorCode=0})");
        // With mode 1, the same mismatch is reported as error1.
        activity.areaCheck(STBSDK.STB_REGION_RIGHT_UPPER_OUT, 1);
        awaitMessage("AndroidHolder.showInfo(error1)");
        UnityPlayer.messages.clear();
        // An ID past STB_REGION_MAX is also reported as error1.
        activity.areaCheck(STBSDK.STB_REGION_MAX + 1, 1);
        awaitMessage("AndroidHolder.showInfo(error1)");
    }

    @Test
    public void unityBridgeReturnsTheDetectionsErrorCodes() throws Exception {
        brush = new BrushStandIn("STB-0042", 87, "V2.01", "V1.10");
        Robolectric.buildActivity(Unity3DtoAndroid.class).setup();
        Unity3DtoAndroid.STBInit();
        brush.awaitConnection();
        STBSDKImplTest.brushWith(brush, STBSDKImplTest.LEFT_UP_DOWN);
        assertEquals(STBSDK.STB_SUCCESS, Unity3DtoAndroid.STBRegionDetect("0"));
        assertEquals(STBSDK.STB_ERR_REGION_NOT_MATCH, Unity3DtoAndroid.STBRegionDetect("4"));
        // The call without movement rules returns STB_SUCCESS as its code even though the side
        // does not match.
        assertEquals(STBSDK.STB_SUCCESS, Unity3DtoAndroid.STBRegionDetect_qimeng("4"));
        // Region 12 lies on the left side, so the error comes from the stroke rule, since these
        // readings give an up-down stroke.
        assertEquals(STBSDK.STB_ERR_NOT_STANDARD, Unity3DtoAndroid.STBRegionDetect_advanced("12"));
        assertEquals(STBSDK.STB_SUCCESS, Unity3DtoAndroid.STBActionDetect());
        STBSDKImplTest.brushWith(brush, STBSDKImplTest.STILL);
        assertEquals(STBSDK.STB_ERR_NOT_MOVEMENT, Unity3DtoAndroid.STBActionDetect());
    }

    @Test
    public void mainActivityUploadsTheGamesRecordWithTheBrushId() throws Exception {
        server = new RecordServer(0);
        System.setProperty("stb.server", server.url());
        brush = new BrushStandIn("STB-0042", 87, "V2.01", "V1.10");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.initAndConnect();
        awaitMessage("AndroidHolder.hideBlueToothLogo(sdk_init_success)");
        brush.awaitConnection();
        activity.uploadData("player-1", "2026-12-12 07:30:00", "castle", "7", "gold", "120", "phone", "level 3");
        // Hour and duration arrive as strings but are uploaded as JSON numbers, and the brush ID
        // is the connected brush's name.
        assertEquals("{\"brushId\":\"STB-0042\",\"userId\":\"player-1\",\"dateofcreation\":\"2026-12-12 07:30:00\","
                + "\"activities\":\"castle\",\"hour\":7,\"medal\":\"gold\",\"brushduration\":120,"
                + "\"deviceType\":\"phone\",\"debugInfo\":\"level 3\"}", STBSDKImplTest.awaitRecord(server, 0));
    }

    @Test
    public void unityBridgeUploadsARecordWhoseDateDoesNotParseWithoutIt() throws Exception {
        server = new RecordServer(0);
        System.setProperty("stb.server", server.url());
        brush = new BrushStandIn("STB-0042", 87, "V2.01", "V1.10");
        Robolectric.buildActivity(Unity3DtoAndroid.class).setup();
        Unity3DtoAndroid.STBInit();
        brush.awaitConnection();
        // A date string that does not parse leaves the record without a dateofcreation field.
        Unity3DtoAndroid.uploadData("player-2", "yesterday", "castle", "8", "silver", "90", "pad", "");
        assertEquals("{\"brushId\":\"STB-0042\",\"userId\":\"player-2\",\"activities\":\"castle\",\"hour\":8,"
                + "\"medal\":\"silver\",\"brushduration\":90,\"deviceType\":\"pad\",\"debugInfo\":\"\"}",
                STBSDKImplTest.awaitRecord(server, 0));
    }

    @Test
    public void phoneWithoutBluetoothLeTellsTheGameInitFailed() throws Exception {
        // Robolectric's package manager lacks the BLE feature unless a test sets it, so init fails
        // here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.initAndConnect();
        awaitMessage("AndroidHolder.hideBlueToothLogo(sdk_init_fail)");
        assertTrue(UnityPlayer.messages.contains("AndroidHolder.showInfo(init_success)"));

        // Unity calls the bridge from its own thread, not the main one.
        Robolectric.buildActivity(Unity3DtoAndroid.class).setup();
        // STBInit runs off the main thread while this thread keeps running the main looper, so any
        // work posted there can finish.
        FutureTask<Integer> init = new FutureTask<>(Unity3DtoAndroid::STBInit);
        new Thread(init).start();
        while (!init.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(STBSDK.STB_ERR_BLE_NOT_SUPPORT, (int) init.get());
    }
}
