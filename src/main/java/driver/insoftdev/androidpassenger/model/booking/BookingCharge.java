/*
 * Price part of a booking, filled from the price request's response.
 */
package driver.insoftdev.androidpassenger.model.booking;

public class BookingCharge
{
    public String total_journey;    // numeric text
}
