/*
 * Stand-in for the Unity engine's UnityPlayer, which the engine provides at run time. It holds only
 * what this library reads: the activity and context that the host sets before calling in.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

public class UnityPlayer {
    public static Activity currentActivity;
    public static Context currentContext;
}
