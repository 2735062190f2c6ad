/*
 * Callback with an error string and a map, e.g. a picker's "MapKeyTitle".
 */
package driver.insoftdev.androidpassenger.interfaces;

import java.util.Map;

public interface MapCallback
{
    void onComplete(String errorString, Map resultMap);
}
