/*
 * Turns server events into two effects: bus posts that let open screens refresh, and a system
 * notification whose tap reopens QUpMainActivity on a chosen screen. Each public push method first
 * hands its events to post, which skips nulls, and then calls notify with a FragmentEvent that
 * names the target screen and may carry a payload. The notification counter is the only state
 * shared between calls. It gives each notification, and its PendingIntent, an id no earlier call
 * has used.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.feature.inbox.event.InboxEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.squareup.otto.Bus;

/**
 * Tells the screens about a server event on the bus and raises the system notification for it.
 * Tapping a notification opens QUpMainActivity with the FragmentEvent of the screen it names.
 */
public class QUpNotificationManager {
    private final Context context;
    private final Bus bus;
    /**
     * Incremented before each use, so ids start at 1. It belongs to this instance and is never
     * reset, so every notify call gets a new id.
     */
    private int notificationId;

    public QUpNotificationManager(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
    }

    public Bus getBus() {
        return bus;
    }

    public Context getContext() {
        return context;
    }

    // Cancelled trip: the report screen handles the trip event.
    public void pushNotificationToReceipt(String message, TripEvent tripEvent, UpdateBookEvent bookEvent) {
        // The trip event is posted before the booking update. Either one may be null, and post
        // then skips it.
        post(tripEvent, bookEvent);
        notify(message, new FragmentEvent(9, tripEvent));
    }

    // Events that end or change the current job: the "my job" screen.
    public void pushNotificationToHome(String message, TripEvent tripEvent, UpdateBookEvent... bookEvents) {
        post(tripEvent);
        // The cast hands the array itself to post's varargs, so each booking update is posted as
        // its own event. A call with no updates gives an empty array, and nothing is posted.
        post((Object[]) bookEvents);
        notify(message, new FragmentEvent(1));
    }

    public void pushNotificationNewInbox(Inbox inbox, String message) {
        post(new InboxEvent());
        notify(message, new FragmentEvent(2, inbox));
    }

    public void pushNotificationToMyTrip(String message, UpdateBookEvent bookEvent) {
        post(bookEvent);
        notify(message, new FragmentEvent(4));
    }

    /**
     * Nothing goes on the bus here; the book reaches the screen only through the notification's
     * event.
     */
    public void pushNotificationBook(String message, Book book) {
        notify(message, new FragmentEvent(3, book));
    }

    // A chat line: the current job, where the messages are.
    public void pushNotificationMessage(String message) {
        notify(message, new FragmentEvent(1));
    }

    /**
     * Posts the events in the order given and drops nulls, so callers can pass optional events
     * without checking them first.
     */
    private void post(Object... events) {
        for (Object event : events) {
            if (event != null) {
                bus.post(event);
            }
        }
    }

    private void notify(String message, FragmentEvent event) {
        Intent intent = new Intent(context, QUpMainActivity.class);
        // CLEAR_TOP removes screens above an existing QUpMainActivity, so a tap lands on that
        // activity with the new event.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("event", event);
        // The id doubles as the PendingIntent request code. With one shared code,
        // FLAG_UPDATE_CURRENT would overwrite the extras of earlier pending intents, and every
        // notification would open the latest event's screen.
        int id = ++notificationId;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // "channel_01" is the channel id the notification is posted under on Android 8 and later.
        // BigTextStyle lets a long message expand, and auto-cancel removes the notification once
        // it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_01")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setTicker(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id as the request code is used here, so a new notification never replaces one
        // still on display.
        manager.notify(id, builder.build());
    }
}
