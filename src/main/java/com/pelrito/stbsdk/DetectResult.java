/*
 * Holds the outcome of one detection: whether the detection succeeded, and an error code that
 * starts as STB_SUCCESS. The tests compare the toString form exactly.
 */
package com.pelrito.stbsdk;

/**
 * 检测结果：判断成功与否，失败时的错误码见STBSDK的错误列表
 */
public class DetectResult {
    private boolean detectResult = false;
    private int errorCode = STBSDK.STB_SUCCESS;

    public boolean isDetectResult() {
        return detectResult;
    }

    public void setDetectResult(boolean detectResult) {
        this.detectResult = detectResult;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "DetectResult{detectResult=" + detectResult + ", errorCode=" + errorCode + "}";
    }
}
