/*
 * Stand-in for Unity's own activity, part of the host engine that is not rebuilt here: it makes
 * itself UnityPlayer.currentActivity, as Unity's does, and keeps Activity's own result handling.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
