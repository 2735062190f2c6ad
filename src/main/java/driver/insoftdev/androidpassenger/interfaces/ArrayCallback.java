/*
 * Callback that passes an error string and an untyped list of results.
 */
package driver.insoftdev.androidpassenger.interfaces;

import java.util.ArrayList;

public interface ArrayCallback
{
    void onComplete(String error, ArrayList results);
}
