// Stand-in for Braintree's CardBuilder (billing answers unpaid): takes the card number and expiration for Card.tokenize, which never tokenizes, so nothing is kept.
package com.braintreepayments.api.models;

public class CardBuilder {
    public CardBuilder cardNumber(String number) {
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        return this;
    }
}
