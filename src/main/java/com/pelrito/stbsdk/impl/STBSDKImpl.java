/*
 * Finds a toothbrush over Bluetooth LE, keeps its latest motion sample, and answers the game's
 * detection, record and settings calls from that sample. STBInit starts a scan, and scanCallback
 * connects to the first device whose name starts with STB. gattCallback then turns on motion
 * notifications, reads the battery level, hardware revision and firmware revision one after
 * another, and passes each notification to onSample. The sample state and the region hit counts
 * are shared between onSample and the detection methods under the object's lock, because the
 * callbacks and the game's calls may run on different threads. Uploads build a JSON record and
 * post it through a NetworkRunnable, and local records are kept in the activity's
 * SharedPreferences.
 */
package com.pelrito.stbsdk.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrito.common.CommonUtil;
import com.pelrito.common.ShakeDetection;
import com.pelrito.stbsdk.DetectResult;
import com.pelrito.stbsdk.STBSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.UUID;

/**
 * 有BLE时的实现：扫描名字以STB开头的刷头并连接，读取其电量和版本号，用其运动数据做刷牙检测。
 */
public class STBSDKImpl implements STBSDK {
    /**
     * TAG is also the name of the SharedPreferences file that holds local records, and the tests
     * search the log by this tag. Changing it therefore hides earlier records and breaks those log
     * checks.
     */
    private static final String TAG = "STBSDK";
    // 刷头的运动数据：每个通知6字节，x、y、z为小端有符号16位整数，单位0.01 m/s²
    private static final UUID MOTION_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID MOTION_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor asks the brush to start sending motion
     * notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * These characteristics are read once, after notifications are on. The battery level is read
     * as one unsigned byte and the revisions as strings.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID HW_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID FW_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    // 各区域所在的一侧，下标为区域ID
    private static final int[] REGION_SIDE = {
            CommonUtil.LEFT, CommonUtil.LEFT, CommonUtil.UP, CommonUtil.DOWN, CommonUtil.RIGHT, CommonUtil.RIGHT,
            CommonUtil.LEFT, CommonUtil.LEFT, CommonUtil.UP, CommonUtil.DOWN, CommonUtil.RIGHT, CommonUtil.RIGHT,
            CommonUtil.LEFT, CommonUtil.LEFT, CommonUtil.RIGHT, CommonUtil.RIGHT};
    /**
     * The same pattern is used for the uploaded dateofcreation field and for the start time in
     * local record lines.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * This key holds every local record line in one string, separated by newlines.
     */
    private static final String LOCAL_RECORDS = "localRecords";

    private final Activity activity;
    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    /**
     * This flag is written by the GATT callback and read by STBBluetoothCheck on the game's
     * thread.
     */
    private volatile boolean connected = false;
    /**
     * The head of this queue is the read in flight. The rest wait for its callback.
     */
    private final Deque<BluetoothGattCharacteristic> pendingReads = new ArrayDeque<>();

    /**
     * brushName is the advertised name of the brush. brushId is set only through setTbID and takes
     * precedence over brushName when set.
     */
    private String brushName;
    private String brushId;
    private String userId;
    /**
     * This stays 0 until the battery read completes.
     */
    private short voltage;
    private String hwVersion;
    private String fwVersion;

    private final ShakeDetection shakeDetection = new ShakeDetection();
    /**
     * This is null until the first notification arrives. While it is null, detections report
     * STB_ERR_BLE_NOT_EXIST.
     */
    private double[] acceleroArray;
    private int movement = CommonUtil.BRUSH_NOT_MOVING;
    private int stroke = CommonUtil.BRUSH_NOT_MOVING;
    private int side = CommonUtil.NA;

    /**
     * There is one counter for each region ID from 0 to STB_REGION_MAX. Counters grow with each
     * successful region detection and are reset by notifyGameStart.
     */
    private final int[] regionHits = new int[STB_REGION_MAX + 1];
    private Date gameStart = new Date();
    private String dataForBaoxiang;
    /**
     * This is a copy, so writes made through the array returned by STBGetAllRegionTimeSetting do
     * not reach DEFAULT_REGION_SECS.
     */
    private int[] regionSecs = DEFAULT_REGION_SECS.clone();

