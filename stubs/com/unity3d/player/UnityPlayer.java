/*
 * Stand-in for Unity's player, the host engine that loads this plug-in; Unity is not rebuilt here.
 * It holds the current activity and hands each message meant for a Unity object on as one log
 * line under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
