package net.caldalia.bashcraft.exec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * sleep's time argument: bare ticks, s for seconds (20 ticks) or d for a
 * Minecraft day (24000). Fractions are fine, rounded to the nearest tick;
 * anything that rounds to zero ticks is refused.
 */
public final class SleepTime {

    /**
     * No sign is accepted, so negative times never match; a trailing dot such as "1." is allowed.
     */
    private static final Pattern TIME = Pattern.compile("(\\d+(?:\\.\\d*)?|\\.\\d+)([tsd]?)");

    private SleepTime() {}

    /** Ticks in a second; sleep's s. */
    private static final int TICKS_PER_SECOND = 20;

    /** Ticks in a Minecraft day; sleep's d. */
    private static final int TICKS_PER_DAY = 24000;

    /**
     * Parses a sleep time argument into ticks.
     *
     * @param arg bare ticks, or a number with s for seconds or d for days
     * @return the tick count, at least 1
     * @throws ExpansionException if the form is not a time, or rounds to 0
     */
    public static int ticks(String arg) throws ExpansionException {
        Matcher m = TIME.matcher(arg.strip());
        if (!m.matches()) {
            throw new ExpansionException(
                    "sleep needs a time like 20, 20t, 1s or 1d");
        }
        int unit = switch (m.group(2)) {
            case "s" -> TICKS_PER_SECOND;
            case "d" -> TICKS_PER_DAY;
            default -> 1;
        };
        double ticks = Double.parseDouble(m.group(1)) * unit;
        // This is checked before rounding because Math.round on a double returns a long, which the
        // int cast would truncate; the clamped value is then caught by the scheduler's delay cap.
        if (ticks >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // Halves round up, so 0.5 is 1 tick and 0.025s is 0.5 ticks, which also becomes 1; 0.4
        // rounds to 0 and is refused.
        long rounded = Math.round(ticks);
        if (rounded < 1) {
            throw new ExpansionException("sleep needs at least 1 tick");
        }
        return (int) rounded;
    }

}
