package driver.insoftdev.androidpassenger.model;

import java.util.ArrayList;

/** EventBus event: the computed route of the current booking. */
public class ServerDistance
{
    public ArrayList<SimpleCoord> routePoints;
}
