/*
 * Wraps a card reader SDK and turns its callbacks into a Status that is reported through
 * Callbacks. The owner calls onCreate first to build the reader and load its XML configuration on
 * a background thread. onResume registers for messages after 500 ms, beginSwipe asks for a card,
 * onPause unregisters and onDestroy releases the reader. On failure code 2, a profile saved for
 * this device model is reused or auto-configuration runs; the resulting profile is stored per
 * model and used to connect after 500 ms. Card data is converted to a Tender and passed on.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.britebex.models.Tender;
import com.britebex.swiper.BritebexSwiper;
import com.britebex.swiper.UniMagSwiper;
import com.britebex.swiper.unimag.CardData;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.AutoConfigDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UniMagSwipe implements uniMagReaderToolsMsg, uniMagReaderMsg {

    /**
     * Null after onDestroy. connectRunnable and the failure handler check it before use.
     */
    private uniMagReader reader;
    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * new Handler() binds to the looper of the constructing thread, so this object must be created
     * on a thread that has one.
     */
    private Handler handler = new Handler();
    /**
     * The profile used to connect, taken either from the per-model store or from
     * auto-configuration.
     */
    private StructConfigParameters configParameters;
    protected Callbacks callbacks;
    private static final String configFileName = "idt_unimagcfg_default.xml";
    /**
     * The last value passed to updateStatus. onReceiveMsgTimeout reads it to tell whether a swipe
     * was being processed.
     */
    protected Status status;

    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // onDestroy clears only mainHandler, so this runnable can still run later on handler;
            // the null check skips the connect if the reader is already released.
            if (reader != null) {
                reader.connectWithProfile(configParameters);
            }
        }
    };

    UniMagSwipe(Context context) {
        this.context = context;
    }

    public static UniMagSwipe with(Context context) {
        return new UniMagSwipe(context);
    }

    public void onCreate() {
        reader = new uniMagReader(this, context, uniMagReader.ReaderType.UM_II);
        // reader must already exist, because the loader thread started here calls it.
        loadConfiguration();

        uniMagSDKTools sdkTool = new uniMagSDKTools(this, context);
        sdkTool.setUniMagReader(reader);
        reader.setSDKToolProxy(sdkTool.getSDKToolProxy());
    }

    public void onResume() {
        // register on the main thread after a short delay
        mainHandler.postDelayed(() ->{
            // reader must be non-null, so onResume belongs between onCreate and onDestroy.
            reader.registerListen();
        }, 500);
    }

    public void onPause() {
        // Removes a registration that is still pending, so a pause within 500 ms of a resume does
        // not register after this unregister.
        mainHandler.removeCallbacksAndMessages(null);
        reader.unregisterListen();
    }

    protected void updateStatus(Status status) {
        this.status = status;

        if (callbacks != null) {
            callbacks.onStatusChange(status);
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        reader.stopSwipeCard();
        reader.release();
        reader = null;
    }

    private void loadConfiguration() {
        // The copy happens on the calling thread. The path may be null if copying failed, and it
        // is still handed to the loader.
        final String configFileNamePath = copyConfigFile();
        try {
            // load the XML configuration off the UI thread
            Thread thread = new Thread(() -> {
                reader.setXMLFileNameWithPath(configFileNamePath);
                reader.loadingConfigurationXMLFile(true);
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //copy configuration file from raw resource idt_unimagcfg_default to idt_unimagcfg_default.xml
    // and return file path, or null if it does not exist
    private String copyConfigFile() {
        String filePath = null;

        try {
            InputStream in = context.getResources().openRawResource(R.raw.idt_unimagcfg_default);
            // available() is taken as the whole size of the raw resource, and a single read fills
            // the buffer.
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();

            // The old copy is removed and rewritten on every call, so the file matches the
            // packaged resource.
            context.deleteFile(configFileName);
            FileOutputStream fos = context.openFileOutput(configFileName, Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();

            // Parent path plus name gives the files directory's own path. If getFilesDir() is
            // D/files, the result is D/files/idt_unimagcfg_default.xml.
            String packageName = context.getFilesDir().getParent();
            String libraryName = context.getFilesDir().getName();

            String configFilePath = packageName + File.separator + libraryName;
            filePath = configFilePath + File.separator + configFileName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null is returned both when copying threw before the path was set and when the written
        // file is not found.
        if (!fileExists(filePath)) {
            return null;
        }

        return filePath;
    }

    private boolean fileExists(String path) {
        if (path == null) {
            return false;
        }

        File file = new File(path);
        return file.exists();
    }

    public BritebexSwiper.Type getType() {
        return BritebexSwiper.Type.UNI_MAG;
    }

    public void beginSwipe() {
        reader.startSwipeCard();
    }

    @Override
    public void onReceiveMsgToConnect() {
        updateStatus(Status.CONNECTING);
    }

    @Override
    public void onReceiveMsgConnected() {
        updateStatus(Status.CONNECTED);
    }

    @Override
    public void onReceiveMsgDisconnected() {
        updateStatus(Status.DISCONNECTED);
    }

    @Override
    public void onReceiveMsgTimeout(String s) {
        //change to connected state
        if (callbacks != null && status != null && status == Status.PROCESSING) {
            callbacks.onTimeOut(s);
        }

        // Every timeout ends in CONNECTED, so beginSwipe can be called again.
        updateStatus(Status.CONNECTED);
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        updateStatus(Status.READY_FOR_CARD);
    }

    @Override
    public void onReceiveMsgCardData(byte swipeStatus, byte[] bytes) {
        // The status is set before the data is handed over, so callbacks see CONNECTED when they
        // receive the card.
        updateStatus(Status.CONNECTED);

        if (callbacks != null) {
            callbacks.onCardData(UniMagSwiper.from(new CardData(bytes)));
        }
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        updateStatus(Status.PROCESSING);
    }

    @Override
    public void onReceiveMsgSDCardDFailed(String s) {
        updateStatus(Status.ERROR);
    }

    @Override
    public void onReceiveMsgFailureInfo(int i, String s) {
        Log.e("UniMagSwipe", "Error(" + i + "): " + s);

        // Code 2 starts profile recovery; any other code becomes an ERROR status.
        if (i == 2) {
            // reuse a stored profile for this device model, otherwise run auto config
            StructConfigParameters savedParameters = AutoConfigDB.getInstance(context).geConfigParameters(Build.MODEL);
            if (savedParameters == null) {
                if (reader != null) {
                    String filePath = copyConfigFile();
                    // The result of auto-configuration arrives in onReceiveMsgAutoConfigCompleted.
                    reader.startAutoConfig(filePath, true);
                }
            }  else {
                configParameters = savedParameters;
                handler.postDelayed(connectRunnable, 500);
            }
        } else {
            updateStatus(Status.ERROR);
        }
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i) {
        Log.d("UniMagSwipe", "v = " + i);
        if (callbacks != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Progress is forwarded only while the AudioManager reports a wired headset plugged
            // in.
            if (audioManager.isWiredHeadsetOn()) {
                callbacks.onDownloading(i);
            }
        }
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters structConfigParameters) {
        Log.d("UniMagSwipe", "A profile has been found, trying to connect...");
        // The profile is stored before connecting, so the next code-2 failure on this model reuses
        // it instead of running auto-configuration again.
        AutoConfigDB.getInstance(context).addConfigParameter(Build.MODEL, structConfigParameters);
        configParameters = structConfigParameters;
        updateStatus(Status.COMPLETED);

        // Connects after 500 ms through connectRunnable, the same path used for a saved profile.
        handler.postDelayed(connectRunnable, 500);
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i, double v, String s) {

    }

    @Override
    public void onReceiveMsgChallengeResult(int i, byte[] bytes) {

    }

    @Override
    public void onReceiveMsgCommandResult(int i, byte[] bytes) {

    }

    @Override
    public boolean getUserGrant(int i, String s) {
        // Grants request kinds 0, 1, 2 and 4 and refuses every other value; for example,
        // getUserGrant(3, s) returns false.
        boolean result = false;

        switch (i)
        {
            case 0:
            case 1:
            case 2:
                result = true;
                break;
            case 3:
                break;
            case 4:
                result = true;
                break;
            case 5:
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {

    }

    @Override
    public void onReceiveMsgUpdateFirmwareProgress(int i) {

    }

    @Override
    public void onReceiveMsgUpdateFirmwareResult(int i) {

    }

    public enum Status {
        DISCONNECTED,
        DOWNLOAD,
        COMPLETED,
        CONNECTING,
        CONNECTED,
        READY_FOR_CARD,
        PROCESSING,
        ERROR
    }

    /**
     * onDownloading receives the auto-configuration progress values, and onTimeOut receives the
     * SDK's timeout message text.
     */
    public static interface Callbacks {
        void onStatusChange(Status status);
        void onCardData(Tender tender);
        void onTimeOut(String message);
        void onDownloading(int progress);
    }
}
