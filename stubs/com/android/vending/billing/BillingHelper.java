/*
 * Stand-in for the store's in-app billing helper, which cannot be had here. It answers every
 * purchase as not paid; its record of owned purchases starts empty and nothing outside the tests
 * fills it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BillingHelper
{
    /** Order ids of the owned purchases, by product id. */
    public static final Map<String, String> OWNED = new HashMap<>();

    private Context context;

    public interface OnPurchaseFinishedListener
    {
        void onPurchaseFinished(boolean paid, String orderId);
    }

    public BillingHelper(Context context)
    {
        this.context = context;
    }

    /** Returns the order id of an owned product, or null. */
    public String getOrderId(String productId)
    {
        return OWNED.get(productId);
    }

    public void launchPurchase(Activity activity, String productId, OnPurchaseFinishedListener listener)
    {
        listener.onPurchaseFinished(false, null);
    }

    public void dispose()
    {
        context = null;
    }
}
