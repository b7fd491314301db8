/*
 * Length, in seconds, of one usage sample taken by DataService.
 */
package com.lormevex.minute;

public class Config {
    public static final int StatsUnitInSeconds = 5;
}
