/*
 * Payment part of a booking, holding the transaction ID and status text.
 */
package driver.insoftdev.androidpassenger.model.booking;

public class Payment
{
    public String order_id;         // transaction id
    public String payment_status;   // CSPaymentStatus
}
