/*
 * Card number and expiry whose redacted form uses the same last-four rule as CardDetails.
 */
package driver.insoftdev.androidpassenger.model;

public class SCCreditCard
{
    public String cardNumber;
    public String expiryMonth;
    public String expiryYear;

    public String redactedCardNumber()
    {
        return CardDetails.redact(cardNumber);
    }
}
