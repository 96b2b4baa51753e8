/*
 * Turns a longitude and latitude into a ten-character Maidenhead locator, taking letter and digit
 * pairs in turn from the fraction left over at each step.
 */
package com.drasavio.psk31;

public class MaidenHead {
// MaidenHead locator from latitude and longitude
    public static String getMaidenHead(double Longitude, double Latitude) {
        double y1, y2;
        int x1, x2, x3, x4, x5, x6;
        String locator = "";

        y1 = (Longitude + 180) / 20.;  // longitude
        x1 = (int) y1;
        // For longitude 0 and latitude 0 both values are 9.0, giving J and J, and every later step
        // gives 0 or a, so the result is JJ00aa00aa.
        locator += (char) (x1 + 65);  //'A'	(65 ascii value)
        y2 = (Latitude + 90) / 10.;		// latitude
        x2 = (int) y2;
        locator += (char) (x2 + 65);  //'A'

        y1 = (y1 - x1) * 10;
        x3 = (int) y1;
        locator += x3;
        y2 = (y2 - x2) * 10;
        x4 = (int) y2;
        locator += x4;

        // Adding 97 before truncating maps the 24 subdivisions onto a to x, and subtracting the
        // truncated code later leaves only the fraction.
        y1 = (y1 - x3) * 24 + 97;
        x5 = (int) y1;
        locator += (char) x5; //'a'  (97 ascii value)
        y2 = (y2 - x4) * 24 + 97;
        x6 = (int) y2;
        locator += (char) x6;

        y1 = (y1 - x5) * 10;
        x3 = (int) y1;
        locator += x3;
        y2 = (y2 - x6) * 10;
        x4 = (int) y2;
        locator += x4;

        y1 = (y1 - x3) * 24 + 97;
        x5 = (int) y1;
        locator += (char) x5; //'a'
        y2 = (y2 - x4) * 24 + 97;
        x6 = (int) y2;
        locator += (char) x6;

        return locator;
    }
}
