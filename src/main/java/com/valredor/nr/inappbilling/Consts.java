package com.valredor.nr.inappbilling;

/**
 * The store's purchase states and response codes.
 */
public class Consts {
    public enum PurchaseState {
        PURCHASED, CANCELED
    }

    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED
    }
}
