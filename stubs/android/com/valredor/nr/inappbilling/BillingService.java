package com.valredor.nr.inappbilling;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app store's in-app billing service, which is not here. It answers unpaid: a
 * purchase request gets RESULT_USER_CANCELED and the state CANCELED. Only a test's own call to
 * markPaid() makes a product answer RESULT_OK and PURCHASED; restoreTransactions() answers
 * RESULT_OK with the products so marked. Answers go through ResponseHandler.
 */
public class BillingService {
    private static final Set<String> paidProducts = ConcurrentHashMap.newKeySet();

    public class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
    }

    public class RestoreTransactions {
    }

    /** For tests only: the store will answer this product as paid. */
    public static void markPaid(String productId) {
        paidProducts.add(productId);
    }

    public void setContext(Context context) {
    }

    public boolean checkBillingSupported() {
        ResponseHandler.checkBillingSupportedResponse(true);
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        boolean paid = paidProducts.contains(productId);
        ResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload),
                paid ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_USER_CANCELED);
        ResponseHandler.purchaseResponse(paid ? Consts.PurchaseState.PURCHASED : Consts.PurchaseState.CANCELED,
                productId, System.currentTimeMillis(), developerPayload);
        return true;
    }

    public boolean restoreTransactions() {
        for (String productId : paidProducts) {
            ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, productId, System.currentTimeMillis(), null);
        }
        ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
        return true;
    }

    public void unbind() {
    }
}
