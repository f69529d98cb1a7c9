/*
 * Turns proximity-sensor readings into clicks for a SensorClickListener. While enabled, the
 * controller is registered with the SensorManager, and a reading of 0 or less that arrives at
 * least 2 seconds after enabling or starting calls onClick.
 */
package ru.belnotra.cardsdk.client.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

/**
 * Контроллер сенсора.
 * Срабатывание датчика приближения передаётся слушателю как нажатие.
 */
public class SensorController implements SensorEventListener {
	private static final String TAG = "SensorController";
	
    private SensorManager mSensorManager;
	private Sensor mProximity;
	private boolean enable = false;
	private long timeStampLast;
	
	private SensorClickListener clickListener;
	
	/** обработчик сенсора ещё в работе */
	private boolean processing = false;

	private SensorController(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mProximity  = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);		
    }
    
	public static SensorController createSensorController(Context context) {
		// Returns null at or below the Cupcake API level, so callers must check the result for
		// null.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.CUPCAKE ? new SensorController(context) : null;
	}
    
    public boolean isSupportProximity() {
    	return mProximity != null;
    }
    
    public void setClickListener(SensorClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Enabling registers for proximity events at UI rate and restarts the 2-second quiet window;
	 * disabling unregisters.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
		timeStampLast = System.currentTimeMillis();

		if(enable)
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
		else
			mSensorManager.unregisterListener(this);
	}
	
	/**
	 * Registers again only when enabled, so pausing and resuming never change the enabled flag.
	 */
	public void start() {
		if(enable) {
			timeStampLast = System.currentTimeMillis();
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);   
		}
	}
	
	public void stop() {
		if(enable)
			mSensorManager.unregisterListener(this);
	}	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.v(TAG, "SensorChanged");
		
		// Drops events within 2000 ms of the last enable or start. Example: enabled at time t, an
		// event at t+1500 ms is dropped and one at t+2500 ms is handled. Clicks do not move this
		// timestamp.
		if(System.currentTimeMillis() - timeStampLast < 2000) {
			return;
		}
		
		if(processing) {
			return;
		}
		processing = true; 
		
	    float distance = event.values[0];
	    Log.i(TAG,"Distance is  " + distance +"cm");
	    
	    // Only a distance of 0 or less counts as a click; for example, 0.0 calls onClick and 5.0
	    // does nothing.
	    float maxDist = 0;
	    if (distance <= maxDist) {
	    	Log.d(TAG, "Click");
	    	if(clickListener != null) {
	    		clickListener.onClick();
	    	}
	    }

		processing = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	public interface SensorClickListener {
		public void onClick();
	}
	
	
}
