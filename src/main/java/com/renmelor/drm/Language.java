/*
 * Loads one locale's asset file into a shared static array, one string per line, and serves lines
 * by index.
 */
package com.renmelor.drm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The licence alert's strings, one per line in assets/multilang/LOCALE.txt: 0 the title, 1 the
 * message, 2 the button.
 */
public class Language {

	/**
	 * Shared by all instances; a failed load keeps the previous strings.
	 */
	private static String[] strings = new String[0];

	public boolean loadStrings(String locale)
	{
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					CarrierDRM.getInstance().getAssets().open(CarrierDRM.RESOURCES_PATH + locale + ".txt"), "UTF-8"));
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			strings = lines.toArray(new String[0]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getString(int id)
	{
		// A negative id throws ArrayIndexOutOfBoundsException.
		return id < strings.length ? strings[id] : "";
	}
}
