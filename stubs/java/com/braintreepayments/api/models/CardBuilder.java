// Stand-in for Braintree's CardBuilder (billing answers unpaid): holds the card number and expiration text for Card.tokenize.
package com.braintreepayments.api.models;

public class CardBuilder {
    private String cardNumber;
    private String expirationDate;

    public CardBuilder cardNumber(String number) {
        cardNumber = number;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }
}
