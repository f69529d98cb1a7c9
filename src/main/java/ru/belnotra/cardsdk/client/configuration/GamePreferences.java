/*
 * Stores a preferences name and mode and saves or loads single objects under a key using Java
 * serialization. Subclasses supply the SharedPreferences and the stream for each key. Failures are
 * logged and swallowed: a save reports nothing back, and a failed load returns null.
 */
package ru.belnotra.cardsdk.client.configuration;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class GamePreferences {
	
	private static final String TAG = "GamePreferences";
	
	private final String preferencesName;
	
	private final int preferencesMode;
	
	public GamePreferences(String name, int mode) {
		preferencesName = name;
		preferencesMode = mode;
	}
	
	public String getPreferencesName() {
		return preferencesName;
	}
	
	public int getPreferencesMode() {
		return preferencesMode;
	}

	public abstract SharedPreferences getSharedPreferences();
	
	/**
	 * The stream comes from the subclass for this key. Any Throwable, including an object that
	 * cannot be serialized, is only logged. Closing the ObjectOutputStream also closes the file
	 * stream, so the file stream is closed directly only when the object stream was never created.
	 */
	public void saveSerializableKey(String key, Serializable value) {
		ObjectOutputStream oos = null;
		OutputStream fileStream = null;
		try {
			fileStream = openFileOutput(key);
			oos = new ObjectOutputStream(fileStream);
			oos.writeObject(value);
		} catch (Throwable t) {
			Log.e(TAG, "saveSerializableKey " + key, t);
		} finally
		{
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (fileStream != null) {
				try {
					fileStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected abstract OutputStream openFileOutput(String key) throws FileNotFoundException;

	/**
	 * A missing key (FileNotFoundException), a corrupt stream or an unknown class all give null
	 * after logging. A stored null also gives null, so the caller cannot tell the two apart.
	 */
	public Object loadSerializableKey(String key) {
		ObjectInputStream inputStream = null;
		InputStream fileStream = null;
        Object value = null;
		try {
			fileStream = openFileInput(key);
			inputStream = new ObjectInputStream(fileStream);
            value = inputStream.readObject(); 
		} catch (Throwable t) {
			Log.e(TAG, "loadSerializableKey " + key, t);
		} finally
		{   
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (fileStream != null) {
				try {
					fileStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        return value; 
	}
	
	/**
	 * Abstract stream hooks. Both must throw FileNotFoundException for an absent key, which the
	 * load and save methods catch.
	 */
	protected abstract InputStream openFileInput(String key) throws FileNotFoundException;
	
	protected abstract String getProfileConfigKey();

}
