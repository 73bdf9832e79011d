package com.pelrito.stbsdk;

import static com.pelrito.stbsdk.STBSDK.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrito.stbsdk.impl.STBSDKInvalidImpl;
import com.pelrito.stubs.BrushStandIn;
import com.pelrito.stubs.RecordServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.Map;

/** The SDK as STBSDKHelper gives it, with the brush stand-in sending samples. */
@RunWith(RobolectricTestRunner.class)
public class STBSDKImplTest {
    // Readings in m/s²: gravity on y or z sets the side, the first axis that changes sets the stroke.
    public static final double[][] LEFT_UP_DOWN = {{1, -9.81, 0}, {0, -9.81, 0}};
    /**
     * Here y changes first, so the stroke is left-right, while gravity on y still puts the brush
     * on the left side.
     */
    public static final double[][] LEFT_LEFT_RIGHT = {{0, -9.81, 0}, {0, -8.81, 0}};
    /**
     * Gravity on positive y gives the right side.
     */
    public static final double[][] RIGHT_UP_DOWN = {{1, 9.81, 0}, {0, 9.81, 0}};
    /**
     * Gravity on positive z gives the up side.
     */
    public static final double[][] UP_UP_DOWN = {{1, 0, 9.81}, {0, 0, 9.81}};
    /**
     * Gravity on negative z gives the down side.
     */
    public static final double[][] DOWN_UP_DOWN = {{1, 0, -9.81}, {0, 0, -9.81}};
    /**
     * A single reading never changes, so the brush counts as not moving.
     */
    public static final double[][] STILL = {{0, 0, 9.81}};
    /**
     * The jump of 8 on x is what ShakeDetection reports as too fast.
     */
    static final double[][] TOO_FAST = {{8, 0, 9.81}, {0, 0, 9.81}};

    /**
     * Each test gets a fresh activity, and the activity's SharedPreferences hold the local
     * records.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private BrushStandIn brush;

    @After
    public void stopBrush() {
        if (brush != null) {
            brush.stop();
        }
    }

    /** Waits up to five seconds for the server's record number index. */
    public static String awaitRecord(RecordServer server, int index) throws InterruptedException {
        // If the record never arrives, get throws and the test fails.
        for (int i = 0; i < 500 && server.records().size() <= index; i++) {
            Thread.sleep(10);
        }
        return server.records().get(index);
    }

