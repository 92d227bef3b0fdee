package com.valredor.nr.inappbilling;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers through ResponseHandler and delivers them on the given Handler,
 * so the callbacks run on the activity's thread.
 */
public abstract class PurchaseObserver {
    protected final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    void post(Runnable callback) {
        mHandler.post(callback);
    }
}
