package ru.belnotra.cardsdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager;

public class Utilites
{
	private final static String TAG = "cardsdk.util.Utilites";
	
	public static float round(float d, int dec)
	{
		// dec is a multiplier, not a digit count. round(2.345f, 100) gives about 2.35. Truncation
		// works toward zero, so -1.26f with 10 gives -1.2.
		return ((int) (d * dec + 0.5f)) / (float)dec;
	}

	public static String getString(float d)
	{
		// Whole values print without a fraction: 3.0 gives "3" and 3.5 gives "3.5".
		return d % 1 != 0 ? String.valueOf(d) : String.valueOf((int) d);
	}

	/**
	 * Random numbers
	 * 
	 * @param min
	 *        Minimum value of the desired range
	 * 
	 * @param max
	 *        Maximum range value numbers
	 * 
	 * @return The whole number includes the region of access [min; max]
	 * 
	 * @see Random
	 */
	public static int rnd(Random random, int min, int max)
	{	
		// max must not be below min. E.g. min 1 and max 6 takes the value modulo 6, then adds 1.
		return Math.abs(random.nextInt()) % (max +1-min) + min;
	}

	/**
	 * Breaks a string into substrings by specified delimiter
	 * 
	 * @param str
	 *        String that should be split
	 * 
	 * @param sep
	 *        Delimiter
	 *        str-"1.2.3.3",sep=".",then
	 *        result [1][2][3][3]
	 * 
	 * @return Substrings
	 * 
	 * @exception NullPointerException
	 *            In case of passed Null values
	 *
	 */
	public static String[] split(String str, String sep)
			throws NullPointerException
	{
		// sep is matched literally, not as a regex, and must be non-empty. "1..2" gives [1][][2].
		// A trailing separator adds no empty element: "1.2." gives [1][2].
		if (str == null || sep == null) throw new NullPointerException();
		Vector<String>
			v = new Vector<String>();
		String[] ret;
		if (str.length() > 0)
		{	
			int c,s = 0;
			for (c = str.indexOf(sep, 0); c > -1; c = str.indexOf(sep, s))
			{
				v.addElement(str.substring(s, c));
				s = c + sep.length();
			}
			if (s < str.length()) v.addElement(str.substring(s, str.length()));
			ret = new String[v.size()];
			v.copyInto(ret);
		}
		else
		{
			// An empty input yields one empty string, not an empty array.
			ret = new String[1];
			ret[0] = (String) str;
		}
		return ret;
	}

	public static List<Integer> convertStringToList(String valueStr, String sep)
	{
		List<Integer> result = new ArrayList<Integer>();
		String[] splitVersions;
		if (valueStr != null)
		{
			splitVersions = Utilites.split(valueStr, sep);
			if (splitVersions != null)
			{
				// Parsing stops at the first non-number, and values already parsed stay. "1,x,3"
				// gives [1]; "" gives an empty list.
				try
				{
					for (int i = 0; i < splitVersions.length; i ++)
					{
						int version = Integer.parseInt(splitVersions[i]);
						result.add(version);
					}
				}
				catch (NumberFormatException ex)
				{
					Log.e(TAG, "getVersions error", ex);
				}
			}
		}
		return result;
	}

