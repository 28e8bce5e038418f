/*
 * Loads the current booking's chat lines from BookDB and lists them, with the driver's own lines
 * aligned to the end and marked with a send status. Sending stores the line locally as SENDING and
 * then sends it over the socket. The list is always rebuilt from the database, both after a send
 * and whenever a Message arrives on the bus, so the database is the single source the screen
 * reads.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * The chat with the passenger of the current booking. Sent lines show whether the server has
 * acknowledged them.
 */
public class MessagesActivity extends DriverActivity {

    /**
     * Status of a sent line until QUPService stores its ack (1) or its timeout (0).
     */
    private static final int SENDING = -1;

    /**
     * The current booking is read once in onCreate. Its id selects the chat lines, and its
     * passenger fields address each line sent.
     */
    private Book book;
    private MessageAdapter adapter;
    private EditText edtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = BookDB.getInstance(this).getBooking();
        // The chat belongs to the current booking: without one there is no one to write to.
        if (book == null) {
            finish();
            return;
        }
        setTitle(book.getPsgName());
        adapter = new MessageAdapter(this);
        ((ListView) findById(R.id.lvMessages)).setAdapter(adapter);
        edtMessage = findById(R.id.edtMessage);
        findById(R.id.btnSendMessage).setOnClickListener(v -> sendMessage());
        showMessages();
    }

    /**
     * Rebuilds the whole list from the database instead of patching it, so a status change on a
     * stored line shows up. Both clear and addAll notify the list by themselves.
     */
    private void showMessages() {
        adapter.clear();
        adapter.addAll(BookDB.getInstance(this).getListMessage(book.getBookId()));
    }

    private void sendMessage() {
        // Trimmed first, so a message of only spaces is never stored or sent.
        String body = edtMessage.getText().toString().trim();
        if (TextUtils.isEmpty(body)) {
            return;
        }
        // QUPService tells a chat ack from other acks by the "chat-" prefix of the id.
        String id = "chat-" + System.currentTimeMillis();
        // The time is cut to the minute before it is formatted, so the list shows no seconds.
        String time = DateUtils.formatDate(DateUtils.truncateToMinute(new Date()), this);
        // Stored before the request goes out. The line therefore shows as sending at once, and the
        // later ack or timeout finds a stored line with this id to update.
        BookDB.getInstance(this).addMessageReceiver(new Message(id, true, body, time, SENDING), book.getBookId());
        // Mode 1 records the id as waiting for its ack. The ack, or the timeout when none comes,
        // updates the stored line and is posted as a Message.
        RequestEvent request = new RequestEvent(ServiceUtils.getJSONSendMessage(book.getPsgUserId(), book.getPsgFleetId(),
                book.getBookId(), book.getPsgPhone(), body, id, book.getBookFrom()), "chat", null);
        request.setMode(1);
        callSocket(request);
        // The input is cleared only after the line is stored and sent, and the reload then shows
        // the new line as sending.
        edtMessage.setText(null);
        showMessages();
    }

    /**
     * A passenger's line, or the ack or timeout of a sent one. QUPService stores it before it
     * posts it.
     */
    @Subscribe
    public void onMessage(Message message) {
        // The argument is not used. Reloading from the database picks up this line together with
        // every other change.
        showMessages();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.messages_activity;
    }

    /**
     * Rows come from item_message. The root of that layout must be a LinearLayout, because getView
     * casts it to set the alignment.
     */
    private static class MessageAdapter extends ArrayAdapter<Message> {

        MessageAdapter(Context context) {
            super(context, R.layout.item_message);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is rebound in full, alignment, body and info alike, so nothing from
            // the message it showed before is left.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);
            Message message = getItem(position);
            ((LinearLayout) view).setGravity(message.isMine() ? Gravity.END : Gravity.START);
            ((TextView) view.findViewById(R.id.tvMessageBody)).setText(message.getBody());
            String info = message.getTime();
            if (message.isMine()) {
                // Status 1 shows sent, 0 shows failed, and any other value shows sending. For
                // example, a line stored with SENDING (-1) that never gets an update keeps showing
                // sending.
                int status = message.getStatus() == 1 ? R.string.message_sent
                        : message.getStatus() == 0 ? R.string.message_failed : R.string.message_sending;
                // Only the driver's own lines get the status suffix; a passenger's line shows just
                // its time.
                info += " · " + getContext().getString(status);
            }
            ((TextView) view.findViewById(R.id.tvMessageInfo)).setText(info);
            return view;
        }
    }
}
