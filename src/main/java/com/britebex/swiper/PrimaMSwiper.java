/*
 * Drives an audio-jack card reader through the Datecs library. A headset-plug broadcast, listened
 * for only while resumed, starts a background task that powers the reader, reads its identity and
 * firmware, and caches them as an XML device fragment in deviceInfo. beginSwipe starts a read task
 * only once that fragment exists. The read task waits for a swipe, builds a Card element from the
 * financial card data, wraps it with the device fragment in a datacs element, and hands a
 * PrimaCard to the listener on the main thread. Each task powers the reader on, then powers it off
 * and closes it in its finally block, and reports status through setStatus.
 */
package com.britebex.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.britebex.swiper.prima.PrimaCard;
import com.britebex.swiper.unimag.CardData;
import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderManager;

import java.io.IOException;

@SuppressWarnings("unused")
public class PrimaMSwiper extends BritebexSwiper {

    private static final String logTag = "PrimaMSwiper";

    /*
    The XML definitions of the PRIMA response string
    Top level datacs
     */
    private static final String datacsFormat = "<datacs Ver=\"1.0\">%s%s</datacs>";
    /*
    device info
     */
    private static final String deviceFormat = "<Dvc DvcType=\"%s\" DvcHV=\"%s\" DvcSN=\"%s\" DvcFV=\"%.2f\"></Dvc>";
    /*
    Card info
     */
    private static final String cardFormat = "<Card ECData=\"%s\" EFormat=\"%d\"%s></Card>";
    /**
     * Optional attribute fragments appended into the trailing %s of cardFormat; each starts with a
     * space so the attributes stay separated inside the Card tag.
     */
    private static final String holderFormat = " CHolder=\"%s\"";
    private static final String panFormat = " MskPAN=\"%s\"";
    /**
     * The year comes first and then the month, so year 25 with month "03" gives Exp="2503".
     */
    private static final String expiryFormat = " Exp=\"%s%s\"";

    /*
    device info
     */
    private String deviceInfo;

    /*
    Asynchronous card reading task
     */
    private PrimaReadTask readTask;
    /**
     * Registered on every onResume and unregistered on onPause, so plug events are only seen while
     * the swiper is resumed.
     */
    private final HeadsetReceiver headsetReceiver = new HeadsetReceiver();

    PrimaMSwiper() {
    }

