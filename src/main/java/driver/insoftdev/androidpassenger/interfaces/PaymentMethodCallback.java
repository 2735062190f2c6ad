/*
 * Callback that passes the chosen PaymentMethod and an error string when selection ends.
 */
package driver.insoftdev.androidpassenger.interfaces;

import driver.insoftdev.androidpassenger.managers.PaymentMethod;

public interface PaymentMethodCallback
{
    void onComplete(PaymentMethod chosenMethod, String errorString);
}
