// Stand-in for Braintree's PaymentMethodNonce (billing answers unpaid): the one-time payment token; none is ever made here.
package com.braintreepayments.api.models;

import android.os.Parcelable;

public abstract class PaymentMethodNonce implements Parcelable {
    public abstract String getNonce();
}
