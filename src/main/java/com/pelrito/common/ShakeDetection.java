/*
 * Classifies toothbrush movement by comparing each accelerometer sample with the previous one
 * stored in the instance, so one instance must be fed a single stream. Three detectors are
 * offered: a summed-change force test, a per-axis direction test, and a direction test after a
 * seven-sample warm-up. The two three-axis methods share lastUpdate3Axis, lastX3Axis and
 * lastY3Axis, so interleaving them mixes their history.
 */
package com.pelrito.common;

import android.util.Log;

public class ShakeDetection {
	private long lastUpdate;
	private double avgAx;
	private double avgAy;
	private long lastUpdate3Axis;
	private double lastX;
	private double lastY;
	private double lastZ;
	private double lastX3Axis;
	private double lastY3Axis;
	private double lastZ3Axis;
	private double force;
	private static int window_size = 7;
	private int count;
	private boolean flag = false;
	public double getForce(){
		return this.force;
	}

	/**
	 * The first call only stores the sample. Later calls set force to the absolute change in
	 * x+y+z: going from (0, 0, 9.8) to (0.2, 0.1, 9.9) gives 0.4, which is IS_MOVING. Opposite
	 * changes on two axes cancel out. A second call within the same millisecond returns NOT_MOVING
	 * and does not store its sample.
	 */
	public int onSensorChanged(double x, double y, double z) {
		long curTime = System.currentTimeMillis();

		if (lastUpdate == 0) {
				lastUpdate = curTime;
				// store
				lastX = x;
				lastY = y;
				lastZ = z;
		}else{
			final double timeDiff = (curTime - lastUpdate);
			
			if (timeDiff > 0) {
				lastUpdate = curTime;
				force = Math.abs(x + y + z - lastX - lastY - lastZ);
				
				// store
				lastX = x;
				lastY = y;
				lastZ = z;

				if (force > CommonUtil.THRESHOLD && force < CommonUtil.UPPER_THRESHOLD) {
					return CommonUtil.BRUSH_IS_MOVING;
				}else if(
						force >= CommonUtil.UPPER_THRESHOLD
				){
					return CommonUtil.BRUSH_MOVING_TOO_FAST;
				}
			}
		}
		return CommonUtil.BRUSH_NOT_MOVING;
	}
	
	/**
	 * Once a previous sample exists and time has passed, this never returns BRUSH_NOT_MOVING: an X
	 * change above 0.85 gives UP_DOWN, and everything else gives LEFT_RIGHT. MOVEMENT_UP_DOWN
	 * shares the value 0 with BRUSH_IS_MOVING.
	 */
	public int onSensorChanged_ThreeAxisV2(double x, double y, double z) {
		long curTime = System.currentTimeMillis();
		
		if (lastUpdate3Axis == 0) {
				lastUpdate3Axis = curTime;
				// store
				lastX3Axis = x;
				lastY3Axis = y;
				lastZ3Axis = z;
		}else{
			final double timeDiff = (curTime - lastUpdate3Axis);
			
			Log.v("STBSDK", "timeDiff is " + timeDiff);
			
			if (timeDiff > 0) {
				lastUpdate3Axis = curTime;
				double forceX = Math.abs(x - lastX3Axis);
				double forceY = Math.abs(y - lastY3Axis);
				double forceZ = Math.abs(z - lastZ3Axis);
				
				// store
				lastX3Axis = x;
				lastY3Axis = y;
				lastZ3Axis = z;
				
				if (forceX > 0.85) {
					return CommonUtil.MOVEMENT_UP_DOWN;
				}else if(forceY > 1.0){
					return CommonUtil.MOVEMENT_LEFT_RIGHT;
				}
				// small movements on both axes count as the second direction
				return CommonUtil.MOVEMENT_LEFT_RIGHT;
			}else{
				return CommonUtil.BRUSH_NOT_MOVING;
			}
		}
		return CommonUtil.BRUSH_NOT_MOVING;
	}
	/**
	 * With window_size 7, avg 7 and sample 7: avg first becomes 6, and the result is (24 + 21) / 7
	 * ≈ 6.43.
	 */
	double approxRollingAverage(double avg, double new_sample) {
	    avg -= avg / window_size;
	    return (4.0 * avg + 3.0 * new_sample) / window_size;
	}
	/**
	 * The first seven calls sum per-axis changes, and the first of these is measured against the
	 * zero-initialised fields. The eighth call divides the sums by 7 and stores its sample, and
	 * all of these calls return NOT_MOVING. After that, the direction compares only the current X
	 * and Y changes, and ties go to LEFT_RIGHT.
	 */
	public int onSensorChanged_ThreeAxisV3(double x, double y, double z) {
		long curTime = System.currentTimeMillis();
		if(flag == false) {
			if(count < window_size) {
				double forceX = Math.abs(x - lastX3Axis);
				double forceY = Math.abs(y - lastY3Axis);
				// store
                avgAx += forceX;
				avgAy += forceY;
				lastX3Axis = x;
				lastY3Axis = y;
				count++;
			}else {
				// init
				flag = true;
				lastUpdate3Axis = curTime;
				lastX3Axis = x;
				lastY3Axis = y;
				avgAx /= window_size;
				avgAy /= window_size;
				// init end
			}
		}else  {
			if (curTime - lastUpdate3Axis > 0) {
				lastUpdate3Axis = curTime;
				double forceX = Math.abs(x - lastX3Axis);
				double forceY = Math.abs(y - lastY3Axis);
				avgAx = approxRollingAverage(avgAx, forceX);
				avgAy = approxRollingAverage(avgAy, forceY);
				// store
				lastX3Axis = x;
				lastY3Axis = y;
				lastZ3Axis = z;
                if (forceX > forceY) {
                    return CommonUtil.MOVEMENT_UP_DOWN;
                } else {
                    return CommonUtil.MOVEMENT_LEFT_RIGHT;
                }
            }
        }
        return CommonUtil.BRUSH_NOT_MOVING;

	}
}
