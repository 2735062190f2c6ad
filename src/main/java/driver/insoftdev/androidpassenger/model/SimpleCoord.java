/*
 * Text latitude and longitude pair, parsed from the price response's route array.
 */
package driver.insoftdev.androidpassenger.model;

public class SimpleCoord
{
    public String lat;
    public String lng;
}
