/*
 * Resolves a parsed phone number to a Country by reading the countries.dat asset one line at a
 * time and returning the first entry that matches. The area codes in the static block decide
 * whether a country-code-1 number matches a priority-1 entry; otherwise the priority-0 entry for
 * the code wins.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.util.SparseArray;

import com.google.i18n.phonenumbers.Phonenumber;
import com.mivitra.taxidriver.client.core.model.Country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeSet;

@SuppressWarnings("unused")
public class PhoneUtils
{
	/**
	 * Three-digit area code prefixes, checked against the start of a country-code-1 national
	 * number.
	 */
	protected static final TreeSet<String> canadianAreaCodes = new TreeSet<>();

	static
	{
		// Canadian area codes within country code 1
		canadianAreaCodes.add("204");
		canadianAreaCodes.add("236");
		canadianAreaCodes.add("249");
		canadianAreaCodes.add("250");
		canadianAreaCodes.add("289");
		canadianAreaCodes.add("306");
		canadianAreaCodes.add("343");
		canadianAreaCodes.add("365");
		canadianAreaCodes.add("387");
		canadianAreaCodes.add("403");
		canadianAreaCodes.add("416");
		canadianAreaCodes.add("418");
		canadianAreaCodes.add("431");
		canadianAreaCodes.add("437");
		canadianAreaCodes.add("438");
		canadianAreaCodes.add("450");
		canadianAreaCodes.add("506");
		canadianAreaCodes.add("514");
		canadianAreaCodes.add("519");
		canadianAreaCodes.add("548");
		canadianAreaCodes.add("579");
		canadianAreaCodes.add("581");
		canadianAreaCodes.add("587");
		canadianAreaCodes.add("604");
		canadianAreaCodes.add("613");
		canadianAreaCodes.add("639");
		canadianAreaCodes.add("647");
		canadianAreaCodes.add("672");
		canadianAreaCodes.add("705");
		canadianAreaCodes.add("709");
		canadianAreaCodes.add("742");
		canadianAreaCodes.add("778");
		canadianAreaCodes.add("780");
		canadianAreaCodes.add("782");
		canadianAreaCodes.add("807");
		canadianAreaCodes.add("819");
		canadianAreaCodes.add("825");
		canadianAreaCodes.add("867");
		canadianAreaCodes.add("873");
		canadianAreaCodes.add("902");
		canadianAreaCodes.add("905");
	}

	public static Country getCountryByCode(Phonenumber.PhoneNumber phoneNumber, Context context) {
		BufferedReader reader = null;
		try {
			SparseArray<ArrayList<Country>> data = new SparseArray<>();
			int index = 0;
			// Each line is parsed into a Country together with its zero-based line index, and the
			// file is read as UTF-8.
			reader = new BufferedReader(new InputStreamReader(context.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));

			String line;
			while ((line = reader.readLine()) != null) {
				Country c = new Country(line, index);
				ArrayList<Country> list = data.get(c.getCountryCode());
				if (list == null) {
					data.put(c.getCountryCode(), list = new ArrayList<>());
				}
				list.add(c);

				if (c.getCountryCode() == phoneNumber.getCountryCode())
				{
					if (phoneNumber.getCountryCode() == 1)
					{
						// For national number 4161234567 the prefix is "416", which is in the set,
						// so the first priority-1 entry with code 1 is returned.
						String areaCode = String.valueOf(phoneNumber.getNationalNumber());
						if (areaCode.length() >= 3)
						{
							areaCode = areaCode.substring(0, 3);
							if(canadianAreaCodes.contains(areaCode) && c.getPriority() == 1)
							{
								return c;
							}
						}
					}
					// File order matters: if a priority-0 entry with code 1 appears before the
					// priority-1 one, it is returned even for a listed area code.
					if (c.getPriority() == 0)
					{
						return c;
					}
				}
				index++;
			}
			// Returns null when no line matches; any read or parse error also gives null, and the
			// finally block closes the reader on every path.
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ignored) {
			}
		}
	}
}
