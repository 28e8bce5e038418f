package com.mivitra.taxidriver.client.feature.home.event;

/**
 * The fleet's driver settings changed; the home screen redraws its buttons.
 */
public class ChangeConfigEvent {
}
