package com.soltador.hero.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The purchases the in-app billing service reports as owned and not yet consumed, by SKU. */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase p) {
        // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one. Insertion
        // order is kept.
        mPurchaseMap.put(p.getSku(), p);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
