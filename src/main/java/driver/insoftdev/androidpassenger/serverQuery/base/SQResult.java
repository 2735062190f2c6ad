/*
 * Completion callback that ServerQuery posts to the main thread when a request ends.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

public interface SQResult
{
    void onComplete();
}
