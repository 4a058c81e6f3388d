package name.eltebex.podster.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formatting helpers for strings
 *
 */
public final class Formatter {
	
	private static NumberFormat numberFormat = new DecimalFormat("00");

    private Formatter() {
    }

    /**
     * Formats the time (in milliseconds) to m:ss format.
     *
     * @param timeMillis Time to format
     * @return Formatted time
     */
    public static String formatTimeFromMillis(int timeMillis) {
        final int minutes = timeMillis / (60 * 1000);
        final int seconds = timeMillis % (60 * 1000) / 1000;
        return minutes + ":" + numberFormat.format(seconds); 
    }
}
