package com.pelrito.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrito.stb.MainActivity;
import com.pelrito.stb.Unity3DtoAndroid;
import com.pelrito.stubs.BrushStandIn;
import com.pelrito.stubs.RecordServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part: calls the plug-in's activities as the game does, with the brush
 * and record server stand-ins there. UnityPlayer prints every message the game is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** Runs what the game's call posted to the main thread, until the game has had its answer. */
    private static void answered(int messages) throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms, about five seconds. The messages list is
        // never cleared here, so each target count is cumulative: the previous count plus whatever
        // the last call sends.
        for (int i = 0; i < 500 && UnityPlayer.messages.size() < messages; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void play() throws Exception {
        RecordServer server = new RecordServer(0);
        // This has to be set before uploadData, because the SDK reads the stb.server property when
        // it posts each record.
        System.setProperty("stb.server", server.url());
        BrushStandIn brush = new BrushStandIn("STB-0042", 87, "V2.01", "V1.10");

        System.out.println("== MainActivity");
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        game.init();
        game.initAndConnect();
        // init and initAndConnect each answer with one message.
        answered(2);
        brush.awaitConnection();
        game.bluetoothCheck();
        answered(3);
        game.STBGetBrushID();
        answered(4);
        game.testUnity();
        // These are the same two readings as STBSDKImplTest.LEFT_UP_DOWN. The sleep gives the
        // notifications time to reach the SDK before areaCheck reads them.
        brush.move(new double[]{1, -9.81, 0}, new double[]{0, -9.81, 0});
        Thread.sleep(200);
        System.out.println("-- brushing the left side: left upper outside, then right upper outside");
        game.areaCheck(0, 1);
        // Region 0 lies on the left side, so a match sends two messages, fire and showInfo, which
        // takes the count from 5 to 7. Region 4 lies on the right side, so only one error message
        // follows, bringing the count to 8.
        answered(7);
        game.areaCheck(4, 1);
        answered(8);
        game.uploadData("player-1", "2026-12-12 07:30:00", "defend-castle", "7", "gold", "120", "phone", "example");
        // The upload runs in the background, so this waits up to about five seconds for the server
        // to receive the record.
        for (int i = 0; i < 500 && server.records().isEmpty(); i++) {
            Thread.sleep(10);
        }

        System.out.println("== Unity3DtoAndroid");
        Robolectric.buildActivity(Unity3DtoAndroid.class).setup();
        System.out.println("STBInit -> " + Unity3DtoAndroid.STBInit());
        // Unity3DtoAndroid has its own SDK instance, so the brush is connected again before it is
        // used.
        brush.awaitConnection();
        Unity3DtoAndroid.setUserID("player-1");
        System.out.println("STBBluetoothCheck -> " + Unity3DtoAndroid.STBBluetoothCheck());
        System.out.println("STBGetBrushID -> " + Unity3DtoAndroid.STBGetBrushID("AndroidHolder"));
        Thread.sleep(200);
        System.out.println("STBRegionDetect(0) -> " + Unity3DtoAndroid.STBRegionDetect("0"));
        System.out.println("STBRegionDetect(4) -> " + Unity3DtoAndroid.STBRegionDetect("4"));
        System.out.println("STBActionDetect -> " + Unity3DtoAndroid.STBActionDetect());
        Unity3DtoAndroid.STBClosed();
        System.out.println("after STBClosed, STBBluetoothCheck -> " + Unity3DtoAndroid.STBBluetoothCheck());
        brush.stop();
        server.stop();
    }
}
