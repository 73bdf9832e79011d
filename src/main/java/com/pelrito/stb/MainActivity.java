/*
 * Unity-facing activity whose public methods the game calls to create the brush SDK, check or
 * start Bluetooth, run region detection, read the brush ID and upload a brushing record. Results
 * go back to the AndroidHolder object through UnitySendMessage, naming a Unity method and passing
 * a short status string. The static sdk is shared by all methods and is created by whichever
 * method runs first while it is unset. bluetoothCheck, areaCheck and STBGetBrushID run on new
 * background threads, initAndConnect hands its work to the UI thread, and the others run on the
 * caller's thread.
 */
package com.pelrito.stb;

import android.content.Context;
import android.os.Bundle;

import com.pelrito.stbsdk.DetectResult;
import com.pelrito.stbsdk.STBSDK;
import com.pelrito.stbsdk.STBSDKHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity  extends UnityPlayerActivity {

    Context mContext = null;
    /**
     * Assigned at the start of most methods so that inner classes and SDK creation can reach the
     * activity.
     */
    private MainActivity ma;

    /**
     * These hold the last uploadData arguments after conversion; -1 marks hour and brushduration
     * as not yet set.
     */
    private String userId   = null;
    private Date dateofcreation = null;
    private String activities  = null;
    private int hour        = -1;
    private String medal    = null;
    private int brushduration   = -1;
    private String deviceType   = null;
    private String debugInfo    = null;

    /**
     * Static, so it is shared across calls and across activity instances; test3 resets it to null
     * when STBInit fails.
     */
    private static STBSDK sdk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    /**
     * Runs on the caller's thread. When sdk already exists, it still reports init_success without
     * creating another instance.
     */
    public void init() {
        // Creates the shared SDK; init_exception tells the game that creating it threw.
        try {
            if (sdk == null) {
                sdk = STBSDKHelper.newSTBSDKInstance(this);
            }
            UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","init_success");
        } catch (Exception e) {
            UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","init_exception");
        }
        return;
    }

    /**
     * The new thread only posts a Runnable, so SDK creation, the Bluetooth check and STBInit all
     * run on the UI thread, and the calling thread returns at once.
     */
    public void initAndConnect() {
        ma = this;

        Thread th = new Thread() {
            @Override
            public void run() {
                ma.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        //sdk初始化
                        try {
                            if (sdk == null) {
                                try {
                                    // If creation throws, sdk stays null: the game is told
                                    // init_exception and nothing more is done.
                                    sdk = STBSDKHelper.newSTBSDKInstance(ma);
                                } catch (Exception e) {
                                    UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","init_exception");
                                    return;
                                }
                                // Sent only when this call created the SDK; an existing instance
                                // goes straight to the check.
                                UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","init_success");
                            }

                            // A false check leads to STBInit, and either outcome hides the Bluetooth
                            // logo.
                            if (!sdk.STBBluetoothCheck()) {
                                if (sdk.STBInit() == STBSDK.STB_SUCCESS) {
                                    UnityPlayer.UnitySendMessage("AndroidHolder","hideBlueToothLogo","sdk_init_success");
                                }
                                else {
                                    UnityPlayer.UnitySendMessage("AndroidHolder","hideBlueToothLogo","sdk_init_fail");
                                }

                            }
                            else {
                                UnityPlayer.UnitySendMessage("AndroidHolder","showBlueToothLogo","connect_success");
                            }
                        }
                        catch (Exception e) {
                            // Any other exception, for example from STBBluetoothCheck or STBInit,
                            // reaches the game as runnable_error> followed by the exception's
                            // text.
                            UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","runnable_error>" + e);
                        }
                    }
                });
            }
        };
        th.start();
    }

    /**
     * Same steps as initAndConnect, but run on the background thread itself and with different
     * status strings. An exception while creating the SDK lands in the catch and is reported as
     * runnable_error, not init_exception.
     */
    public void bluetoothCheck() {
        ma = this;

        Thread th = new Thread() {
            @Override
            public void run() {
                //sdk初始化
                try {

                    if (sdk == null) {
                        sdk = STBSDKHelper.newSTBSDKInstance(ma);
                        UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","init_suc");
                    }

                    if (!sdk.STBBluetoothCheck()) {

                        if (sdk.STBInit() == STBSDK.STB_SUCCESS) {
                            UnityPlayer.UnitySendMessage("AndroidHolder","hideBlueToothLogo","check_fail_init_suc");
                        }
                        else {
                            UnityPlayer.UnitySendMessage("AndroidHolder","hideBlueToothLogo","both_fail");
                        }

                    }
                    else {
                        UnityPlayer.UnitySendMessage("AndroidHolder","showBlueToothLogo","connect_suc");
                    }

                }
                catch (Exception e) {
                    UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","runnable_error>" + e);
                }
            }
        };
        th.start();
    }


    /**
     * mode 0 selects the qimeng detection and any other value selects the plain one; area is
     * passed to the SDK unchanged.
     */
    public void areaCheck(final int area, final int mode) {


        ma = this;

        Thread th = new Thread() {
            @Override
            public void run() {
                try {

                    // This method never creates the SDK; it only reports that it is missing.
                    if (sdk == null) {
                        UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","sdk_null");
                    }
                    else {
                        DetectResult res;
                        if (mode == 0) {
                            res = sdk.STBRegionDetect_qimeng(area);
                        }
                        else {
                            res = sdk.STBRegionDetect(area);
                        }

                        // Only STB_SUCCESS with a positive result fires; a positive result also
                        // echoes res.
                        if (res.getErrorCode() == STBSDK.STB_SUCCESS) {
                            if (res.isDetectResult() == true) {
                                UnityPlayer.UnitySendMessage("AndroidHolder","fire","connect_suc");
                                UnityPlayer.UnitySendMessage("AndroidHolder","showInfo",res.toString());
                            }
                            else {
                                UnityPlayer.UnitySendMessage("AndroidHolder","showInfo",res.toString());
                            }
                        }
                        else {
                            // Every non-success error code becomes error1, and the code itself is
                            // not sent.
                            UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","error1");
                        }

                    }
                }
                catch (Exception e) {
                    UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","runnable_error>" + e);
                }
            }
        };
        th.start();
    }

    /**
     * Creates the SDK on the background thread if needed, then hands the brush ID to the game's
     * setBrushId.
     */
    public void STBGetBrushID() {
        ma = this;

        Thread th = new Thread() {
            @Override
            public void run() {
                //sdk初始化
                try {

                    if (sdk == null) {
                        sdk = STBSDKHelper.newSTBSDKInstance(ma);
                        UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","init_suc");
                    }

                    String _id = sdk.STBGetBrushID();
                    UnityPlayer.UnitySendMessage("AndroidHolder","setBrushId",_id);

                }
                catch (Exception e) {
                    UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","runnable_error>" + e);
                }
            }
        };
        th.start();
    }

    /**
     * Runs on the caller's thread with no catch, so an exception from creating the SDK or from
     * testUnity propagates to the caller.
     */
    public void testUnity() {
        ma = this;

        if (sdk == null) {
            sdk = STBSDKHelper.newSTBSDKInstance(ma);
            UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","init_suc");
        }

        String res = sdk.testUnity();
        UnityPlayer.UnitySendMessage("AndroidHolder","showInfo",res);

    }

    /**
     * All arguments arrive from Unity as strings and are converted here. The date must match
     * yyyy-MM-dd HH:mm:ss, and hour and brush duration must be decimal integers.
     */
    public void uploadData(
            String p_userId
            ,String p_dateofcreation
            ,String p_activities
            ,String p_hour
            ,String p_medal
            ,String p_brushduration
            ,String p_deviceType
            ,String p_debugInfo
    ) {

        ma = this;

        userId = p_userId;
        //dateofcreation
        try {
            dateofcreation  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p_dateofcreation);
        } catch (ParseException e) {
            e.printStackTrace();
            // Like the bridge's upload, the record goes without a date, not an earlier call's.
            dateofcreation = null;
        }
        activities = p_activities;
        // Integer.parseInt throws NumberFormatException on non-numeric input, which ends the call
        // before the upload; fields assigned before that point keep their new values.
        hour = Integer.parseInt(p_hour);
        medal = p_medal;
        brushduration = Integer.parseInt(p_brushduration);
        deviceType = p_deviceType;
        debugInfo  = p_debugInfo;

        //sdk初始化
        if (sdk == null) {
            sdk = STBSDKHelper.newSTBSDKInstance(ma);
            UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","init_suc");
        }


        // Runs synchronously on the caller's thread, and the SDK's response is neither returned
        // nor reported to the game.
        sdk.STBUploadBrushRecord_defendcastle(
                userId
                ,dateofcreation
                ,activities
                ,hour
                ,medal
                ,brushduration
                ,deviceType
                ,debugInfo
        );
    }

    /**
     * Synchronous version of the connect flow that also shows the SDK's toString before and after
     * the check.
     */
    public void test3() {
        if (sdk == null) {
            sdk = STBSDKHelper.newSTBSDKInstance(this);
        }

        UnityPlayer.UnitySendMessage("AndroidHolder","showInfo","" + sdk);

        // Detect whether bluetooth is connected or not.
        if (!sdk.STBBluetoothCheck()) {
            if (sdk.STBInit() == STBSDK.STB_SUCCESS) {
                UnityPlayer.UnitySendMessage("AndroidHolder","hideBlueToothLogo","init_suc");
            }
            else {
                UnityPlayer.UnitySendMessage("AndroidHolder","hideBlueToothLogo","connect_fail");
                // Cleared so that the next call creates a fresh instance. The message below then
                // reads null2, because string concatenation turns a null reference into the text
                // null.
                sdk = null;
            }
        }
        else {
            UnityPlayer.UnitySendMessage("AndroidHolder","showBlueToothLogo","connect_suc");
        }

        UnityPlayer.UnitySendMessage("AndroidHolder","showInfo",sdk + "2");
        return;
    }

}
