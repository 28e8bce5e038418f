package com.britebex.swiper.prima;

import com.britebex.models.SwipedCard;

/**
 * A card read by the Datecs (Prima) audio reader. Its track data is the datacs XML.
 */
public class PrimaCard extends SwipedCard {
}
