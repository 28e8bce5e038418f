// Stands for the listener of IDTech's uniMag reader.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgAutoConfigProgress(int percent);

    void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    void onReceiveMsgCommandResult(int commandId, byte[] data);

    boolean getUserGrant(int type, String message);

    void onReceiveMsgToCalibrateReader();
}
