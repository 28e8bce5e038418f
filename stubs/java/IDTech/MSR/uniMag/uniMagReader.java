// Stands for IDTech's uniMag audio-jack card reader; swipe() plays a card through it.
// It doesn't encrypt. By its convention, a frame is IDTech's encrypted layout (STX, the track lengths
// in bytes 5 to 7, the masked track 1 from byte 10), and the part after the masked track 1 carries
// the clear track 1, "%B{PAN}^NAME^YYMM...?", where the real reader has the encrypted tracks. The
// dispatch stand-in reads the card from there.
package IDTech.MSR.uniMag;

import android.content.Context;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.io.File;

public class uniMagReader {
    public enum ReaderType { UM_II }

    // The reader waiting for a card, if any.
    private static volatile uniMagReader swiping;

    private final uniMagReaderMsg listener;
    private String configPath;
    private StructConfigParameters profile;
    private Object sdkToolProxy;

    public uniMagReader(uniMagReaderMsg listener, Context context) {
        this.listener = listener;
    }

    public uniMagReader(uniMagReaderMsg listener, Context context, ReaderType type) {
        this.listener = listener;
    }

    /**
     * Plays a card swiped through the reader that is waiting for one. Returns false when no reader
     * is waiting.
     */
    public static boolean swipe(byte[] cardData) {
        uniMagReader reader = swiping;
        if (reader == null) {
            return false;
        }
        swiping = null;
        reader.listener.onReceiveMsgProcessingCardData();
        reader.listener.onReceiveMsgCardData((byte) 0, cardData);
        return true;
    }

    // The reader is on the jack, so it connects as soon as it is listened to.
    public void registerListen() {
        listener.onReceiveMsgToConnect();
        listener.onReceiveMsgConnected();
    }

    public void unregisterListen() {
        stopSwipeCard();
        listener.onReceiveMsgDisconnected();
    }

    public void connectWithProfile(StructConfigParameters profile) {
        this.profile = profile;
        listener.onReceiveMsgToConnect();
        listener.onReceiveMsgConnected();
    }

    public void setXMLFileNameWithPath(String path) {
        configPath = path;
    }

    public boolean loadingConfigurationXMLFile(boolean update) {
        // This stub only checks that the file exists, whereas the library's reader parses the XML
        // configuration and reports whether it loaded.
        return configPath != null && new File(configPath).exists();
    }

    // The stand-in reader needs no profile search.
    public void startAutoConfig(String path, boolean update) {
        // The stub only stores the path and never calls the auto-config progress or completed
        // callbacks, which the library's reader calls as its search runs.
        configPath = path;
    }

    public void setSDKToolProxy(Object proxy) {
        sdkToolProxy = proxy;
    }

    public void startSwipeCard() {
        swiping = this;
        listener.onReceiveMsgToSwipeCard();
    }

    public void stopSwipeCard() {
        if (swiping == this) {
            swiping = null;
        }
    }

    public void release() {
        stopSwipeCard();
    }
}
