// Stand-in for Braintree's BraintreeFragment (billing answers unpaid): there is no payment service here, so it is never made.
package com.braintreepayments.api;

import android.app.Activity;

public class BraintreeFragment {
    private BraintreeFragment() {
    }

    /** Always fails: no Braintree service can be reached from this build. */
    public static BraintreeFragment newInstance(Activity activity, String authorization) throws Exception {
        throw new Exception("Braintree payment service not available");
    }
}
