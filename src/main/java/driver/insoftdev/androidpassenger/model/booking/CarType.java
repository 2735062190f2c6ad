/*
 * Car type ID and name, as returned by the car types request.
 */
package driver.insoftdev.androidpassenger.model.booking;

public class CarType
{
    public String id_type;
    public String name;
}
