/*
 * Keeps a fixed subject and, on each send, builds a mailto intent with the body and recipient and
 * starts it from the given context.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * A mail with a subject, handed to the device's mail app to send.
 */
public class Mail {
    private final String subject;

    public Mail(String subject) {
        this.subject = subject;
    }

    /**
     * Works from a service too: the mail app starts in a new task. Throws
     * ActivityNotFoundException when the device has no mail app.
     */
    public void sendEmail(String body, String to, Context context) {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Starting an activity from a non-Activity context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
