// Stand-in for Braintree's Card (billing answers unpaid): no card is ever tokenized, so no nonce is made.
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;

public final class Card {
    private Card() {
    }

    /** Unreachable in practice (BraintreeFragment.newInstance always fails); refuses rather than report a payment. */
    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        throw new IllegalStateException("Braintree payment service not available");
    }
}
