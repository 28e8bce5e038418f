/*
 * Turns numbers and number text into display strings and back: plain and currency formatting,
 * finding where a number ends in text, comparing dotted version strings, formatting phone numbers,
 * mapping the ten listed digit characters to ASCII digits, and reading typed digits as a currency
 * amount. The currency methods all format with the locale from Constants.getSupportLocale and
 * resolve codes through getCurrency, which uses USD for an empty code and the locale's currency
 * for an unknown one.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mivitra.taxidriver.client.core.constants.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class NumberUtils
{

	/**
	 * formatText rejects input whose digit-only form has this many characters or more.
	 */
	private static final int maxDigits = 15;

	public static String roundNumber(double value)
	{
		// Shows at most two decimals and drops trailing zeros: 3.10 gives "3.1", 2.0 gives "2".
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		return decimalFormat.format(value);
	}

    public static String roundNumber(String currencyCode, double value)
    {
        Currency currency = getCurrency(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance(Constants.getSupportLocale());
        format.setCurrency(currency);
        return format.format(value);
    }
    
    public static String roundNumberNoISO(String currencyCode, double value)
    {
        Currency currency = getCurrency(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance(Constants.getSupportLocale());
        format.setCurrency(currency);
        // Removes the symbol from the formatted text; the spacing around it that the locale may
        // add is left as is.
        return format.format(value).replace(currency.getSymbol(), "");
    }


    public static Currency getCurrency(String currencyCode)
    {
        if(TextUtils.isEmpty(currencyCode)){
            currencyCode = "USD";
        }
        Currency currency;

        try
        {
            currency = Currency.getInstance(currencyCode);
        }
        catch(Exception e)
        {
            currency = NumberFormat.getCurrencyInstance(Constants.getSupportLocale()).getCurrency();
        }
        return currency;
    }

	/**
	 * Returns the index of the first character that is not a digit, '.' or ',' and is not followed
	 * by a digit. For "12.5 km" that is 4, the space. For "12a3" the 'a' is followed by a digit,
	 * so the scan goes on and returns the length, 4.
	 */
	public static int indexOfDigit(String value)
	{
		int index;
		for (index = 0; index < value.length(); index++)
		{
			if(!Character.isDigit(value.charAt(index)) && value.charAt(index) != '.' && value.charAt(index) != ',')
			{
				try
				{
					// On the last character, index+1 is out of range; the exception is caught and
					// the loop ends, so the result is the length.
					if(!Character.isDigit(value.charAt(index+1)))
					{
						return index;
					}

				}
				catch (Exception e)
				{
	                ThrowableExtension.printStackTrace(e);
				}
			}
		}
		return index;
	}

	/**
	 *
	 * @param value the value to round
	 * @param places : the number of digits
	 * @return the rounded value, or 0 when places is negative
     */
	public static double round(double value, int places) {
		if (places < 0)
			return 0;

		// new BigDecimal(double) keeps the exact binary value, and HALF_UP rounds that value.
		// round(1.25, 1) gives 1.3 and round(2.5, 0) gives 3.0, because both inputs are exact in
		// binary.
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);


		return bd.doubleValue();
	}
    /**
     * Compares tokens from the left and stops at the first difference. For server "2.10" and app
     * "2.9", 10 > 9, so the result is true. App tokens that are missing or not numeric count as 0,
     * but a non-numeric server token throws NumberFormatException.
     */
    public static boolean isOlderVersion(String serverVersion, String appVersion)
    {
        boolean older = false;
        String[] serverTokens = serverVersion.split("\\.");
        String[] appTokens = appVersion.split("\\.");
        int index = 0;
        for(String tCur: serverTokens)
        {
            int t1 = 0;
            try
            {
                t1 = Integer.parseInt(appTokens[index]);
            }
            catch (Exception ignored) {}
            int t2 =  Integer.parseInt(tCur);
            if(t2>t1)
            {
                older = true;
                break;
            }
            if(t2<t1) break;
            index++;
        }
        return older;
    }


	public static String getFormatPhoneNumber(String phone) {

		try
		{
			if(phone.startsWith("+1"))
			{
				//reformat phone number when country code = +1 (US & CA)
				try
				{
					// Spaces and dashes are removed first, so "+1 234-567-8901" becomes
					// "+12345678901" and parses as 2345678901, giving "(234)567-8901".
					phone = phone.replace(" ", "").replace("-","").trim();
					long value = Long.parseLong(phone.substring(2, phone.length()));
					// Zero-padding to ten digits keeps the three substrings valid for short input:
					// "+1234" becomes "0000000234" and then "(000)000-0234".
					DecimalFormat longerDecimalFormat  = new DecimalFormat("0000000000");
					String digits = longerDecimalFormat.format(value);
					MessageFormat form = new MessageFormat("({0}){1}-{2}");
					String phoneNumber = form.format(
							new String[]{digits.substring(0,3),
									digits.substring(3,6),
									digits.substring(6)
							}
					);
					return phoneNumber;
				}
				catch (Exception e)
				{
					ThrowableExtension.printStackTrace(e);
				}
			}
			else
			{
				// On API 21 and later, the number is formatted for the device's default country;
				// on older versions it is returned unchanged.
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  ? PhoneNumberUtils.formatNumber(phone,Locale.getDefault().getCountry()) : phone;
			}
		}
		catch (Exception e)
		{
			ThrowableExtension.printStackTrace(e);
		}
		// Reached when formatting fails. A +1 number comes back without its spaces and dashes,
		// because phone was already reassigned.
		return phone;
	}

	public static String replaceSaudi(String text) {
		return text.replace("٠", "0")
				.replace("١", "1")
				.replace("٢", "2")
				.replace("٣", "3")
				.replace("٤", "4")
				.replace("٥", "5")
				.replace("٦", "6")
				.replace("٧", "7")
				.replace("٨", "8")
				.replace("٩", "9");
	}

    public static String formatText(String val,String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Constants.getSupportLocale());
        // The number of decimals comes from the locale's default currency, not from the currency
        // argument, which only sets the symbol.
        int decimalDigits = format.getCurrency().getDefaultFractionDigits();
        int divisor = (int) Math.pow(10, decimalDigits);

        // Input is read as minor units. "12,34" and "1234" both become 1234, and with two decimals
        // that is 12.34. Input with no digits becomes 0.
        String clean = val.replaceAll("[^0-9]", "");
        if(TextUtils.isEmpty(clean)){
            clean = "0";
        }

        if(clean.length() >= maxDigits)
        {
            throw new IllegalArgumentException("Invalid "
                    + "amount of digits found (either zero or too many) in argument val");
        }

        Double doublePart = Double.valueOf(clean) / divisor;

        format.setCurrency(getCurrency(currency));

		return format.format(doublePart);
    }
}
