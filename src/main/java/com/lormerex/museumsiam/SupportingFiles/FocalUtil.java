/*
 * Static helpers that convert between dp and pixels using the display density, scale one side of a
 * size while keeping its aspect ratio, and find a room's index by beacon major number.
 */
package com.lormerex.museumsiam.SupportingFiles;

import android.content.Context;

import com.lormerex.museumsiam.Model.RoomList;

public class FocalUtil {
    /**
     * The int result is truncated; e.g. 11 dp at density 1.5 gives 16.5, returned as 16.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static float dpToPx(Context context, Float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int pxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, Float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * A zero old width returns 0 instead of dividing by zero; e.g. 200x100 scaled to width 300
     * gives ratio 1.5 and height 150.
     */
    public static float newHeight(float oldWidth, float oldHeight, float newWidth) {
        float ratio, newHeight;

        if(oldWidth == 0) {
            return 0;
        } else {
            ratio = newWidth/oldWidth;
            newHeight = oldHeight * ratio;

            return newHeight;
        }
    }

    public static int newHeight(int oldWidth, int oldHeight, int newWidth) {
        float ratio;
        int newHeight;

        if(oldWidth == 0) {
            return 0;
        } else {
            // The cast comes before the division so the ratio keeps its fraction; integer division
            // would make 150/200 zero.
            ratio = (float) newWidth/oldWidth;
            newHeight = (int) (oldHeight * ratio);

            return newHeight;
        }
    }

    public static int newWidth(int oldWidth, int oldHeight, int newHeight) {
        float ratio;
        int newWidth;

        if(oldHeight == 0) {
            return 0;
        } else {
            ratio = (float) newHeight/oldHeight;
            newWidth = (int) (oldWidth * ratio);

            return newWidth;
        }
    }

    /**
     * Linear scan that returns the first room whose beacon_major string parses to the given
     * number, or -1 if none does; a non-numeric beacon_major throws NumberFormatException.
     */
    public static int indexOf(RoomList room, int beaconMajor) {
        int nowBeaconMajor;
        for (int i = 0; i < room.rooms.size(); i++) {
            nowBeaconMajor = Integer.parseInt(room.rooms.get(i).beacon_major);
            if(beaconMajor == nowBeaconMajor)
                return i;
        }

        return -1;
    }
}
