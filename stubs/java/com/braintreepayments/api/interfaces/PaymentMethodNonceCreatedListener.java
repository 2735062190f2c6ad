// Stand-in for Braintree's PaymentMethodNonceCreatedListener (billing answers unpaid): told when a nonce is made (never, here).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface PaymentMethodNonceCreatedListener {
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
