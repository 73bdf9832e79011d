/*
 * Chooses the STBSDK implementation from the Activity's Bluetooth LE feature flag: STBSDKImpl when
 * present, otherwise STBSDKInvalidImpl after a short toast.
 */
package com.pelrito.stbsdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.pelrito.stbsdk.impl.STBSDKImpl;
import com.pelrito.stbsdk.impl.STBSDKInvalidImpl;

public class STBSDKHelper
{
	public static STBSDK newSTBSDKInstance(Activity p_stbsdkcontext)
	{
		boolean isOK = p_stbsdkcontext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if (isOK) {
			return new STBSDKImpl(p_stbsdkcontext);
		} else {
			// The toast tells the user the device lacks Bluetooth 4.0 support.
			Toast.makeText(p_stbsdkcontext, "您的设备不支持蓝牙4.0。", Toast.LENGTH_SHORT).show();

			// 设备不支持 BLE 时返回无效实现
			return new STBSDKInvalidImpl();
		}
	}
}
