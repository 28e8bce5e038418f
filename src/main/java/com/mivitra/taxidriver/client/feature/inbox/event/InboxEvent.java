package com.mivitra.taxidriver.client.feature.inbox.event;

/**
 * The unread inbox count changed; the drawer badge redraws.
 */
public class InboxEvent {
}
