/*
 * Pins down RequestEvent equality: two requests are equal, with equal hashes, when action and
 * listener match, whatever their payload or constructor. This is what lets a queue find and
 * replace a request.
 */
package com.mivitra.taxidriver.client.core.app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivitra.taxidriver.client.core.service.QUpListener;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RequestEventTest {

    /**
     * A listener that ignores every callback; only its identity matters to equality.
     */
    private final QUpListener screen = new QUpListener() {
        @Override
        public void onSocketResponse(String event, Object data) {
        }

        @Override
        public void onRequestNetworkError() {
        }
    };

    @Test
    public void requestsAreTheSameByActionAndListenerWhateverPayloadAndMode() {
        RequestEvent queued = new RequestEvent("{\"bookId\":\"1\"}", "rqJob", screen);
        RequestEvent lookup = new RequestEvent("rqJob", 12, screen);
        assertEquals(queued, lookup);
        assertEquals(queued.hashCode(), lookup.hashCode());
        assertNotEquals(queued, new RequestEvent("{\"bookId\":\"1\"}", "busy", screen));
        assertNotEquals(queued, new RequestEvent("{\"bookId\":\"1\"}", "rqJob", null));
    }

    @Test
    public void aQueuedRequestIsFoundAndReplacedByActionAndListener() {
        Set<RequestEvent> queue = new HashSet<>();
        queue.add(new RequestEvent("old", "bookIn", screen));
        RequestEvent newer = new RequestEvent("new", "bookIn", screen);
        // HashSet.add keeps an existing equal element, so the old request is removed first for the
        // new payload to stay.
        queue.remove(newer);
        queue.add(newer);
        assertEquals(1, queue.size());
        assertSame("new", queue.iterator().next().getObject());
        // The two-argument form, with no payload, still finds the queued request.
        assertTrue(queue.contains(new RequestEvent("bookIn", screen)));
    }
}
