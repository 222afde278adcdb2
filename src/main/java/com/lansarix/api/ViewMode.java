package com.lansarix.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the display modes that can be used by the Origin library.
 */
public enum ViewMode {

    /**
     * Hidden off screen
     */
    HIDDEN( "hidden", "hidden" ),

    /**
     * Show the Origin logo
     */
    LOGO( "logo", "logo" ),

    /**
     * Show the Discovery Strip
     */
    DISCOVERY_STRIP( "discovery strip", "discoveryStrip" ),

    /**
     * Show the expanded view (full screen), also known as "fullscreen".
     */
    EXPANDED( "expanded page", "expanded", "fullscreen" );

    /**
     * Text for display. Lookup uses modeString and the aliases instead.
     */
    public final String prettyName;
    public final String modeString;
    private final String[] aka;

    /**
     * Keys are stored lower-case, to match the lower-casing done in lookup.
     */
    private static Map<String, ViewMode> lookup = new HashMap<>();

    static {
        for ( ViewMode viewMode : ViewMode.values() ) {
            // For example, "discoveryStrip" is stored as "discoverystrip", so any casing of it
            // matches.
            lookup.put( viewMode.modeString.toLowerCase(), viewMode );
            for ( String alias : viewMode.aka ) {
                // Aliases are stored as written, so an alias matches only if it is written
                // entirely in lower case.
                lookup.put( alias, viewMode );
            }
        }
    }

    ViewMode(String prettyName, String modeString, String... aka) {
        this.modeString = modeString;
        this.prettyName = prettyName;
        this.aka = aka;
    }

    /**
     * Return the view mode that matches the passed in string.
     *
     * @param viewModeString the view mode string we're looking for
     * @return view mode value or null if the string isn't valid (case is irrelevant)
     */
    public static ViewMode lookup( String viewModeString ) {
        // The input is lower-cased. For example, "FullScreen" resolves to EXPANDED.
        return ( viewModeString == null ) ? null : lookup.get( viewModeString.toLowerCase() );
    }
}
