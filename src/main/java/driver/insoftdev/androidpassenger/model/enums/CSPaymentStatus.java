/*
 * The two payment status strings stored in Payment.payment_status.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSPaymentStatus
{
    public static final String Pending = "Pending";
    public static final String Paid = "Paid";
}
