/*
 * An event that pairs a changed booking with a code for the kind of change. The code can be set
 * after construction, before the event is posted.
 */
package com.mivitra.taxidriver.client.feature.pickup.event;

import com.mivitra.taxidriver.client.core.model.book.Book;

/**
 * A booking changed on the server. isContinue tells how: 0 continue (cannot cancel), 2 cancelled
 * as another driver accepted, 3 assigned to another driver, 4 note updated; -1 (default) says
 * nothing more than the new book.
 */
public class UpdateBookEvent {
    private final Book book;
    /**
     * Starts at -1, so an event built without setIsContinue carries no extra meaning.
     */
    private int isContinue = -1;

    public UpdateBookEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }

    public int isContinue() {
        return isContinue;
    }

    public void setIsContinue(int isContinue) {
        this.isContinue = isContinue;
    }
}
