// Stands for the listener of IDTech's uniMag firmware tools.
package IDTech.MSR.uniMag.UniMagTools;

public interface uniMagReaderToolsMsg {
    void onReceiveMsgChallengeResult(int result, byte[] data);

    void onReceiveMsgUpdateFirmwareProgress(int progress);

    void onReceiveMsgUpdateFirmwareResult(int result);
}
