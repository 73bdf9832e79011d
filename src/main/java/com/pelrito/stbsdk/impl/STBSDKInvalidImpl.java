/*
 * Stands in for the device-backed SDK: connection calls return STB_ERR_BLE_NOT_SUPPORT, detect
 * calls return a failed DetectResult, setters, uploads and processing calls do nothing (the castle
 * upload only logs), and getters return null, 0 or false, with testUnity the exception. No fields
 * are kept, so call order never matters and no call affects another.
 */
package com.pelrito.stbsdk.impl;

import android.util.Log;

import com.pelrito.stbsdk.DetectResult;
import com.pelrito.stbsdk.STBSDK;

import java.util.Date;

/**
 * Fallback used when BLE is absent. Every query returns null, 0, false or STB_ERR_BLE_NOT_SUPPORT,
 * so callers must handle null arrays and strings.
 */
public class STBSDKInvalidImpl implements STBSDK {
    @Override
    public double[] getAcceleroArray() {
        return null;
    }

    @Override
    public int STBInit() {
        // Never STB_SUCCESS (0), so a caller checking for 0 sees initialization fail on every
        // attempt.
        return STB_ERR_BLE_NOT_SUPPORT;
    }

    @Override
    public int STBReconnect() {
        return STB_ERR_BLE_NOT_SUPPORT;
    }

    @Override
    public boolean STBBluetoothCheck() {
        // Constant false: opening the system Bluetooth settings, as the interface suggests, will
        // not change this result.
        return false;
    }

    @Override
    public String STBGetBrushID() {
        return null;
    }

    @Override
    public short STBGetVoltage() {
        return 0;
    }

    @Override
    public String STBGetHWVersion() {
        return null;
    }

    @Override
    public String STBGetFWVersion() {
        return null;
    }

    @Override
    public double STBGetForce() {
        return 0;
    }

    @Override
    public DetectResult STBRegionDetect_qimeng(int p_regionID) {
        // A new DetectResult is built per call, so a caller may keep or alter one without
        // affecting later results.
        DetectResult detectResult = new DetectResult();
        detectResult.setDetectResult(false);
        // Every detect method in this class reports STB_ERR_BLE_NOT_SUPPORT.
        detectResult.setErrorCode(STB_ERR_BLE_NOT_SUPPORT);
        return detectResult;
    }

    @Override
    public DetectResult STBRegionDetect(int p_regionID) {
        DetectResult detectResult = new DetectResult();
        detectResult.setDetectResult(false);
        detectResult.setErrorCode(STB_ERR_BLE_NOT_SUPPORT);
        return detectResult;
    }

    @Override
    public DetectResult STBRegionDetect_advanced(int p_regionID) {
        DetectResult detectResult = new DetectResult();
        detectResult.setDetectResult(false);
        detectResult.setErrorCode(STB_ERR_BLE_NOT_SUPPORT);
        return detectResult;
    }

    @Override
    public void notifyGameStart() {

    }

    @Override
    public boolean STBFrontTeethDetect() {
        return false;
    }

    @Override
    public DetectResult STBActionDetect() {
        DetectResult detectResult = new DetectResult();
        detectResult.setDetectResult(false);
        detectResult.setErrorCode(STB_ERR_BLE_NOT_SUPPORT);
        return detectResult;
    }

    @Override
    public void STBUploadBrushRecord(String p_brushId, String p_userId, Date p_dateofcreation, String p_activities, int p_gameType) {

    }

    @Override
    public void STBUploadBrushRecordWithMoreInfo(String p_brushId, String p_userId, Date p_dateofcreation, String p_activities, int p_gameType, int p_hour, int p_starCount, String p_jiangzhang, String p_baoxiangjilu, int p_gameLevel, int p_brushduration, int p_uploadMode, String p_deviceType, String p_debugInfo) {

    }

    @Override
    public String testUnity() {
        // The one getter returning a non-null String; its fixed text lets a caller see the
        // fallback is in use.
        return "testUnity invalid";
    }

    @Override
    public void STBUploadBrushRecord_defendcastle(String p_userId, Date p_dateofcreation, String p_activities, int p_hour, String p_medal, int p_brushduration, String p_deviceType, String p_debugInfo) {
        // Logs under tag STBSDK only; no record is stored or sent, and the other two upload
        // methods are silent.
        Log.v("STBSDK", "STBUploadBrushRecord_defendcastle invalid start");
    }

    @Override
    public void STBProcessDataForBaoxiang() {

    }

    @Override
    public String STBGetDataForBaoxiang() {
        // Null even after STBProcessDataForBaoxiang, because that method stores nothing here.
        return null;
    }

    @Override
    public int STBGetRegionTimeSetting(int p_regionId, String p_brushId, String p_userId) {
        // 0 for every region, brush and user, instead of an entry from DEFAULT_REGION_SECS (12 or
        // 10).
        return 0;
    }

    @Override
    public int[] STBGetAllRegionTimeSetting(String p_brushId, String p_userId) {
        // Null rather than DEFAULT_REGION_SECS, so indexing the result unchecked throws
        // NullPointerException.
        return null;
    }

    @Override
    public void STBClose() {

    }

    @Override
    public void setTbID(String p_brushId) {

    }

    @Override
    public void setUserID(String p_userId) {

    }

    @Override
    public int[] STBGetAllRegionTimeSetting() {
        return null;
    }

    @Override
    public void STBPrintQRCode(String p_brushId) {

    }

    @Override
    public void processDataForLocalRecord() {

    }

    @Override
    public String[] getDataForLocalRecord() {
        // Null even after processDataForLocalRecord, which does nothing here.
        return null;
    }

    @Override
    public void setRecommendedRegionTime() {

    }
}
