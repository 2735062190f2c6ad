/*
 * Callback that passes the selected option and a list of returned values.
 */
package driver.insoftdev.androidpassenger.interfaces;

import java.util.List;

public interface MultiDialogCallback
{
    void onComplete(String selectedOption, List returnValues);
}
