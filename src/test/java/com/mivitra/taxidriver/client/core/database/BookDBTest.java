/*
 * Robolectric tests of BookDB, the singleton store of bookings and their trip data. The first test
 * follows one booking from offer to deletion, checking which lookups see it at each status. The
 * second checks stored fields, replacement and paging, and the third checks per-booking tracking
 * points, messages and timer, and how they are cleared.
 */
package com.mivitra.taxidriver.client.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.payment.TripTrackingLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookDBTest {

    private BookDB db;

    @Before
    public void setUp() {
        db = BookDB.getInstance(RuntimeEnvironment.getApplication());
        // The instance is shared across tests, so it is emptied first.
        db.clear();
    }

    /**
     * Builds a minimal booking with an id, a status and a pickup address, the only fields these
     * tests rely on besides those set later.
     */
    private static Book book(String bookId, int status) {
        Book book = new Book();
        book.setBookId(bookId);
        book.setStatus(status);
        BookingLocation pickup = new BookingLocation("1 Main St");
        pickup.setGeo(new double[]{106.70, 10.80});
        book.setPickup(pickup);
        return book;
    }

    @Test
    public void currentBookingIsTheStartedTripAndFollowsItsStatus() {
        db.addBook(book("11", Book.OFFERED));
        // An offer is stored but is no current job until its trip starts.
        assertTrue(db.hasBook("11"));
        assertTrue(db.isNotEmpty());
        assertNull(db.getBooking());

        // Starting the trip makes this booking the current one that getBookId and getBooking
        // report.
        db.updateStatusAndStartTrip("11", Book.BOOKED);
        assertEquals("11", db.getBookId());
        assertEquals(Book.BOOKED, db.getBooking().getStatus());

        db.updateStatus("11", true);
        assertTrue(db.getBooking().isArrived());
        // This overload takes no id and changes the current booking, as getBooking("11") then
        // shows.
        db.updateStatus(Book.ENGAGED);
        assertEquals(Book.ENGAGED, db.getBooking("11").getStatus());
        // A booking is offered for payment only once it is dropped off.
        assertNull(db.getBookingForPayment());
        db.updateStatus("11", Book.DROPPED_OFF);
        assertEquals("11", db.getBookingForPayment().getBookId());

        assertFalse(db.isCancelTripOnWay());
        // The last argument, 1, is what makes isCancelTripOnWay true.
        db.updateStatusAndCancel("11", Book.NONE, 1);
        assertTrue(db.isCancelTripOnWay());

        db.deleteBook("11");
        assertNull(db.getBooking());
        assertFalse(db.hasBook("11"));
        assertFalse(db.isNotEmpty());
    }

    @Test
    public void bookingsKeepTheirFieldsAndOrder() {
        Book first = book("21", Book.CONFIRM);
        first.setTip(2.5);
        db.addListBooking(Arrays.asList(first, book("22", Book.CONFIRM), book("23", Book.CONFIRM)));

        BookingLocation destination = new BookingLocation("2 Side St");
        destination.setDistanceTour(1234);
        db.updateDestination("21", destination);
        db.updateNote("21", "ring twice");
        Book stored = db.getBooking("21");
        assertEquals("1 Main St", stored.getPickup().getAddress());
        assertEquals("2 Side St", stored.getDestination().getAddress());
        assertEquals(1234, stored.getDestination().getDistanceTour(), 0);
        assertEquals("ring twice", stored.getNote());
        assertEquals(2.5, db.getTip("21"), 0);

        // Storing a known booking again replaces it in place.
        db.addBook(book("22", Book.BOOKED));
        // Arguments are offset then count: with 21, 22 and 23 stored, (0, 2) gives 21 and 22, and
        // (2, 2) gives 23.
        List<Book> page = db.getListBooking(0, 2);
        assertEquals(2, page.size());
        assertEquals("21", page.get(0).getBookId());
        // The replaced booking 22 keeps its second place but has its new status.
        assertEquals(Book.BOOKED, page.get(1).getStatus());
        assertEquals("23", db.getListBooking(2, 2).get(0).getBookId());

        db.clearBook();
        assertFalse(db.isNotEmpty());
    }

    @Test
    public void trackingMessagesAndTimerAreKeptPerBooking() {
        db.addTrackingLocation(10.000, 106.0, "31");
        db.addTrackingLocation(10.001, 106.0, "31");
        db.addTrackingLocation(20.0, 100.0, "32");
        TripTrackingLocation trip = db.getListWayPoints1("31");
        assertEquals(2, trip.getTripLocation().size());
        assertEquals(10.001, trip.getTripLocation().get(1).lat, 0);
        // 0.001 degree of latitude is about 111 m.
        assertEquals(110.6, trip.getDistance(), 1);
        // A booking with a single point has distance 0.
        assertEquals(0, db.getListWayPoints1("32").getDistance(), 0);

        db.addMessageReceiver(new Message("chat-1", true, "on my way", "10:00", -1), "31");
        db.addMessageReceiver(new Message("m-2", false, "ok", "10:01", 1), "31");
        db.addMessageReceiver(new Message("m-3", false, "hello", "10:02", 1), "32");
        // Status is updated by message id, not by booking.
        db.updateMessageStatus("chat-1", 1);
        List<Message> messages = db.getListMessage("31");
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).isMine());
        assertEquals(1, messages.get(0).getStatus());
        assertEquals("ok", messages.get(1).getBody());

        db.updateDuration(120000, 500000, "31");
        // 380000 = 500000 - 120000; a booking with no stored duration reads 0.
        assertEquals(380000, db.getLastTimeDuration("31"));
        assertEquals(0, db.getLastTimeDuration("32"));

        db.cleanTrackingAndMessage();
        // Clearing removes points and messages for every booking, not just one.
        assertTrue(db.getListWayPoints1("31").getTripLocation().isEmpty());
        assertTrue(db.getListMessage("32").isEmpty());
    }
}
