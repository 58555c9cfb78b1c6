/*
 * Stand-in for the Unity engine, which no package registry serves. It only makes each message
 * that the adapter sends to the game's Unity side visible in the log, under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + ": " + methodName + "(" + message + ")");
	}
}
