package com.mivitra.taxidriver.client.feature.signin;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Listens for changes to an input field to format the currently edited
 * phone number using as-you-type formatting.
 */
public class PhoneNumberTextWatcher implements TextWatcher {
  /**
   * True while this watcher rewrites the text itself, so its own edit is not formatted again.
   */
  private boolean selfChange = false;
  private AsYouTypeFormatter formatter;
  /**
   * Set when a separator is typed or deleted. Formatting stays off until the field is empty.
   */
  private boolean resetPending;

  public boolean ismSelfChange() {
    return selfChange;
  }

  public void setmSelfChange(boolean selfChange) {
    this.selfChange = selfChange;
  }

  /**
   * Creates a new instance for the region of the default locale.
   */
  public PhoneNumberTextWatcher() {
    this(Locale.getDefault().getCountry());
  }

  /**
   * Creates a new instance.
   *
   * @param countryCode region code passed to the as-you-type formatter
   */
  public PhoneNumberTextWatcher(String countryCode) {
    if (countryCode == null) {
      throw new IllegalArgumentException();
    }
    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    formatter = util.getAsYouTypeFormatter(countryCode);
  }
  /**
   * Must be set before the first edit. afterTextChanged calls countryCode.length(), so a null
   * prefix ends in the catch block and leaves the text unformatted.
   */
  private String countryCode;

  /**
   * Sets the prefix that is put in front of the text before formatting
   * and removed from the formatted result.
   */
  public void setCountryCode(String countryCode) {
      this.countryCode = countryCode;
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // count is the number of characters about to be replaced. A separator among them means the
    // user is deleting formatting.
    if (selfChange || resetPending) {
      // Ignore reentrant calls.
      return;
    }
    // If the user manually deleted any non-dialable characters, clear the formatting
    if (count > 0 && containsSeparator(s, start, count)) {
      reset();
    }
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (selfChange || resetPending) {
      // Ignore reentrant calls.
      return;
    }
    // If the user inserted any non-dialable characters, clear the formatting
    if (count > 0 && containsSeparator(s, start, count)) {
      reset();
    }
  }

  @Override
  public synchronized void afterTextChanged(Editable s) {
      try {
          if (resetPending) {
              // Stays pending while any text remains. Emptying the field turns formatting back on.
              resetPending = s.length() != 0;
              return;
          }

          if (selfChange) {
              // Ignore reentrant calls.
              return;
          }
          Log.e("phoneNumber", "befor format " + s );
          String phone = formatDigits(countryCode + s, Selection.getSelectionEnd(s));
          // For prefixes longer than four characters, all spaces are stripped from the formatted
          // result.
          if (countryCode.length() > 4){
              phone = phone.replace(" ", "");
          }
          Log.e("phoneNumber", "affter format " + phone );

          if (phone != null) {
              int cursor = formatter.getRememberedPosition();
              selfChange = true;

              // Replace the text with the formatted number without the prefix.
              s.replace(0, s.length(), phone.replace(countryCode, ""), 0, phone.length() - countryCode.length());

              if (phone.equals(s.toString())) {
                  // Text was unchanged, so fix the cursor here.
                  Selection.setSelection(s, cursor);
              }
              selfChange = false;
          }
      } catch (Exception e){
          // Clears the flag so an exception in the middle of a replace does not leave later edits
          // ignored.
          selfChange = false;
          e.printStackTrace();
      }

  }

  /**
   * Feeds each non-separator of text to the formatter and returns the formatter output after the
   * last one, or null when there is none. Example: for "123" with cursorPosition 2, the '2' is
   * input with its position remembered.
   */
  private String formatDigits(CharSequence text, int cursorPosition) {
    // The cursor sits after the character at this index. Position 0 gives -1, which matches no
    // character.
    int cursorIndex = cursorPosition - 1;

    // Each call rebuilds the whole number from scratch.
    formatter.clear();

    // Whether the cursor sits right after the last examined non-separator
    boolean hasCursor = false;

    // The final formatted phone number
    String phoneNumber = null;

    // The last char that was examined
    char lastNonSeparator = 0;
    for (int i = 0, count = text.length(); i < count; ++i) {

      char c = text.charAt(i);
      if (PhoneNumberUtils.isNonSeparator(c)) {
        if (lastNonSeparator != 0) {
          phoneNumber = formatDigit(lastNonSeparator, hasCursor);
          hasCursor = false;
        }
        lastNonSeparator = c;
      }

      if (i == cursorIndex) {
        hasCursor = true;
      }
    }

    if (lastNonSeparator != 0) {
      // The last digit hasn't been formatted

      phoneNumber = formatDigit(lastNonSeparator, hasCursor);
    }

    return phoneNumber;
  }

  private String formatDigit(char c, boolean hasCursor) {
    return hasCursor ? formatter.inputDigitAndRememberPosition(c) : formatter.inputDigit(c);
  }

  private void reset() {
    resetPending = true;
    formatter.clear();
  }

  /**
   * Scans s from start up to, but not including, start + count.
   */
  private boolean containsSeparator(CharSequence s, int start, int count) {
    for (int i = start; i < start + count; ++i) {
      if (!PhoneNumberUtils.isNonSeparator(s.charAt(i))) {
        return true;
      }
    }

    return false;
  }
}
