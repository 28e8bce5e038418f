/*
 * Ties the IDTech uniMag reader to the BritebexSwiper lifecycle. onCreate builds the reader with
 * this class as its message callback and starts loading an XML config copied from a raw resource
 * into the cache directory. onResume registers listening after a delay, and onPause and onDestroy
 * cancel that pending registration before unregistering or releasing the reader. beginSwipe and
 * endSwipe forward to the reader, the reader's callbacks are mapped onto Status values, and card
 * bytes are converted by from() before reaching the listener.
 */
package com.britebex.swiper;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.britebex.models.BillingAddress;
import com.britebex.models.BritebexCard;
import com.britebex.models.SwipedCard;
import com.britebex.swiper.unimag.CardData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * IDTech uniMag audio reader. Status follows the reader callbacks, and each swipe is turned into a
 * BritebexCard by from().
 */
public class UniMagSwiper extends BritebexSwiper implements uniMagReaderMsg
{

    private static final String TAG = "UniMagSwiper";

    private static final String configResourceName = "idt_unimagcfg_default";
    private static final String configFileName = configResourceName + ".xml";

    /**
     * Exists only between onCreate and onDestroy; every lifecycle and swipe method dereferences
     * it, so onCreate must come first.
     */
    private uniMagReader  reader;
    /**
     * Bound to the main looper, so the delayed registerListen runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    UniMagSwiper() {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        reader = new uniMagReader(this, context);
        loadConfig();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is deferred by 500 ms; onPause removes it if it has not yet run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reader.registerListen();
            }
        }, 500);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pending callbacks are cleared first so a registration queued by onResume cannot run
        // after unregisterListen.
        handler.removeCallbacksAndMessages(null);
        reader.unregisterListen();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        reader.release();
        reader = null;
    }

    /**
     * The raw resource is copied into the cache only when no cached file exists; later runs reuse
     * the cached copy as it is. A missing resource sets ERROR and returns. On success no status is
     * set here, and the file is loaded on a new thread.
     */
    private void loadConfig()
    {
        File outputFile = null;
        File cacheDir = context.getCacheDir();
        outputFile = new File(cacheDir, configFileName);
        if (!outputFile.exists())
        {
            if (!copyConfigTo(outputFile)) {
                Log.e(TAG, "Couldn't locate a config.  Place the default at " +
                        "res/raw/" + configResourceName + ".xml");
                setStatus(Status.ERROR);
                return;
            }
        }
        try
        {
            // Run this on a separate thread.
            Log.d(TAG, "Opening " + outputFile.getCanonicalPath());
            // getCanonicalPath can throw an IOException, which the catch below turns into ERROR.
            final String configPath = outputFile.getCanonicalPath();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Run config import.
                    reader.setXMLFileNameWithPath(configPath);
                    reader.loadingConfigurationXMLFile(true);
                }
            }).start();
        } catch (final Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG,"Couldn't locate a config.  Place the default at " +
                    "res/raw/" + configResourceName + ".xml");
            setStatus(Status.ERROR);
        }
    }

    /**
     * Looks up the raw resource by name; an id of 0 means it was not found and returns false. The
     * target file is overwritten, and any exception while copying also returns false.
     */
    private boolean copyConfigTo(File file){
        final int resourceID = context.getResources().getIdentifier(configResourceName, "raw", context.getPackageName());
        if (resourceID != 0) {
            try {
                InputStream in = context.getResources().openRawResource(resourceID);
                int length = in.available();
                byte[] bytes = new byte[length];
                in.read(bytes);
                in.close();

                FileOutputStream out = new FileOutputStream(file, false);
                out.write(bytes);
                out.close();

                return true;
            } catch (Exception ioex) {
                ioex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public Type getType(){
        return Type.UNI_MAG;
    }

    @Override
    public void beginSwipe(){
        reader.startSwipeCard();
    }

    @Override
    public void endSwipe(){
        reader.stopSwipeCard();
    }

    @Override
    public boolean getUserGrant(int i, String s) {
        // Every grant request from the reader library is approved.
        return true;
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters structConfigParameters) {

    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i) {

    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i, double v, String s) {

    }

    @Override
    public void onReceiveMsgCommandResult(int i, byte[] bytes) {

    }

    @Override
    public void onReceiveMsgConnected() {
        setStatus(Status.CONNECTED);
    }

    @Override
    public void onReceiveMsgDisconnected() {
        setStatus(Status.DISCONNECTED);
    }

    @Override
    public void onReceiveMsgTimeout(String s) {
        // A timeout returns the status to CONNECTED, the idle state, instead of ERROR.
        setStatus(Status.CONNECTED);
    }

    @Override
    public void onReceiveMsgToConnect() {
        setStatus(Status.CONNECTING);
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {

    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        setStatus(Status.READY_FOR_CARD);
    }

    @Override
    public void onReceiveMsgCardData(byte flagOfcardData, final byte[] cardData)
    {
        // Status goes back to CONNECTED before the data is converted; with no listener the swipe
        // is dropped.
        setStatus(Status.CONNECTED);
        if (listener != null) {
            listener.onCardData(UniMagSwiper.from(new CardData(cardData)));
        }
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        setStatus(Status.PROCESSING);
    }

    @Override
    public void onReceiveMsgSDCardDFailed(String s) {
        setStatus(Status.ERROR);
    }

    @Override
    public void onReceiveMsgFailureInfo(int errorCode, String errorMessage)
    {
        Log.e(TAG, "Error(" + errorCode + "): " + errorMessage);
        setStatus(Status.ERROR);
    }

    // region Convert to card
    public static BritebexCard from(CardData source)
    {
        BritebexCard target;
        // Encrypted data becomes a SwipedCard whose track data is "Shuttle:MagSwipe:" followed by
        // the hex bytes. Unencrypted data gives a plain BritebexCard with no track data.
        if (source.isDataEncrypted()) {
            target = new SwipedCard();

            StringBuffer sb = new StringBuffer();
            // Each byte becomes two lowercase hex digits, so bytes {0x1F, 0x80} give
            // "Shuttle:MagSwipe:1f80".
            for (int i = 0; i < source.getByteData().length; i++) {
                sb.append(String.format("%02x", source.getByteData()[i]));
            }

            ((SwipedCard)target).setTrackData("Shuttle:MagSwipe:" + sb.toString());
        } else {
            target = new BritebexCard();
        }

        // Track 1 is split at its delimiters. The PAN runs from index 2 to the first '^', the last
        // name runs to '/', the first name runs to the next '^', and the expiry runs to '*'. A
        // missing delimiter ends the parse early, keeping the fields read so far.
        final String trackData = source.getT1DataAscii();
        // "%B4111^DOE /JOHN^2512*" gives card number "4111", last name "DOE", first name "JOHN"
        // and expiry "2512".
        if (trackData != null) {
            int caretIndex = trackData.indexOf("^");
            // Also covers a missing '^' (index -1); the card number skips the first two characters
            // of the track.
            if (caretIndex < 2) return target;
            target.setCardNumber(trackData.substring(2, caretIndex));

            BillingAddress address = new BillingAddress();
            int slashIndex = trackData.indexOf("/", caretIndex);
            if (slashIndex < 0) return target;
            address.setLastName(trackData.substring(caretIndex + 1,slashIndex).trim());

            caretIndex = trackData.indexOf("^", slashIndex);
            if (caretIndex < 0) return target;
            address.setFirstName(trackData.substring(slashIndex+1,caretIndex).trim());

            // The address is attached only after both names are found, so an early return leaves
            // the card without an address.
            target.setAddress(address);

            int endIndex = trackData.indexOf("*", caretIndex);
            if (endIndex < 0) return target;
            String expiry = trackData.substring(caretIndex+1,endIndex);
            // Expiry is reordered from YYMM to MMYY, so "2512" becomes "1225"; any other length
            // leaves the expiration unset.
            if (expiry.length() == 4) {
                target.setCardExpiration(expiry.substring(2) + expiry.substring(0,2));
            }
        }
        return target;
    }
    // endregion

}
