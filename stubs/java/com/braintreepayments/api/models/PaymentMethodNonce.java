// Stand-in for Braintree's PaymentMethodNonce (billing answers unpaid): the one-time payment token text; subclasses add a CREATOR.
package com.braintreepayments.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class PaymentMethodNonce implements Parcelable {
    private final String nonce;

    protected PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    protected PaymentMethodNonce(Parcel in) {
        this(in.readString());
    }

    public String getNonce() {
        return nonce;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nonce);
    }
}
