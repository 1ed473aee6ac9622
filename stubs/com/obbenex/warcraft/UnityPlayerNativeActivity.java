package com.obbenex.warcraft;

import android.app.Activity;

// Stand-in for the game engine's activity, which the launcher starts when the update is complete.
// The engine itself is not part of this project.
public class UnityPlayerNativeActivity extends Activity
{
}
