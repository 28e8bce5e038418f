// Stands for Datecs' audio-jack card reader: it answers with the identity it was made with and the cards handed to swipe().
package com.datecs.audioreader;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioReader {
    public static class Identification {
        public String name;
        public String version;
    }

    public static class EMSRInformation {
        public String name;
        public String serial;
        public String version;
    }

    public static class CardInfo {
        public int cardType;
    }

    public static class FinancialCard {
        public String holder;
        public String number;
        public int month;
        public int year;
        public byte[] data;
    }

    private static final BlockingQueue<FinancialCard> swiped = new LinkedBlockingQueue<>();

    private final Identification ident;
    private final String serialNumber;
    private final EMSRInformation emsrInformation;
    private FinancialCard card;

    public AudioReader(Identification ident, String serialNumber, EMSRInformation emsrInformation) {
        this.ident = ident;
        this.serialNumber = serialNumber;
        this.emsrInformation = emsrInformation;
    }

    /** Plays a financial card swiped through the reader. */
    public static void swipe(FinancialCard card) {
        swiped.add(card);
    }

    // The stand-in takes no power from the jack.
    public void powerOn() throws IOException {
    }

    public void powerOff() throws IOException {
    }

    public void close() throws IOException {
    }

    public Identification getIdent() throws IOException {
        return ident;
    }

    public String getSerialNumber() throws IOException {
        return serialNumber;
    }

    public EMSRInformation emsrGetInformation() throws IOException {
        return emsrInformation;
    }

    // The card is delivered as it was handed, so the modes change nothing.
    public void setMagneticCardMode(int mode, int track1, int track2, int track3) throws IOException {
    }

    public void setMagneticCardMaskMode(boolean masked, int first, int last) throws IOException {
    }

    // A financial card is type 0.
    public CardInfo waitForCard(int timeoutMillis) throws IOException {
        try {
            card = swiped.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (card == null) {
            throw new IOException("No card swiped in " + timeoutMillis + " ms");
        }
        return new CardInfo();
    }

    public FinancialCard getFinancialCardData() throws IOException {
        return card;
    }
}
