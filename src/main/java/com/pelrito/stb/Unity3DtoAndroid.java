/*
 * Static entry points that Unity calls by name to drive the brush SDK. STBInit creates or
 * re-initialises the shared volatile mSTBSDK, and the other methods forward to it. The setter,
 * getter, detection and close methods check mSTBSDK first and fall back to a default
 * (STB_ERR_NULL_POINTER, false, an empty string or no action) when it is unset, so STBInit must
 * run before them. Detection results reach Unity only as the SDK's int error code.
 */
package com.pelrito.stb;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.pelrito.stbsdk.DetectResult;
import com.pelrito.stbsdk.STBSDK;
import com.pelrito.stbsdk.STBSDKHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.FutureTask;

/**
 * Static bridge whose methods Unity calls directly. onCreate sets mActivity, so the activity must
 * be created before any method is used.
 */
public class Unity3DtoAndroid extends com.unity3d.player.UnityPlayerNativeActivity {
	//Activity
	public static Activity mActivity = null;

	//brush SDK 宣告
	public static volatile STBSDK mSTBSDK = null;
	public static String mFacePath = null;
	public static Uri mPhotoUri = null;
	/**
	 * Holds the last STBInit result. It starts at STB_SUCCESS.
	 */
	public static int mSTBSDK_SUCCESS = STBSDK.STB_SUCCESS;
	private String userId = null;
	private Date dateofcreation = null;
	private String activities = null;
	private int hour = -1;
	private String medal = null;
	private int brushduration = -1;
	private String deviceType = null;
	private String debugInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
	}
	
	//////////////////////////////
	// Unity method
	//////////////////////////////
	
	//////////////////////////////
	// 1. Activity
	//////////////////////////////
	//開始 brush SDK
	public static int STBInit() {
		System.out.println("Init");
		// The work runs on the UI thread; this call waits for it, so it returns this call's result.
		FutureTask<Void> init = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				// An existing instance is re-initialised rather than replaced, and this includes
				// one closed by STBClosed.
				if(mSTBSDK != null) {
					System.out.println("mSTBSDK Init:" + mSTBSDK);
					mSTBSDK_SUCCESS = mSTBSDK.STBInit();
				} else {
					System.out.println("mSTBSDK Init:" + mSTBSDK);
					mSTBSDK = STBSDKHelper.newSTBSDKInstance(mActivity);
					mSTBSDK_SUCCESS = mSTBSDK.STBInit();
				}
			}
		}, null);
		// runOnUiThread runs the task at once when already on the UI thread and otherwise queues
		// it; either way, get() below waits until the task has finished.
		mActivity.runOnUiThread(init);
		try {
			// An exception thrown inside the task comes back from get() wrapped in
			// ExecutionException and is rethrown here as an unchecked exception.
			init.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.out.println("Init End" + mSTBSDK_SUCCESS);
		return mSTBSDK_SUCCESS;
	}

	//////////////////////////////
	// 1. SETTER
	//////////////////////////////
	//setUserID brush SDK
	public static void setUserID(final String _userId) {
		// Without an SDK the ID is silently dropped and is not kept for a later STBInit.
		if(mSTBSDK != null) {
			// user ID
			System.out.println("setUserID");
			mSTBSDK.setUserID(_userId);

			System.out.println("setUserID End " + _userId);
		}
	}
	/**
	 * Returns false both when the SDK reports no Bluetooth connection and when no SDK exists.
	 */
	public static boolean STBBluetoothCheck() {
		boolean _isOpenBluetooth = false;
		if(mSTBSDK != null) {
			System.out.println("BluetoothCheck");
			_isOpenBluetooth = mSTBSDK.STBBluetoothCheck();
			System.out.println("BluetoothCheck End" + _isOpenBluetooth);
		}
		return _isOpenBluetooth;
	}
	
	
	//////////////////////////////
	// 2. GETTER
	//////////////////////////////	
	//qimeng_regionDetection_device
	public static int STBRegionDetect_qimeng(String p_regionID) {
		// declare;
		int _p_regionID = 0;
		int _errorCode = STBSDK.STB_ERR_NULL_POINTER;
		DetectResult _detectResult = null;
		// checking
		if(mSTBSDK != null) {
			// STBRegionDetect_qimeng
			System.out.println("STBRegionDetect_qimeng");
			// Throws NumberFormatException on non-numeric input. A missing SDK returns
			// STB_ERR_NULL_POINTER.
			_p_regionID = Integer.parseInt(p_regionID);
			_detectResult = mSTBSDK.STBRegionDetect_qimeng(_p_regionID);
			_errorCode = _detectResult.getErrorCode();
			
			System.out.println("STBRegionDetect_qimeng End");
		}
		return _errorCode;
	}
	
	//regionDetection_device
	public static int STBRegionDetect(String p_regionID) {
		// declare;
		int _p_regionID = 0;
		int _errorCode = STBSDK.STB_ERR_NULL_POINTER;
		DetectResult _detectResult = null;
		// checking
		if(mSTBSDK != null) {
			// STBRegionDetect
			System.out.println("STBRegionDetect");
			_p_regionID = Integer.parseInt(p_regionID);
			// Unity receives only the DetectResult's error code, not whether the region was
			// detected.
			_detectResult = mSTBSDK.STBRegionDetect(_p_regionID);
			_errorCode = _detectResult.getErrorCode();
			
			System.out.println("STBRegionDetect End");
		}
		return _errorCode;
	}
	//regionDetection_device
	public static int STBRegionDetect_advanced(String p_regionID) {
		// declare;
		int _p_regionID = 0;
		int _errorCode = STBSDK.STB_ERR_NULL_POINTER;
		DetectResult _detectResult = null;
		// checking
		if(mSTBSDK != null) {
			// STBRegionDetect_advanced
			System.out.println("STBRegionDetect");
			_p_regionID = Integer.parseInt(p_regionID);
			// Same flow as STBRegionDetect but calls the SDK's advanced detection; a non-numeric
			// ID throws NumberFormatException.
			_detectResult = mSTBSDK.STBRegionDetect_advanced(_p_regionID);
			_errorCode = _detectResult.getErrorCode();
			
			System.out.println("STBRegionDetect End");
		}
		return _errorCode;
	}
	// actionDetection_device
	//STBActionDetect()
	public static int STBActionDetect() {
		// declare;
		int _errorCode = STBSDK.STB_ERR_NULL_POINTER;
		DetectResult _detectResult = null;
		// checking
		if(mSTBSDK != null) {
			System.out.println("STBActionDetect");
			// Takes no region and returns the action detection's error code.
			_detectResult = mSTBSDK.STBActionDetect();
			_errorCode = _detectResult.getErrorCode();
			System.out.println("STBActionDetect End");
		}
		return _errorCode;
	}
	//STBClosed 
	public static void STBClosed() {
		// checking
		if(mSTBSDK != null) {
			System.out.println("STBClosed");
			// mSTBSDK is not cleared here, so later calls still go to this closed instance.
			mSTBSDK.STBClose();
			System.out.println("STBClosed End");
		}
	}	
	
	//STBGetBrushID
	public static String STBGetBrushID(String gameObjectName) {
		// declare;
		String _id = "";
		// checking
		if(mSTBSDK != null) {
			System.out.println("STBGetBrushID");
			// Stays an empty string when no SDK exists.
			_id = mSTBSDK.STBGetBrushID();
			System.out.println("STBGetBrushID End:" + _id);
		}
		return _id;
	}	


	/**
	 * Converts the string arguments and uploads on the caller's thread. mSTBSDK is used without a
	 * null check, so STBInit must have created it first.
	 */
	public static void uploadData(String p_userId
								,String p_dateofcreation
								,String p_activities
								,String p_hour
								,String p_medal
								,String p_brushduration
								,String p_deviceType
								,String p_debugInfo
	) {
		Date dateofcreation = null;
		try {
			dateofcreation  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p_dateofcreation);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// hour and brush duration are parsed inside the argument list, so a non-numeric value
		// throws NumberFormatException before the upload starts.
		mSTBSDK.STBUploadBrushRecord_defendcastle(p_userId
												,dateofcreation
												,p_activities
												,Integer.parseInt(p_hour)
												,p_medal
												,Integer.parseInt(p_brushduration)
												,p_deviceType
												,p_debugInfo
		);
	}
}
