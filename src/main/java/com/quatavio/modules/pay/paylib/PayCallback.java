/*
 * Callback pair through which a payment reports success, or failure with a message.
 */
package com.quatavio.modules.pay.paylib;

public interface PayCallback {
    void onSuccess(PayResult payResult);
    void onError(PayResult payResult, String message);
}
