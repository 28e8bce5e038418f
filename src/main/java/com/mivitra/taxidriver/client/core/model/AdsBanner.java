/*
 * Holds one reply's banner list, which BannerDB.addBanners walks to replace the stored banners.
 */
package com.mivitra.taxidriver.client.core.model;

import java.util.List;

/**
 * The getBannerAds reply: {"banners": [Banner, ...]}.
 */
public class AdsBanner {
    private List<Banner> banners;

    public List<Banner> getBanners() {
        return banners;
    }
}
