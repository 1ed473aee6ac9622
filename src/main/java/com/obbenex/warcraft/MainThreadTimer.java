/*
 * Posts itself to the main looper every INTERVAL ms and calls OnUpdate on each tick, the first one
 * interval after construction. Destroy drops the pending tick and clears the activity.
 */
package com.obbenex.warcraft;

import android.os.Handler;
import android.os.Looper;

// Calls the launcher's OnUpdate() on the main thread every 100 ms until Destroy().
public class MainThreadTimer implements Runnable
{
	static final int INTERVAL = 100;

	Handler m_Handler = new Handler(Looper.getMainLooper());
	mssjProxyActivity m_Activity;

	public MainThreadTimer(mssjProxyActivity activity)
	{
		m_Activity = activity;
		m_Handler.postDelayed(this, INTERVAL);
	}

	@Override
	public void run()
	{
		m_Activity.OnUpdate();
		// Checked after OnUpdate, so a Destroy called from inside OnUpdate stops the reposting.
		if (m_Activity != null)
			m_Handler.postDelayed(this, INTERVAL);
	}

	public void Destroy()
	{
		m_Handler.removeCallbacks(this);
		m_Activity = null;
	}
}
