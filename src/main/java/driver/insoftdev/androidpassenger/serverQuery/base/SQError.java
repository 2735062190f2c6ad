package driver.insoftdev.androidpassenger.serverQuery.base;

/** An error string equal to NoErr means success. */
public class SQError
{
    public static String NoErr = "NoErr";
}
