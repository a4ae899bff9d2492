/*
 * Every call fetches the same private preferences file again through the session's application
 * context, and nothing is cached here. Writes use apply, so they are queued to disk asynchronously
 * rather than committed before the method returns. putValue sends booleans, whole numbers and
 * strings to the typed setters and everything else to putObject, whose text getObject turns back
 * into an object. String lists are kept as string sets, and a null list or object removes the key
 * instead of storing anything.
 */
package com.altarel.IMP.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.RtLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide key/value settings of the media components, kept in the application's shared
 * preferences. Serializable objects are stored as Base64 of their Java serialization.
 */
public final class PreferenceStore
{
	private static final String PREFERENCES_NAME = "rt_preference_store";

	private PreferenceStore()
	{
	}

	private static SharedPreferences preferences()
	{
		// The store depends on AppSession having an application context, because the file is
		// opened through it on each call.
		Context context = AppSession.getInstance().getApplicationContext();
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		return preferences().getBoolean(key, defaultValue);
	}

	public static void putBoolean(String key, boolean value)
	{
		preferences().edit().putBoolean(key, value).apply();
	}

	public static long getLong(String key, long defaultValue)
	{
		return preferences().getLong(key, defaultValue);
	}

	public static void putLong(String key, long value)
	{
		preferences().edit().putLong(key, value).apply();
	}

	public static String getString(String key, String defaultValue)
	{
		return preferences().getString(key, defaultValue);
	}

	public static void putString(String key, String value)
	{
		preferences().edit().putString(key, value).apply();
	}

	/**
	 * Stores a boolean, number or string under its own type; other values are stored as
	 * serialized objects.
	 */
	public static void putValue(String key, Object value)
	{
		// Only whole-number types are widened to long, so putValue(k, 3) stores the long 3, which
		// must be read back with getLong; Float and Double fall through to putObject and are
		// stored serialized.
		if (value instanceof Boolean)
			putBoolean(key, (Boolean) value);
		else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			putLong(key, ((Number) value).longValue());
		else if (value instanceof String)
			putString(key, (String) value);
		else
			putObject(key, value);
	}

	/**
	 * The list order is not kept; a missing key gives null.
	 */
	public static List<String> getStringList(String key)
	{
		Set<String> values = preferences().getStringSet(key, null);
		// Copying the set into a new list gives the caller a list it can change without touching
		// the set that getStringSet returned.
		return (values == null) ? null : new ArrayList<String>(values);
	}

	public static void putStringList(String key, List<String> values)
	{
		// A null list removes the key, so a later getStringList gives null; otherwise duplicates
		// collapse in the HashSet, so ["a", "a", "b"] reads back as two entries.
		if (values == null)
			preferences().edit().remove(key).apply();
		else
			preferences().edit().putStringSet(key, new HashSet<String>(values)).apply();
	}

	/**
	 * A missing key, or a value that can no longer be read, gives defaultValue.
	 */
	public static Object getObject(String key, Object defaultValue)
	{
		String encoded = preferences().getString(key, null);
		if (encoded == null)
			return defaultValue;

		try
		{
			// NO_WRAP matches the flag putObject encodes with; a malformed string or a class that
			// fails to deserialize throws into the catch below.
			byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try
			{
				return in.readObject();
			}
			finally
			{
				// Closing in finally releases the stream whether readObject returns or throws.
				in.close();
			}
		}
		catch (Exception e)
		{
			RtLogger.errorWithThrowable("RP-Application", "PreferenceStore: can't read " + key, e);
			return defaultValue;
		}
	}

	/**
	 * A null value removes the key.
	 */
	public static void putObject(String key, Object value)
	{
		if (value == null)
		{
			preferences().edit().remove(key).apply();
			return;
		}

		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// A value that is not Serializable fails this cast, and the exception is caught and
			// logged, so nothing is written and any earlier value under the key stays.
			out.writeObject((Serializable) value);
			// Closing flushes the object stream's buffered data into bytes; toByteArray before
			// that could miss the end of the serialized form.
			out.close();
			preferences().edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
		}
		catch (Exception e)
		{
			RtLogger.errorWithThrowable("RP-Application", "PreferenceStore: can't write " + key, e);
		}
	}
}
