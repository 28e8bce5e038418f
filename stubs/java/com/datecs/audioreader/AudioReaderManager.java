// Stands for Datecs' access to the audio-jack reader: it hands out the reader plugged in with plugIn().
package com.datecs.audioreader;

import android.content.Context;

import java.io.IOException;

public class AudioReaderManager {
    private static volatile AudioReader plugged;

    public static void plugIn(AudioReader reader) {
        plugged = reader;
    }

    public static AudioReader getReader(Context context) throws IOException {
        AudioReader reader = plugged;
        if (reader == null) {
            throw new IOException("No audio reader plugged in");
        }
        return reader;
    }
}