    public STBSDKImpl(Activity p_activity) {
        activity = p_activity;
        BluetoothManager manager = (BluetoothManager) p_activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter makes STBInit return STB_ERR_BLE_NOT_SUPPORT and makes STBBluetoothCheck
        // return false.
        adapter = manager == null ? null : manager.getAdapter();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            // The gatt == null check allows one connection at a time and ignores results that are
            // still delivered while the scan stops. After STBClose clears gatt, a new scan can
            // connect again.
            if (gatt == null && name != null && name.startsWith("STB")) {
                Log.v(TAG, "found brush " + name);
                scanner.stopScan(this);
                brushName = name;
                // With autoConnect false, this is a direct connection attempt to the brush that
                // was found.
                gatt = result.getDevice().connectGatt(activity, false, gattCallback);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt p_gatt, int status, int newState) {
            // Every state other than STATE_CONNECTED clears the flag, including a lost link.
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            Log.v(TAG, "brush connected: " + connected);
            if (connected) {
                // Discovery can only start once connected. The chain continues in
                // onServicesDiscovered.
                p_gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt p_gatt, int status) {
            BluetoothGattCharacteristic motion = p_gatt.getService(MOTION_SERVICE).getCharacteristic(MOTION_CHARACTERISTIC);
            // This only enables local delivery of notifications. The descriptor write that follows
            // is what asks the brush to send them.
            p_gatt.setCharacteristicNotification(motion, true);
            BluetoothGattDescriptor config = motion.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            p_gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt p_gatt, BluetoothGattDescriptor descriptor, int status) {
            // 通知打开后，依次读取电量、硬件版本和固件版本
            pendingReads.clear();
            // All three reads are queued before the first one starts. onCharacteristicRead starts
            // the next read only when the previous one has finished, so reads never overlap.
            pendingReads.add(p_gatt.getService(BATTERY_SERVICE).getCharacteristic(BATTERY_LEVEL));
            BluetoothGattService info = p_gatt.getService(DEVICE_INFO_SERVICE);
            pendingReads.add(info.getCharacteristic(HW_REVISION));
            pendingReads.add(info.getCharacteristic(FW_REVISION));
            p_gatt.readCharacteristic(pendingReads.peek());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt p_gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            if (BATTERY_LEVEL.equals(uuid)) {
                // A one-byte level of 87 is stored as the short 87.
                voltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).shortValue();
            } else if (HW_REVISION.equals(uuid)) {
                hwVersion = characteristic.getStringValue(0);
            } else if (FW_REVISION.equals(uuid)) {
                fwVersion = characteristic.getStringValue(0);
            }
            // Removing the finished read and peeking at the next one chains battery, then hardware
            // revision, then firmware revision. An empty queue ends the chain.
            pendingReads.remove(characteristic);
            if (!pendingReads.isEmpty()) {
                p_gatt.readCharacteristic(pendingReads.peek());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt p_gatt, BluetoothGattCharacteristic characteristic) {
            // The payload is three little-endian signed shorts in 0.01 m/s². For example, a raw y
            // of -981 becomes -9.81.
            ByteBuffer sample = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
            onSample(sample.getShort() / 100.0, sample.getShort() / 100.0, sample.getShort() / 100.0);
        }
    };

    /**
     * The method is synchronized, so detections always see x, y, z, movement, stroke and side
     * taken from the same sample. getForce is read only after the sample has been passed to
     * shakeDetection.
     */
    private synchronized void onSample(double x, double y, double z) {
        acceleroArray = new double[]{x, y, z};
        movement = shakeDetection.onSensorChanged(x, y, z);
        stroke = shakeDetection.onSensorChanged_ThreeAxisV3(x, y, z);
        double roll = Math.toDegrees(CommonUtil.roll_angle(y, z));
        side = CommonUtil.four_region(CommonUtil.posture(roll, shakeDetection.getForce()));
    }

    @Override
    public synchronized double[] getAcceleroArray() {
        // This returns the field itself. Each sample installs a new array, so an array already
        // returned is not overwritten by later samples.
        return acceleroArray;
    }

    @Override
    public int STBInit() {
        // The checks run in this order: no Bluetooth support at all, then Bluetooth turned off.
        if (adapter == null) {
            return STB_ERR_BLE_NOT_SUPPORT;
        }
        if (!adapter.isEnabled()) {
            return STB_ERR_BLE_NOT_TURNING_ON;
        }
        // The scanner is kept so that STBClose can stop this scan.
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        return STB_SUCCESS;
    }

    @Override
    public int STBReconnect() {
        // Closing first clears gatt, so scanCallback connects to the next matching advertisement.
        // connected stays false until that connection succeeds.
        STBClose();
        return STBInit();
    }

    @Override
    public boolean STBBluetoothCheck() {
        return adapter != null && adapter.isEnabled() && connected;
    }

    @Override
    public String STBGetBrushID() {
        // 未调用setTbID时，刷头ID为所连刷头广播的名字
        return brushId != null ? brushId : brushName;
    }

    @Override
    public short STBGetVoltage() {
        return voltage;
    }

    @Override
    public String STBGetHWVersion() {
        return hwVersion;
    }

    @Override
    public String STBGetFWVersion() {
        return fwVersion;
    }

    @Override
    public synchronized double STBGetForce() {
        return shakeDetection.getForce();
    }

    /**
     * 区域检测的共同部分：movementRule为false时不看刷牙动作（启蒙模式），standardRule为true时还要求标准的刷法。
     */
    private synchronized DetectResult detectRegion(int p_regionID, boolean movementRule, boolean standardRule) {
        // Checks run in order and the first failure wins. The order is: an ID outside
        // 0..STB_REGION_MAX, then no sample yet, then, when movementRule is set, speed, side and
        // stroke. For example, a brush that is not moving gives STB_ERR_NOT_MOVEMENT even when the
        // side is wrong.
        DetectResult detectResult = new DetectResult();
        int errorCode = STB_SUCCESS;
        if (p_regionID < 0 || p_regionID > STB_REGION_MAX) {
            errorCode = STB_ERR_INVALID_PARA;
        } else if (acceleroArray == null) {
            errorCode = STB_ERR_BLE_NOT_EXIST;
        } else if (movementRule) {
            errorCode = movementError();
            if (errorCode == STB_SUCCESS && side != REGION_SIDE[p_regionID]) {
                errorCode = STB_ERR_REGION_NOT_MATCH;
            }
            // 外侧和内侧面上下刷，咀嚼面左右刷
            int standardStroke = p_regionID < STB_REGION_LEFT_UPPER_CHEW ? CommonUtil.MOVEMENT_UP_DOWN : CommonUtil.MOVEMENT_LEFT_RIGHT;
            // For example, with an up-down stroke on the left side, a chewing-surface region gives
            // STB_ERR_NOT_STANDARD in advanced mode.
            if (errorCode == STB_SUCCESS && standardRule && stroke != standardStroke) {
                errorCode = STB_ERR_NOT_STANDARD;
            }
        }
        detectResult.setErrorCode(errorCode);
        // The && order keeps an invalid ID or a missing sample from indexing REGION_SIDE. In the
        // mode without movement rules, the error code stays STB_SUCCESS and the result is only
        // whether the side matches, so a left-side brush asked about region 4 gets false with code
        // 0.
        detectResult.setDetectResult(errorCode == STB_SUCCESS && side == REGION_SIDE[p_regionID]);
        if (detectResult.isDetectResult()) {
            // Every successful call counts, so two detections of the same region while brushing
            // there add 2.
            regionHits[p_regionID]++;
        }
        return detectResult;
    }

    /**
     * The method maps the three movement states: too fast, normal movement as STB_SUCCESS, and
     * anything else as STB_ERR_NOT_MOVEMENT.
     */
    private int movementError() {
        if (movement == CommonUtil.BRUSH_MOVING_TOO_FAST) {
            return STB_ERR_MOVE_TOO_FAST;
        }
        return movement == CommonUtil.BRUSH_IS_MOVING ? STB_SUCCESS : STB_ERR_NOT_MOVEMENT;
    }

    @Override
    public DetectResult STBRegionDetect_qimeng(int p_regionID) {
        return detectRegion(p_regionID, false, false);
    }

    @Override
    public DetectResult STBRegionDetect(int p_regionID) {
        return detectRegion(p_regionID, true, false);
    }

    @Override
    public DetectResult STBRegionDetect_advanced(int p_regionID) {
        return detectRegion(p_regionID, true, true);
    }

    @Override
    public synchronized void notifyGameStart() {
        // This resets the counts used by STBProcessDataForBaoxiang and processDataForLocalRecord,
        // and sets the start time stamped on local records.
        Arrays.fill(regionHits, 0);
        gameStart = new Date();
    }

    @Override
    public synchronized boolean STBFrontTeethDetect() {
        return acceleroArray != null && movementError() == STB_SUCCESS
                && (side == CommonUtil.UP || side == CommonUtil.DOWN);
    }

    @Override
    public synchronized DetectResult STBActionDetect() {
        DetectResult detectResult = new DetectResult();
        // The result is true only for normal-speed movement. The side is ignored.
        detectResult.setErrorCode(acceleroArray == null ? STB_ERR_BLE_NOT_EXIST : movementError());
        detectResult.setDetectResult(detectResult.getErrorCode() == STB_SUCCESS);
        return detectResult;
    }

    @Override
    public void STBUploadBrushRecord(String p_brushId, String p_userId, Date p_dateofcreation, String p_activities, int p_gameType) {
        upload(record(p_brushId, p_userId, p_dateofcreation, p_activities, "gameType", p_gameType));
    }

    @Override
    public void STBUploadBrushRecordWithMoreInfo(String p_brushId, String p_userId, Date p_dateofcreation, String p_activities, int p_gameType, int p_hour, int p_starCount, String p_jiangzhang, String p_baoxiangjilu, int p_gameLevel, int p_brushduration, int p_uploadMode, String p_deviceType, String p_debugInfo) {
        upload(record(p_brushId, p_userId, p_dateofcreation, p_activities, "gameType", p_gameType,
                "hour", p_hour, "starCount", p_starCount, "jiangzhang", p_jiangzhang,
                "baoxiangjilu", p_baoxiangjilu, "gameLevel", p_gameLevel, "brushduration", p_brushduration,
                "uploadMode", p_uploadMode, "deviceType", p_deviceType, "debugInfo", p_debugInfo));
    }

    @Override
    public String testUnity() {
        return "testUnity valid";
    }

    @Override
    public void STBUploadBrushRecord_defendcastle(String p_userId, Date p_dateofcreation, String p_activities, int p_hour, String p_medal, int p_brushduration, String p_deviceType, String p_debugInfo) {
        // The brush ID comes from STBGetBrushID, not from a parameter, so it is the setTbID value
        // or the connected brush's name.
        upload(record(STBGetBrushID(), p_userId, p_dateofcreation, p_activities, "hour", p_hour,
                "medal", p_medal, "brushduration", p_brushduration, "deviceType", p_deviceType,
                "debugInfo", p_debugInfo));
    }

    /**
     * 一条刷牙记录：共同的字段，再加上成对给出的其它字段名和值；没有日期时不带日期。
     */
    private JSONObject record(String p_brushId, String p_userId, Date p_dateofcreation, String p_activities, Object... namesAndValues) {
        JSONObject record = new JSONObject();
        try {
            record.put("brushId", p_brushId);
            record.put("userId", p_userId);
            // A null value makes JSONObject.put remove the key, so a record without a date has no
            // dateofcreation field.
            record.put("dateofcreation", p_dateofcreation == null ? null : new SimpleDateFormat(DATE_FORMAT).format(p_dateofcreation));
            record.put("activities", p_activities);
            // namesAndValues must hold name-value pairs, with a String name at each even index.
            // Integer values stay JSON numbers, for example "hour":7.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                record.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // If building fails, the record built so far is still uploaded.
            Log.e(TAG, "record not built", e);
        }
        return record;
    }

    private void upload(final JSONObject record) {
        // The upload returns before the POST is made, and the record is captured for run().
        NetworkRunnable uploader = new NetworkRunnable() {
            @Override
            public void run() {
                stbsdk.post(record);
            }
        };
        // This must happen before start(), because run() reads stbsdk.
        uploader.setStbsdk(this);
        uploader.start();
    }

    /**
     * 把一条记录以JSON POST到系统属性stb.server给出的地址；失败只记日志。
     */
    void post(JSONObject record) {
        // The property is read on each post, so the address can change between records. Without
        // it, a local default is used.
        String server = System.getProperty("stb.server", "http://127.0.0.1:8765/records");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(record.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the reply. The code itself is
            // ignored.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            // The message always contains "failed", which is the word the tests look for.
            Log.e(TAG, "upload to " + server + " failed: " + e);
        }
    }

    @Override
    public synchronized void STBProcessDataForBaoxiang() {
        // The counts are joined in region order without a leading comma. For example, two hits in
        // region 0 and one in region 15 give "2,0,…,0,1" with 16 values.
        StringBuilder data = new StringBuilder();
        for (int hits : regionHits) {
            data.append(data.length() == 0 ? "" : ",").append(hits);
        }
        dataForBaoxiang = data.toString();
    }

    @Override
    public String STBGetDataForBaoxiang() {
        return dataForBaoxiang;
    }

    @Override
    public int STBGetRegionTimeSetting(int p_regionId, String p_brushId, String p_userId) {
        // p_regionId must be a valid index into regionSecs. The brush and user IDs are not used
        // here.
        return regionSecs[p_regionId];
    }

    @Override
    public int[] STBGetAllRegionTimeSetting(String p_brushId, String p_userId) {
        return STBGetAllRegionTimeSetting();
    }

    @Override
    public void STBClose() {
        // scanner and gatt are null if STBInit never got that far.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        if (gatt != null) {
            gatt.close();
            // close() ends the callbacks, so connected is cleared here rather than in
            // onConnectionStateChange. Clearing gatt lets a later scan connect again.
            gatt = null;
        }
        connected = false;
    }

