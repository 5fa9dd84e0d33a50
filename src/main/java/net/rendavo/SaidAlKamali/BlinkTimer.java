package net.rendavo.SaidAlKamali;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;
	private boolean running;

	public BlinkTimer(final Runnable tick)
	{
		loop = new Runnable() {
			@Override
			public void run()
			{
				tick.run();
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	/** Starts ticking; while it ticks, a further start() changes nothing. */
	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(loop, INTERVAL);
		}
	}

	/** Drops the pending tick. */
	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
