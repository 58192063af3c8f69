/*
 * Static arrays holding channel category names in a fixed order, the same list led by an All
 * Channel entry, and two call-center numbers.
 */
package com.pridano.utils;

public class Config {

    public static String[] categoryOrder = {
            "Sports",
            "Bangla",
            "News",
            "Movies","Kids",
            "Music","Documentary",
            "Religious"
    };

    public static String[] category = {
            "All Channel",
            "Sports",
            "Bangla",
            "News",
            "Movies","Kids",
            "Music","Documentary",
            "Religious"
    };


    public static String[] callCenterNumber = {"+8800000000001","+8800000000002"};


}