    @Override
    public Type getType() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws if the receiver is not currently registered; that case is
            // logged as a warning and not propagated.
            context.unregisterReceiver(headsetReceiver);
        } catch (Exception ex) {
            Log.w(logTag, ex.getMessage());
        }
    }

    @Override
    public void beginSwipe() {
        // start the audio card reader task when we can be certain it will work

        if (deviceInfo != null) {
            // deviceInfo is non-null only after a successful PrimaInfoTask, so beginSwipe does
            // nothing until the reader has been identified. Each call replaces readTask with a new
            // task.
            readTask = new PrimaReadTask();
            readTask.execute();
        }
    }

    @Override
    public void endSwipe() {
        // cancel the running reader task
        if (readTask != null) readTask.cancel(false);
    }


    /**
     * Treats the jack as a reader only when state is 1 and microphone is 1. Plain headphones
     * (state 1, microphone 0) give DISCONNECTED and clear deviceInfo.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = false;

            switch (intent.getIntExtra("state", 0)) {
                case 0:
                    // Headset is unplugged
                    isConnected = false;
                    break;
                case 1:
                    // Headset is plugged
                    isConnected = true;
                    break;
            }

            // Also check if this is a microphone
            switch (intent.getIntExtra("microphone",0)) {
                case 1:
                    // Headset has a microphone
                    isConnected = isConnected && true;
                    break;

                default:
                    isConnected = false;
                    break;
            }

            // CONNECTING holds until PrimaInfoTask's handleInfo moves the status to CONNECTED or
            // ERROR.
            PrimaMSwiper.this.setStatus(isConnected ? Status.CONNECTING : Status.DISCONNECTED);
            Log.d(logTag, "Swiper Status: " + status);

            if (isConnected) {
                new PrimaInfoTask().execute();
            } else {
                deviceInfo = null;
            }
        }
    }

    private class PrimaInfoTask extends AsyncTask<Void, Void, String> {
        private AudioReader reader;

        @Override
        protected String doInBackground(Void... params) {
            return readDeviceInfo(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleInfo(s);
        }

        /**
         * Runs on the background thread and returns the formatted Dvc element, or null if any
         * reader call or the firmware parse fails.
         */
        protected String readDeviceInfo(Void... params) {
            String deviceInfo;
            try {
                reader = AudioReaderManager.getReader(context);
                log("Power on swiper…");
                reader.powerOn();

                AudioReader.Identification device = reader.getIdent();
                log("device.name: '" + device.name + "'");
                log("device.version: " + device.version);
                String deviceSerial = reader.getSerialNumber();
                log("device.serial: " + deviceSerial);

                AudioReader.EMSRInformation emsrInfo = reader.emsrGetInformation();
                log("info.name: " + emsrInfo.name);
                log("info.serial: " + emsrInfo.serial);
                log("info.version: " + emsrInfo.version);

                // A non-numeric version throws NumberFormatException, which is not an IOException.
                // It is caught below like an IOException, so no device info is stored.
                float deviceFirmware = Float.parseFloat(emsrInfo.version);

                // Firmware "1.5" is parsed to 1.5f and printed by %.2f as DvcFV="1.50"; the device
                // name is trimmed of surrounding spaces.
                deviceInfo = String.format(
                        PrimaMSwiper.deviceFormat,
                        device.name.trim(),
                        device.version,
                        deviceSerial,
                        deviceFirmware);
            } catch (IOException | NumberFormatException ex) {
                ex.printStackTrace();
                deviceInfo = null;
            } finally {
                // Runs on success and failure alike, so the reader is always powered off and
                // closed before the task ends.
                if (reader != null) {
                    try {
                        Log.d(logTag, "Power off reader");
                        reader.powerOff();
                        reader.close();
                        reader = null;
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                    }
                }
            }

            return deviceInfo;
        }

        protected void handleInfo(String deviceInfo) {
            log("Device: " + deviceInfo);
            // Runs on the main thread; a null result leaves deviceInfo null, sets ERROR, and keeps
            // beginSwipe inert.
            PrimaMSwiper.this.deviceInfo = deviceInfo;

            PrimaMSwiper.this.setStatus((PrimaMSwiper.this.deviceInfo != null)?BritebexSwiper.Status.CONNECTED:BritebexSwiper.Status.ERROR);
        }
    }

    /**
     * The progress type is Status, so readCard reports each stage through publishProgress and
     * onProgressUpdate applies it on the main thread.
     */
    private class PrimaReadTask extends AsyncTask<Void, BritebexSwiper.Status, PrimaCard> {
        private AudioReader reader;

        @Override
        protected PrimaCard doInBackground(final Void... params) {
            return readCard(params);
        }

        @Override
        protected void onPostExecute(PrimaCard card) {
            handleCard(card);
        }

        @Override
        protected void onProgressUpdate(BritebexSwiper.Status... status){
            updateStatus(status);
        }

        protected PrimaCard readCard(final Void... params) {
            String cardData;
            PrimaCard primaCard;
            publishProgress(BritebexSwiper.Status.CONNECTED);
            try {
                reader = AudioReaderManager.getReader(context);

                log("Power on swiper…");
                reader.powerOn();

                reader.setMagneticCardMode(3, 1, 1, 1);

                reader.setMagneticCardMaskMode(true, 4, 4);

                log("Wait for card swipe…");
                publishProgress(BritebexSwiper.Status.READY_FOR_CARD);
                // Blocks this background thread until a card is read, the wait ends, or an
                // IOException is thrown.
                AudioReader.CardInfo info = reader.waitForCard(10000);
                publishProgress(BritebexSwiper.Status.PROCESSING);

                // Only card type 0 is turned into a PrimaCard; any other type yields null, which
                // handleCard reports as ERROR.
                switch (info.cardType) {
                    case 0:
                        AudioReader.FinancialCard financialCard = reader.getFinancialCardData();
                        primaCard = new PrimaCard();
                        StringBuilder cardDetails = new StringBuilder();

                        if (financialCard.holder != null) {
                            String holder = financialCard.holder;
                            // A holder of "DOE/JOHN" becomes "JOHN DOE"; a name with no slash is
                            // used unchanged.
                            String[] holderNames = financialCard.holder.split("/");
                            if (holderNames.length > 1) {
                                holder = String.format("%s %s", holderNames[1], holderNames[0]);
                            }

                            cardDetails.append(String.format(holderFormat, holder));
                        }

                        if (financialCard.number != null) {
                            cardDetails.append(String.format(panFormat, financialCard.number));
                            primaCard.setCardNumber(financialCard.number);
                        }

                        // Expiry is added only when both month and year are non-zero. Month 3 with
                        // year 25 gives Exp="2503" in the XML and "0325" as the card expiration.
                        if (financialCard.month != 0 && financialCard.year != 0) {
                            cardDetails.append(String.format(expiryFormat, financialCard.year, String.format("%02d", financialCard.month)));
                            primaCard.setCardExpiration(String.format("%02d%s", financialCard.month, financialCard.year));
                        }

                        // Financial card data is a byte array, not a string:
                        // byte 0 is the format and then the rest of
                        // the characters comprise the raw  track data.
                        //
                        int eFormat = financialCard.data[0] >>> 3;
                        // The first byte holds the format and is dropped from the track data; a
                        // 5-byte array gives 4 raw bytes. A first byte of 0x18 gives eFormat 3.
                        byte[] rawCardData = new byte[financialCard.data.length - 1];
                        System.arraycopy(financialCard.data, 1, rawCardData, 0, rawCardData.length);

                        // Insert the card data into the main format.
                        cardData = String.format(cardFormat,
                                byteStringFromData(rawCardData),
                                eFormat,
                                cardDetails.toString());

                        // The two hex conversions are compared only to log whether they agree; the
                        // card built here does not depend on the result.
                        CardData tmpCardData = new CardData(rawCardData);

                        if (tmpCardData.getStringData().equals(byteStringFromData(rawCardData))){
                            Log.i(logTag, "Conversion methods result the same.");
                        }else{
                            Log.w(logTag, "Conversion methods result in DIFFERENT strings!");
                        }

                        break;

                    default:
                        cardData = null;
                        primaCard = null;

                }

                // Without a card or a listener there is nothing to return
                if (primaCard != null && PrimaMSwiper.this.listener != null) {
                    // deviceInfo is read here on the background thread and placed before the Card
                    // element inside datacs.
                    cardData = String.format(datacsFormat, PrimaMSwiper.this.deviceInfo, cardData);
                    primaCard.setTrackData(cardData);
                } else {
                    primaCard = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                cardData = null;
                primaCard = null;
            } finally {
                // A cancelled task returns null even if a card was read.
                if (isCancelled()) {
                    cardData = null;
                    primaCard = null;
                }

                if (reader != null) {
                    try {
                        Log.d(logTag, "Power off reader");
                        reader.powerOff();
                        reader.close();
                        reader = null;
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                    }
                }
            }

            return primaCard;

        }

        protected void updateStatus(BritebexSwiper.Status... status){
            if (status != null) {
                // Several published statuses can arrive in one batch; only the last is applied, so
                // CONNECTED then READY_FOR_CARD leaves READY_FOR_CARD.
                BritebexSwiper.Status finalStatus = status[status.length - 1];
                PrimaMSwiper.this.setStatus(finalStatus);
            }

        }

        /**
         * A card sets CONNECTED before the listener is called. Clearing readTask lets endSwipe
         * skip a finished task.
         */
        protected void handleCard(PrimaCard primaCard) {
            if (primaCard != null) {
                PrimaMSwiper.this.setStatus(BritebexSwiper.Status.CONNECTED);
                if (PrimaMSwiper.this.listener != null) PrimaMSwiper.this.listener.onCardData(primaCard);
            } else {
                PrimaMSwiper.this.setStatus(isCancelled()?BritebexSwiper.Status.CONNECTED:BritebexSwiper.Status.ERROR);
            }

            readTask = null;
        }
    }

    private void log(String string) {
        Log.d(logTag, string);
    }

    /**
     * Each byte becomes two lowercase hex digits, and a negative byte prints as its unsigned
     * value, so {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static final String byteStringFromData(byte[] data)
    {
        final StringBuilder hex = new StringBuilder();
        for(byte b : data)
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

}