    /** The brush sends these readings until the SDK has seen them for a while. */
    public static void brushWith(BrushStandIn brush, double[][] readings) throws InterruptedException {
        brush.move(readings);
        // The 200 ms wait gives the notifications time to reach onSample before the test reads the
        // detections.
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
        // setTbID takes precedence over the advertised name.
        assertEquals("bathroom-brush", sdk.STBGetBrushID());
        assertEquals(STB_SUCCESS, sdk.STBReconnect());
        // After a reconnect the old GATT connection has been closed, so the test waits for a new
        // one.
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
        // With the feature present but the adapter off, the real implementation answers
        // STB_ERR_BLE_NOT_TURNING_ON.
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

    @Test
    public void detectionErrorsComeInTheirOrder() throws Exception {
        STBSDK sdk = connectedSdk();
        // This second instance is never initialised, so it has no samples and reports
        // STB_ERR_BLE_NOT_EXIST.
        STBSDK unconnected = STBSDKHelper.newSTBSDKInstance(activity);
        assertEquals(STB_ERR_BLE_NOT_EXIST, unconnected.STBRegionDetect(STB_REGION_LEFT_UPPER_OUT).getErrorCode());
        assertEquals(STB_ERR_BLE_NOT_EXIST, unconnected.STBActionDetect().getErrorCode());
        // An invalid ID fails first, even on a connected SDK and in the mode without movement
        // rules.
        assertEquals(STB_ERR_INVALID_PARA, sdk.STBRegionDetect_qimeng(STB_REGION_MAX + 1).getErrorCode());
        assertEquals(STB_ERR_INVALID_PARA, sdk.STBRegionDetect(-1).getErrorCode());
        brushWith(brush, STILL);
        assertEquals(STB_ERR_NOT_MOVEMENT, sdk.STBActionDetect().getErrorCode());
        assertEquals(STB_ERR_NOT_MOVEMENT, sdk.STBRegionDetect(STB_REGION_FRONT_UPPER_OUT).getErrorCode());
        assertFalse(sdk.STBFrontTeethDetect());
        brushWith(brush, TOO_FAST);
        assertEquals(STB_ERR_MOVE_TOO_FAST, sdk.STBActionDetect().getErrorCode());
        assertEquals(STB_ERR_MOVE_TOO_FAST, sdk.STBRegionDetect_advanced(STB_REGION_FRONT_UPPER_OUT).getErrorCode());
        brushWith(brush, LEFT_UP_DOWN);
        assertTrue(sdk.STBActionDetect().isDetectResult());
        // The movement is fine here, so the side mismatch is what gets reported.
        assertEquals(STB_ERR_REGION_NOT_MATCH, sdk.STBRegionDetect(STB_REGION_RIGHT_UPPER_OUT).getErrorCode());
        assertFalse(sdk.STBRegionDetect(STB_REGION_RIGHT_UPPER_OUT).isDetectResult());
        assertFalse(sdk.STBFrontTeethDetect());
        brushWith(brush, DOWN_UP_DOWN);
        assertTrue(sdk.STBFrontTeethDetect());
    }

    @Test
    public void eachRegionLiesOnItsSide() throws Exception {
        STBSDK sdk = connectedSdk();
        // The groups follow the order of sides: left, up, right, down.
        int[][] regionsBySide = {{0, 1, 6, 7, 12, 13}, {2, 8}, {4, 5, 10, 11, 14, 15}, {3, 9}};
        double[][][] sides = {LEFT_UP_DOWN, UP_UP_DOWN, RIGHT_UP_DOWN, DOWN_UP_DOWN};
        for (int side = 0; side < sides.length; side++) {
            brushWith(brush, sides[side]);
            for (int[] regions : regionsBySide) {
                for (int region : regions) {
                    DetectResult result = sdk.STBRegionDetect_qimeng(region);
                    // The detection is true exactly for the regions in the side being brushed. The
                    // code is STB_SUCCESS either way, and STBRegionDetect agrees because these
                    // readings are normal up-down strokes.
                    assertEquals("region " + region, regions == regionsBySide[side], result.isDetectResult());
                    assertEquals(STB_SUCCESS, result.getErrorCode());
                    assertEquals(result.isDetectResult(), sdk.STBRegionDetect(region).isDetectResult());
                }
            }
        }
    }

    @Test
    public void advancedDetectionWantsTheStandardStroke() throws Exception {
        STBSDK sdk = connectedSdk();
        brushWith(brush, LEFT_UP_DOWN);
        // Outer and inner regions expect up-down strokes, and chewing surfaces expect left-right,
        // so each reading set passes one region and fails the other.
        assertTrue(sdk.STBRegionDetect_advanced(STB_REGION_LEFT_DOWN_IN).isDetectResult());
        assertEquals(STB_ERR_NOT_STANDARD, sdk.STBRegionDetect_advanced(STB_REGION_LEFT_UPPER_CHEW).getErrorCode());
        brushWith(brush, LEFT_LEFT_RIGHT);
        assertTrue(sdk.STBRegionDetect_advanced(STB_REGION_LEFT_UPPER_CHEW).isDetectResult());
        assertEquals(STB_ERR_NOT_STANDARD, sdk.STBRegionDetect_advanced(STB_REGION_LEFT_DOWN_IN).getErrorCode());
    }

    @Test
    public void uploadsSendOneJsonRecordEach() throws Exception {
        RecordServer server = new RecordServer(0);
        System.setProperty("stb.server", server.url());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        STBSDK sdk = STBSDKHelper.newSTBSDKInstance(activity);
        // GregorianCalendar months count from zero.
        sdk.STBUploadBrushRecord("STB-7", "player-1", new GregorianCalendar(2026, 11, 12, 7, 30).getTime(), "morning", 2);
        assertEquals("{\"brushId\":\"STB-7\",\"userId\":\"player-1\",\"dateofcreation\":\"2026-12-12 07:30:00\","
                + "\"activities\":\"morning\",\"gameType\":2}", awaitRecord(server, 0));
        // A null date leaves out the dateofcreation key, and the fields appear in the order they
        // were put.
        sdk.STBUploadBrushRecordWithMoreInfo("STB-7", "player-1", null, "evening", 3, 19, 4, "silver", "2,1,0", 5, 120, 1, "phone", "ok");
        assertEquals("{\"brushId\":\"STB-7\",\"userId\":\"player-1\",\"activities\":\"evening\",\"gameType\":3,"
                + "\"hour\":19,\"starCount\":4,\"jiangzhang\":\"silver\",\"baoxiangjilu\":\"2,1,0\",\"gameLevel\":5,"
                + "\"brushduration\":120,\"uploadMode\":1,\"deviceType\":\"phone\",\"debugInfo\":\"ok\"}", awaitRecord(server, 1));
        server.stop();
    }

    @Test
    public void failedUploadIsLogged() throws Exception {
        RecordServer stopped = new RecordServer(0);
        // The server is stopped before use, so nothing is listening and the post fails and is
        // logged.
        stopped.stop();
        System.setProperty("stb.server", stopped.url());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        STBSDKHelper.newSTBSDKInstance(activity).STBUploadBrushRecord("STB-7", "player-1", null, "morning", 2);
        // The upload is asynchronous, so the test polls the log for up to about five seconds.
        for (int i = 0; i < 500 && !uploadFailureLogged(); i++) {
            Thread.sleep(10);
        }
        assertTrue(uploadFailureLogged());
    }

    private static boolean uploadFailureLogged() {
        return ShadowLog.getLogsForTag("STBSDK").stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("failed"));
    }

