/*
 * Callback that passes one boolean value to the caller when done.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface BoolBlock
{
    void onComplete(boolean value);
}
