package com.britebex.models;

/**
 * Something a payment can be made with. A swiper hands each read card over as a Tender.
 */
public interface Tender {
}
