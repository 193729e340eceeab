/*
 * One working day: a day-of-week number plus start and end times held as strings.
 */
package com.veltevex.model;

public class WorkingDay {
    public int DayOfWeekEnum;
    public String FromTime;
    public String ToTime;
}