	public static String convertListToString(List<Integer> valueInt, String sep)
	{
		// A null list gives null; an empty list gives "".
		String result = null;
		if (valueInt == null) return result;
		int size = valueInt.size();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < size; i ++)
		{
			builder.append(valueInt.get(i));
			if (i + 1 < size) builder.append(sep);
		}
		result = builder.toString();
		return result;
	}

	/**
	 * Players are numbered 1..countPlayers and wrap around. With 4 players, id 4 gives 1.
	 */
	public static int getNextPlayerId(int countPlayers, int id)
	{
		id ++;
		int size = countPlayers + 1;
		if (id >= size) id = 1;
		return id;
	}

	/**
	 * Check is value null or empty
	 */
	public static boolean isEmptyOrNull(String value)
	{
		return value == null || "".equals(value);
	}

	/**
	 * Переключить текущий язык
	 */
	public static final void updateLocale(Context context, String newLang)
	{
		Locale newLocale = new Locale(newLang);
		// Changes the process-wide default locale as well as the resources.
		Locale.setDefault(newLocale);
		Configuration config = new Configuration();
		config.setToDefaults();
		config.locale = newLocale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/**
	 * If there is a variant dialect. The dialect is not the base language - dialect that matches a certain number of characters defined second language
	 * @param redefineLanguages Redefine languages
	 * @param str The current defined language
	 * @return code of the language. e.g. ru, en
	 */
	public static String getRedefineLanguage(String[] redefineLanguages, String str)
	{
		String result = null;
		for (String item : redefineLanguages)
		{
			// Each entry's first two letters are compared case-insensitively, and characters 3–5
			// are returned. E.g. "uk-ru" turns "uk" into "ru". Entries shorter than 5 characters
			// throw.
			int matchSize = 2;
			if (item.regionMatches(true, 0, str, 0, matchSize))
			{
				result = item.substring(3, 5);
				break;
			}
		}
		// A language with no matching entry becomes English. Any language to keep needs its own
		// entry, e.g. "ru-ru".
		if (isEmptyOrNull(result)) result = Locale.ENGLISH.getLanguage();
		return result;
	}

	/**
	 * Redefine not supported language
	 */
	public static void updateLocale(Context ctx, Controller controller, String[] redefinedLanguages)
	{
		// The application context makes the change apply beyond a single activity.
		final Context appCtx = ctx.getApplicationContext();
		String language = controller.getConfiguration().getLanguage();
		if (Utilites.isEmptyOrNull(language))
		{
			language = Resources.getSystem().getConfiguration().locale.getLanguage(); // Попытаться определить родной язык
		}
		String redefinedLanguage = getRedefineLanguage(redefinedLanguages, language);
		Log.d(TAG, "updateLocale targetLanguage=" + language + " redefinedLanguage=" + redefinedLanguage);
		// The result is stored, so later calls start from the redefined language.
		controller.getConfiguration().setLanguage(redefinedLanguage); // Сохранить новый язык
		updateLocale(appCtx, redefinedLanguage);
	}

	public static byte[] drawableResToBytes(Resources res, int resourceId)
	{
		Drawable drawable = res.getDrawable(resourceId);
		Bitmap bitmap = drawableToBitmap(drawable);
		return bitmapToPNG(bitmap);
	}

	/**
	 * Convert drawable to the image to save on disk
	 * @param d - image
	 * @return Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable d)
	{
		final int width = d.getIntrinsicWidth();
		final int height = d.getIntrinsicHeight();
		// Drawables with no intrinsic size report -1, and createBitmap rejects sizes of zero or
		// less.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		d.mutate().setBounds(0, 0, width, height);
		Canvas c = new Canvas(bmp);
		d.draw(c);
		return bmp;
	}

	/**
	 * Converting the image Bitmap в PNG
	 * @param bmp - Bitmap image
	 * @return  byte[]
	 */
	public static byte[] bitmapToPNG(Bitmap bmp)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray;
	}

	public static String getDate(long mills)
	{
		// Date only, in the default locale's style.
		DateFormat df = DateFormat.getDateInstance();
		return df.format(new Date(mills));
	}

	public static boolean isIntentAvailable(Context context, String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// Only activities that accept the default category are counted.
		return list.size() > 0;
	}

	/**
	 * Get external storage, creates a new folder, if necessary
	 * @param dir Directory path relative to the external storage
	 * @return Directory or null if it is not available
	 */
	public static File getExternalStorageDir(String dir)
	{
		File path = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// dir is appended as a plain string, so it must start with a separator, e.g. "/Cards".
			path = new File(Environment.getExternalStorageDirectory() + dir);
			if (path != null)
			{
				// mkdirs() also returns false when the directory already exists, hence the
				// exists() check.
				if (! path.mkdirs())
				{
					if (! path.exists())
					{
						//error, directory cannot be created
						Log.v(TAG, "failed to create directory");
						path = null;
					}
				}
			}
		}
		else
		{
			Log.v(TAG, "External storage is not mounted READ/WRITE.");
		}
		return path;
	}

	/**
	 * Network check for connectivity
	 * <br>If the connectivity manager is not available, the network is considered connected
	 */
	 public static boolean isNetworkConnected(Context context)
	 {
		 ConnectivityManager cman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 if (cman == null)
		 {
			 Log.e(TAG, "Connectivity Manager is null!");
			 return true;
		 }
		 NetworkInfo network = cman.getActiveNetworkInfo();
		 // No active network counts as disconnected.
		 return network != null && network.isConnected();
	 }

	/**
	 * Get first name from the name that can contain the patronymic and last names
	 * @param displayName the full name
	 * @return first name
	 */
	public static String getFirstNameFromDisplayName(String displayName)
	{
		if (Utilites.isEmptyOrNull(displayName) == false)
		{
			// Splits on a single space. A leading space gives an empty first name: " Ann" gives
			// "".
			String[] strings = split(displayName, " ");
			if (strings.length > 0) displayName = (String) strings[0];
		}
		return displayName;
	}

	/**
	 * Sets first_name in the profile from the participant's display name
	 * @param profile
	 * @param multiPlayerManager
	 */
	public static void changeFirstName(ProfileManager.Profile profile, MultiPlayerManager multiPlayerManager)
	{
		String text;
		try
		{
			text = multiPlayerManager.getParticipant(profile.participantId).getDisplayName();
			// A null display name is stored as an empty string. Any exception leaves the profile
			// unchanged.
			if (text == null) text = "";
			else text = Utilites.getFirstNameFromDisplayName(text);
			profile.fields.put("first_name", text);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "changeFirstName ", ex);
		}
	}

	/**
	 * Load minimum application version
	 * @return min version
	 */
	public static int loadMinVersion()
	{
		int result = 0;
		HttpURLConnection urlConnection = null;
		LineNumberReader reader = null;
		try
		{
			URL url = new URL("http://downloads.example/atlas/last_version.txt");
			urlConnection = (HttpURLConnection) url.openConnection();

			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			reader = new LineNumberReader(new InputStreamReader(in));
			String text = reader.readLine();
			// The first line must be an integer. Any failure, including an empty reply, returns 0.
			// On the Android main thread the network call throws, so this must run elsewhere.
			result = Integer.parseInt(text);
			Log.d(TAG, "loadLastVersion=" + result);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "loadLastVersion error ", ex);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					// Closing the reader also closes the connection's input stream.
					reader.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return result;
	}

	/**
	 * Открыть браузер
	 * @param context
	 * @param url
	 */
	public static void loadBrowser(Context context, String url)
	{
		Uri webpage = Uri.parse(url); 
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// If no activity can handle the URI, nothing happens and no error is raised.
		if (intent.resolveActivity(context.getPackageManager()) != null)
			context.startActivity(intent);
	}
}
