package sdk.ui.stats;

import java.util.LinkedHashMap;

/**
 * Stand-in for the SDK's stats event: only its parameters, which no registry serves.
 */
public class StatsEvent {

    /** An event's parameters, in the order they were put. */
    public static class Params extends LinkedHashMap<String, String> {
    }
}
