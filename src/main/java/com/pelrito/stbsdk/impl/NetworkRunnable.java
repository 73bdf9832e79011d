/*
 * Thread with an empty run that holds an STBSDKImpl, null until setStbsdk is called.
 */
package com.pelrito.stbsdk.impl;

/**
 * 持有STBSDKImpl引用的线程基类
 */
public class NetworkRunnable extends Thread {
    protected STBSDKImpl stbsdk;

    @Override
    public void run() {

    }

    public STBSDKImpl getStbsdk() {
        return stbsdk;
    }

    public void setStbsdk(STBSDKImpl stbsdk) {
        this.stbsdk = stbsdk;
    }
}
