package ru.belnotra.cardsdk.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer countdown
 */
public abstract class TickTimer
{
	private final long mMillisInFuture;
	
	private final long mCountdownInterval;
	
	private long mCountInFuture;
	
	public Timer mTimer;
	
	/**
	 * A java.util.Timer cannot be scheduled again once cancelled, so each instance can run only
	 * once.
	 */
	public TickTimer(long millisInFuture, long countDownInterval)
	{
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
		mTimer = new Timer("TickTimer");
	}

	public final void cancel()
	{
		// onCancel() fires even if the timer already finished or never started.
		mTimer.cancel();
		onCancel();
	}

	public final synchronized TickTimer start ()
	{
		// A duration of zero or less calls onFinish() at once on the calling thread, with no
		// ticks.
		if (mMillisInFuture <= 0)
		{
			mTimer.cancel();
			onFinish();
		}
		else
		{
			mTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the Timer thread, not the caller's. E.g. 3000 ms at 1000 ms
					// intervals calls onTick(2000), then onTick(1000), then onFinish() at the
					// third run.
					mCountInFuture += mCountdownInterval;
					if (mCountInFuture < mMillisInFuture) onTick(mMillisInFuture - mCountInFuture);
					else
					{
						// cancels this task, not the outer timer callback
						cancel();
						// A normal finish stops the timer thread without calling onCancel().
						mTimer.cancel();
						onFinish();
					}
				}
				
			}, mCountdownInterval, mCountdownInterval);
		}
		return this;
	}

	/**
	 * Fired on each interval
	 * @param millisUntilFinished The amount of time until finished.
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	public abstract void onFinish();
	
	/**
	 * Callback fired when the time is stopped.
	 */
	public abstract void onCancel();
}
