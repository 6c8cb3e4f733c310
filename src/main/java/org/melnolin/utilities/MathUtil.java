/*
 * Two drawing helpers: a zoom-scaled, clamped line width, and the angle of a segment.
 */
package org.melnolin.utilities;

/**
 * This class will contain different math methods used by other classes
 */

public class MathUtil
{
    public static int getLineWidth(
            double zoomLevel, double lineDraw, double lineDrawZoomLevel)
    {
        if(zoomLevel != 0)
        {
            int containerZoomInt = 0;
            double localLineWidth = lineDrawZoomLevel * zoomLevel;

            // For example, 1.5 × 3 = 4.5 stays within 1..500 and rounds to 5; a zero zoom skips
            // all this and returns 2.
            if(localLineWidth < 1) localLineWidth = 1;
            else if(localLineWidth > 500) localLineWidth = 500;

            containerZoomInt = (int) Math.round(localLineWidth);

            return containerZoomInt;
        }
        else return 2;
    }

    public static double getAngle(double startX, double startY, double endX, double endY)
    {
        // Because the x difference is made absolute, the angle stays within -π/2..π/2 whichever
        // way the segment runs.
        return Math.atan2( endY  - startY,  Math.abs( endX - startX ));

    }
}
