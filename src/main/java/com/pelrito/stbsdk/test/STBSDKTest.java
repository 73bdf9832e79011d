/*
 * Holds an empty main and an empty boolTest; neither runs anything.
 */
package com.pelrito.stbsdk.test;

public class STBSDKTest {
	
	public static void main(String[] args) {
	}

	public static void boolTest(Boolean p_refBool) {
	}
}
