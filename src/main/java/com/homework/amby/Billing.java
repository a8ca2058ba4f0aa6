/*
 * Wraps BillingHelper for the single product SKU_ALL_FEATURES. The order id of an owned purchase
 * is read once, in the constructor, and replaced only when a purchase started through
 * purchaseAllFeatures reports paid. Callers read it through getOrderId, which never returns null.
 */
package com.homework.amby;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.BillingHelper;

/**
 * The "all features" in-app purchase: reads the order id of an owned purchase and starts a new
 * one. The order id is empty while unpaid.
 */
public class Billing
{
    private final String TAG = getClass().toString();
    static final String SKU_ALL_FEATURES = "all_features";

    BillingHelper mHelper;
    private String orderId;

    public Billing(Context context)
    {
        mHelper = new BillingHelper(context);
        // If the helper gives null here, getOrderId reports an empty string.
        orderId = mHelper.getOrderId(SKU_ALL_FEATURES);
    }

    public void purchaseAllFeatures(final Activity activity)
    {
        mHelper.launchPurchase(activity, SKU_ALL_FEATURES, new BillingHelper.OnPurchaseFinishedListener()
        {
            @Override
            public void onPurchaseFinished(boolean paid, String order)
            {
                Log.d(TAG, "onPurchaseFinished, paid = " + paid);
                if (paid)
                {
                    // Kept only in this object; a newly built Billing asks the helper again.
                    orderId = order;
                }
                else
                {
                    // A failed purchase leaves any earlier order id untouched.
                    Toast.makeText(activity, R.string.billing_purchase_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public String getOrderId()
    {
        return (null == orderId) ? "" : orderId;
    }
}
