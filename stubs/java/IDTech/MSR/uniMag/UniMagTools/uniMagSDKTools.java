// Stands for IDTech's uniMag firmware tools, which the app only links to its reader.
package IDTech.MSR.uniMag.UniMagTools;

import android.content.Context;

import IDTech.MSR.uniMag.uniMagReader;

public class uniMagSDKTools {
    private final uniMagReaderToolsMsg listener;
    private uniMagReader reader;

    public uniMagSDKTools(uniMagReaderToolsMsg listener, Context context) {
        this.listener = listener;
    }

    public void setUniMagReader(uniMagReader reader) {
        this.reader = reader;
    }

    // The reader reaches the tools through this proxy.
    public Object getSDKToolProxy() {
        return this;
    }
}