    @Override
    public void setTbID(String p_brushId) {
        brushId = p_brushId;
    }

    @Override
    public void setUserID(String p_userId) {
        userId = p_userId;
    }

    @Override
    public int[] STBGetAllRegionTimeSetting() {
        // This returns the live array, so a caller's writes show up in later calls until
        // setRecommendedRegionTime installs a fresh copy.
        return regionSecs;
    }

    @Override
    public void STBPrintQRCode(String p_brushId) {
        try {
            // A size of 0 by 0 lets the matrix take the code's own size. Each module prints two
            // characters wide, so the code looks roughly square in text.
            System.out.println(new QRCodeWriter().encode(p_brushId, BarcodeFormat.QR_CODE, 0, 0).toString("██", "  "));
        } catch (WriterException e) {
            Log.e(TAG, "QR code not made", e);
        }
    }

    @Override
    public synchronized void processDataForLocalRecord() {
        // The line reads start time, brush ID, user ID and total hits, for example
        // "…,STB-0042,player-1,1". If setUserID was never called, the user field reads "null".
        String line = new SimpleDateFormat(DATE_FORMAT).format(gameStart) + "," + STBGetBrushID() + "," + userId + ","
                + Arrays.stream(regionHits).sum();
        SharedPreferences preferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String saved = preferences.getString(LOCAL_RECORDS, null);
        // The new line is appended to the saved lines with a newline. apply() updates the
        // in-memory preferences at once, so a following read sees the line.
        preferences.edit().putString(LOCAL_RECORDS, saved == null ? line : saved + "\n" + line).apply();
    }

    @Override
    public String[] getDataForLocalRecord() {
        String saved = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(LOCAL_RECORDS, null);
        // With nothing saved, the result is an empty array.
        return saved == null ? new String[0] : saved.split("\n");
    }

    @Override
    public void setRecommendedRegionTime() {
        // A fresh copy is installed, so any array handed out earlier keeps its edited values.
        regionSecs = DEFAULT_REGION_SECS.clone();
    }
}
