/*
 * Shared constants and static math for accelerometer brushing analysis. The helpers compute tilt
 * angles from an x/y/z sample, pick a posture code from roll angle and activity, and map that code
 * to a four-direction region.
 */
package com.pelrito.common;

public class CommonUtil {
	public static final double GRAVITY_ALPHA = 0.1;
	public static final double ALPHA = 0.25;
	public static final double THRESHOLD = 0.3;
	public static final double UPPER_THRESHOLD = 6.5;
	public static final int MOVEMENT_UP_DOWN  	= 0;
	public static final int MOVEMENT_LEFT_RIGHT = 1;
	public static final int BRUSH_LEFT  = 0;
	public static final int BRUSH_UP    = 1;
	public static final int BRUSH_RIGHT = 2;
	public static final int BRUSH_DOWN  = 3;
	public static final int BRUSH_IS_MOVING = 0;
	public static final int BRUSH_NOT_MOVING = -1;
	public static final int BRUSH_MOVING_TOO_FAST = -2;
	public static final double PITCH_THRESHOLD = 70.0;
	
	public static final int LEFT  = 0;
	public static final int UP    = 1;
	public static final int RIGHT = 2;
	public static final int DOWN  = 3;
	public static final int NA    = 4;
	
	/**
	 * Divides value by the length of (x, y, z): value 3 with (3, 4, 0) gives 3 / 5 = 0.6. A zero
	 * vector makes the divisor 0, giving infinity or NaN.
	 */
	public static double normalize_data(double value, double x, double y, double z){
		return value / Math.sqrt(Math.pow(x,2) + Math.pow(y,2) + Math.pow(z,2));
	}
	/**
	 * atan2 returns radians in (-π, π], while posture's bounds are in degrees, so the angle must
	 * be converted before posture uses it.
	 */
	public static double roll_angle(double y, double z){
		return Math.atan2(y, z);
	}
	public static double pitch_angle(double x, double y, double z){
		return Math.atan2(-x, Math.sqrt(Math.pow(y,2) + Math.pow(z,2)));
	}
	
	/**
	 * Branches overlap and are tried in order, so the first match wins: 40 gives BRUSH_UP, 140
	 * gives BRUSH_RIGHT and -140 gives BRUSH_DOWN. Once activity exceeds th, every angle except
	 * NaN gets a region. Otherwise the -1 result equals BRUSH_NOT_MOVING.
	 */
	public static int posture(double roll_angle, double activity){
		int region = -1;
		double th = 0.00000013;
		if(activity > th) {
			if(roll_angle >= -45.0 && roll_angle < 45.0) {
				region = BRUSH_UP;
			}else if(roll_angle >= 30.0 && roll_angle < 150.0) {
				region = BRUSH_RIGHT;
			}else if(
					(roll_angle >= 135.0) || (roll_angle < -135.0)
			) {
				region = BRUSH_DOWN;
			}else if(roll_angle >= -150.0 && roll_angle < -30.0) {
				region = BRUSH_LEFT;
			}
		}
		return region;
	}

	/**
	 * BRUSH_* codes and direction codes share the values 0 to 3, so those inputs come back
	 * unchanged. Anything else, including posture's -1, gives NA.
	 */
	public static int four_region(int posture) {
		int region = NA;
		if(posture == BRUSH_LEFT) {
			region = LEFT;
		}
		if(posture == BRUSH_RIGHT) {
			region = RIGHT;
		}
		if(posture == BRUSH_DOWN) {
			region = DOWN;
		}
		if(posture == BRUSH_UP) {
			region = UP;
		}
		return region;
	}
}
