/*
 * Callback for getADRuleForBooking: the rule, whether it is enabled, and an error string.
 */
package driver.insoftdev.androidpassenger.interfaces;

import driver.insoftdev.androidpassenger.model.booking.ADRule;

public interface ADRuleBlock
{
    void onComplete(ADRule adRule, boolean adEnabled, String errorString);
}
