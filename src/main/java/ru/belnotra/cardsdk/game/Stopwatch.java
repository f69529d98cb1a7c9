package ru.belnotra.cardsdk.game;

import android.util.Log;

import java.io.Serializable;

import ru.belnotra.cardsdk.client.controller.Controller;

/**
 * Keeps three running totals in milliseconds: total time, time outside pauses, and time outside
 * pauses while the network is connected.
 */
public class Stopwatch implements Serializable
{
	/**
	 * Serial version UID (see {@link Serializable})
	 */
	private final static long serialVersionUID = -3913741725280876996L;

	private final static String TAG = "Stopwatch";

	/**
	 * Time from the beginning of the game
	 */
	private long timeCount1;

	/**
	 * Effective time does not account for the time of pausing by the system
	 */
	private long timeCount2;

	/**
	 * Effective time does not account for the time of pausing by the system
	 * <br>And the network has not been
	 */
	private long timeCount3;

	/**
	 * Stamp long time from the start of the game
	 */
	private long timeStamp1;

	/**
	 * Sample of long efficiency time
	 */
	private long timeStamp2;

	/**
	 * Sample of long efficiency time With the network connection
	 */
	private long timeStamp3;

	/**
	 * Flag pause
	 */
	private boolean pause;

	/**
	 * An instance of the basic services of the game
	 */
	private transient Controller mController;

	/**
	 * Constructor the elapsed time
	 */
	public Stopwatch ()
	{
	}

	/**
	 * Binding elapsed time by smart system
	 * @param controller An instance of the core services of the game
	 */
	public void init(Controller controller)
	{
		this.mController = controller;
	}

	/**
	 * Methods shall be invoked when the game is started
	 */
	public synchronized void onStart()
	{
		// A timeStamp3 of 0 means network time is not running. Every accumulation below checks for
		// it.
		Long t = System.currentTimeMillis();
		this.timeStamp1 = t;
		this.timeStamp2 = t;
		this.timeStamp3 = isNetworkConnected() ? t : 0;
		pause = false;
	}

	/**
	 * Methods shall be invoked when the game is set on pause
	 */
	public synchronized void onPause()
	{
		pause = true;
		Long t = System.currentTimeMillis();
		// Only the effective and network counters stop on pause. timeStamp1 is untouched, so total
		// time keeps running.
		this.timeCount2 += t - this.timeStamp2;
		this.timeStamp2 = t;
		// The open network interval is closed and stays stopped until onResume().
		if (this.timeStamp3 > 0) this.timeCount3 += t - this.timeStamp3;
		this.timeStamp3 = 0;
	}

	/**
	 * Methods shall be invoked when the game is resumed after pausing
	 */
	public synchronized void onResume()
	{
		Log.d(TAG, "onResume");
		pause = false;
		Long t = System.currentTimeMillis();
		this.timeStamp2 = t;
		// Network time restarts on resume only if the network is connected at that moment.
		this.timeStamp3 = isNetworkConnected() ? t : 0;
	}

	/**
	 * Methods invoked when the established network connection
	 * <br>Note: The count time starts after resuming Timeout - {@link #onResume()}
	 */
	public synchronized void onNetConnected()
	{
		// Network events while paused are ignored; onResume() reads the connection state again.
		if (! pause)
		{
			Long t = System.currentTimeMillis();
			// Any open interval is closed before restarting, so repeated connect events do not
			// count the same time twice.
			if (this.timeStamp3 > 0) this.timeCount3 += t - this.timeStamp3;
			this.timeStamp3 = t;
		}
	}

	/**
	 * Methods invoked when you break the network connection
	 * <br>Note: The count time starts after resuming Timeout - {@link #onResume()}
	 */
	public synchronized void onNetNotAvailable()
	{
		if (! pause)
		{
			if (this.timeStamp3 > 0) this.timeCount3 += System.currentTimeMillis() - this.timeStamp3;
			this.timeStamp3 = 0;
		}
	}

	/**
	 * Methods shall be invoked when the game is ended
	 */
	public synchronized void onFinish()
	{
		// The stamps are not reset, so a second call would add the same intervals again.
		Long t = System.currentTimeMillis();

		this.timeCount1 += t - this.timeStamp1;
		if (! pause) this.timeCount2 += t - this.timeStamp2;
		if (this.timeStamp3 > 0) this.timeCount3 += t - this.timeStamp3;
	}

	/**
	 * Game Time
	 * @return Game Time
	 */
	public int getTime()
	{
		// Truncates to whole seconds, e.g. 59,999 ms gives 59.
		return (int) (this.timeCount1 / 1000);
	}

	/**
	 * Effective game time accounting for pauses Android
	 * @return Game Time
	 */
	public int getEffectiveTime()
	{
		return (int) (this.timeCount2 / 1000);
	}

	/**
	 * Effective time of the game, considering pauses Android and achieve the network negligently
	 * @return The effective game time with network
	 */
	public int getNetEffectiveTime()
	{
		return (int) (this.timeCount3 / 1000);
	}

	/**
	 * Connection availability status
	 * @return Status of the network
	 */
	private boolean isNetworkConnected()
	{
		// Without a controller the network is treated as disconnected, so network time never
		// accumulates.
		return this.mController == null ? false : this.mController.app.isNetworkConnected();
	}

}
