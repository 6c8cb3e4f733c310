/*
 * Holds the string keys used in filter Properties for device variable access, plus factory methods
 * that build preset filter sets and a check for the args flag. Each factory returns a new
 * Properties with the chosen filter keys set to the text true.
 */
package org.melnolin.sn.protocol.message;

import java.util.Properties;

/**
 * Simply contains reference to access constants for DeviceManager and device layer.
 */
public class DeviceAccess {


    public static final String USE_CACHE = "use_cache";

    public static final String ARGS = "args";
    public static final String ADVANCED_FILTER = "advanced";
    public static final String DEVELOPMENT_FILTER = "development";
    public static final String HIDDEN_FILTER = "hidden";

    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String DEVICE_DISPLAY_FILTER_ADVANCED_FIELD = "device_display_filter_advanced";
    public static final String DEVICE_DISPLAY_FILTER_DEVELOPMENT_FIELD = "device_display_filter_development";
    public static final String DEVICE_DISPLAY_FILTER_HIDDEN_FIELD = "device_display_filter_hidden";

    /**
     * Quick and easy convenience filter enabling the advanced, development and hidden filters.
     */
    public static Properties getFullFilters() {
        final Properties props = new Properties();
        props.put( ADVANCED_FILTER, TRUE );
        props.put( DEVELOPMENT_FILTER, TRUE );
        props.put( HIDDEN_FILTER, TRUE );

        return props;
    }

    /**
     * Returns variables which live in the AdvancedDevelopment tree
     */
    public static Properties getAdvancedDevelopmentFilters() {
        final Properties props = new Properties();
        props.put( ADVANCED_FILTER, TRUE );
        props.put( DEVELOPMENT_FILTER, TRUE );

        return props;
    }

    public static Properties getAdvancedFilters() {
        // Only the advanced key is set, so development and hidden stay off.
        final Properties props = new Properties();
        props.put( ADVANCED_FILTER, TRUE );

        return props;
    }

    public static boolean includeArgs( final Properties filters ) {
        // Null filters or a missing args key give false; the value is compared to true ignoring
        // case, so TRUE or True also match.
        return filters != null && filters.containsKey( ARGS ) && filters.getProperty( ARGS ).equalsIgnoreCase( TRUE );
    }
}
