/*
 * Read-only pair of code and symbol; Serializable, so objects that hold it can be serialised
 * whole.
 */
package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * The fleet's currency: ISO code (e.g. "USD") and the symbol shown next to amounts.
 */
public class Currency implements Serializable {
    private String iso;
    private String symbol;

    public String getIso() {
        return iso;
    }

    public String getSymbol() {
        return symbol;
    }
}
