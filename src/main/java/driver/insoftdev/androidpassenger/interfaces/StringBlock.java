/*
 * Callback that passes one string; getPaymentDetails uses it to pass its error string.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface StringBlock
{
    void onComplete(String string);
}
