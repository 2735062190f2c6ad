/*
 * Callback with an error string, SQError.NoErr on success, and a result object.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface ObjectCallback
{
    void onComplete(String errorString, Object object);
}