    @Test
    public void chestDataCountsEachRegionsHitsInTheGame() throws Exception {
        STBSDK sdk = connectedSdk();
        sdk.notifyGameStart();
        brushWith(brush, LEFT_UP_DOWN);
        // Both calls match region 0 on the left side, giving 2 hits. The right-side call that
        // follows adds nothing.
        sdk.STBRegionDetect(STB_REGION_LEFT_UPPER_OUT);
        sdk.STBRegionDetect_advanced(STB_REGION_LEFT_UPPER_OUT);
        sdk.STBRegionDetect(STB_REGION_RIGHT_UPPER_OUT);
        brushWith(brush, RIGHT_UP_DOWN);
        // With the right side and no movement rules, this adds 1 in the last place of the string.
        sdk.STBRegionDetect_qimeng(STB_REGION_RIGHT_DOWN_CHEW);
        sdk.STBProcessDataForBaoxiang();
        assertEquals("2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1", sdk.STBGetDataForBaoxiang());
        // notifyGameStart zeroes every count.
        sdk.notifyGameStart();
        sdk.STBProcessDataForBaoxiang();
        assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", sdk.STBGetDataForBaoxiang());
    }

    @Test
    public void localRecordsStayWithTheActivity() throws Exception {
        STBSDK sdk = connectedSdk();
        sdk.setUserID("player-1");
        sdk.notifyGameStart();
        brushWith(brush, LEFT_UP_DOWN);
        sdk.STBRegionDetect(STB_REGION_LEFT_UPPER_OUT);
        sdk.processDataForLocalRecord();
        sdk.notifyGameStart();
        sdk.processDataForLocalRecord();
        // A new instance for the same activity reads the same saved lines.
        String[] records = STBSDKHelper.newSTBSDKInstance(activity).getDataForLocalRecord();
        assertEquals(2, records.length);
        // The first game had one hit, and the second started after notifyGameStart reset the count
        // to 0.
        assertTrue(records[0], records[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,STB-0042,player-1,1"));
        assertTrue(records[1], records[1].endsWith(",STB-0042,player-1,0"));
    }

    @Test
    public void regionTimesAreTheRecommendedOnes() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        STBSDK sdk = STBSDKHelper.newSTBSDKInstance(activity);
        // The expected values are taken from DEFAULT_REGION_SECS.
        assertEquals(12, sdk.STBGetRegionTimeSetting(STB_REGION_FRONT_UPPER_OUT, "STB-0042", "player-1"));
        assertEquals(10, sdk.STBGetRegionTimeSetting(STB_REGION_FRONT_DOWN_OUT, "STB-0042", "player-1"));
        assertArrayEquals(DEFAULT_REGION_SECS, sdk.STBGetAllRegionTimeSetting("STB-0042", "player-1"));
        // The returned array is live, so this write changes the SDK's setting until
        // setRecommendedRegionTime restores it.
        sdk.STBGetAllRegionTimeSetting()[0] = 30;
        sdk.setRecommendedRegionTime();
        assertArrayEquals(DEFAULT_REGION_SECS, sdk.STBGetAllRegionTimeSetting());
    }

    @Test
    public void qrCodeOfTheBrushIdIsPrintedAsText() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The printed code is captured so it can be decoded below.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            STBSDKHelper.newSTBSDKInstance(activity).STBPrintQRCode("STB-0042");
        } finally {
            System.setOut(out);
        }
        // The code is parsed with the same set and unset strings that STBPrintQRCode prints.
        BitMatrix code = BitMatrix.parse(printed.toString(StandardCharsets.UTF_8), "\u2588\u2588", "  ");
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // Set modules become black pixels and unset modules become white.
            pixels[i] = code.get(i % code.getWidth(), i / code.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        // PURE_BARCODE fits here because the image is exactly the code with its quiet zone and
        // nothing else.
        assertEquals("STB-0042", new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
    }
}
