// Stand-in for the Unity engine's UnityPlayerActivity, which is not rebuilt here: a plain activity
// with no game view.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's, this declares no mUnityPlayer field and creates no UnityPlayer.
 */
public class UnityPlayerActivity extends Activity {
}
