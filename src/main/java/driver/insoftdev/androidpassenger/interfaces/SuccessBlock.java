/*
 * Callback that passes a success flag and a message string.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface SuccessBlock
{
    void onComplete(boolean success, String message);
}
