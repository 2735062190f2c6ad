package driver.insoftdev.androidpassenger.model.enums;

/** Payment method names (lower case, as PaymentMethod.name). */
public class CSPaymentMethod
{
    public static final String Cash = "cash";
    public static final String Braintree = "braintree";
}
