package com.lansarix;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * General class that knows about date parsing and formatting, providing specific methods for parsing
 * and formatting supported formats.
 */
public class Utils {

    /**
     * Accepts a numeric zone offset such as +0100.
     */
    private static final String ISO_8601_FORMAT_02 = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * A literal trailing Z. Parsing does not read it as a zone, so the UTC zone must be set on the
     * formatter.
     */
    private static final String ISO_8601_FORMAT_01 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String ISO_8601_JAVA_7 = "yyyy-MM-dd'T'HH:mm:ssX";
    private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd";

    private static final String COMPACT_UTC_DATE_TIME = "yyyyMMdd_HHmmss";

    private static final String US_DATE_FORMAT = "MM/dd/yyyy";

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");


    /* --------------------------------------------------------------------------------------------
        Public formatting methods
       ---------------------------------------------------------------------------------------- */

    public static final String formatAsISO8601Time(long timeInMillis) {
        return formatAsISO8601Time(new Date(timeInMillis));
    }

    public static final String formatAsISO8601Time(Date date) {
        DateFormat df = new SimpleDateFormat(ISO_8601_FORMAT_01);
        df.setTimeZone(UTC);
        return df.format(date);
    }

    public static final String formatAsCompactTime(long timeInMillis) {
        return formatAsCompactTime(new Date(timeInMillis));
    }

    /**
     * A new formatter is created per call because SimpleDateFormat is not thread-safe. In UTC, 0
     * gives "19700101_000000".
     */
    public static final String formatAsCompactTime(Date date) {
        DateFormat df = new SimpleDateFormat( COMPACT_UTC_DATE_TIME );
        df.setTimeZone(UTC);
        return df.format(date);
    }

    /**
     * Converts from month/day/year to year-month-day. For example, "07/04/2020" gives
     * "2020-07-04". It returns null for null or unparseable input.
     */
    public static String convertUsToISO8601Date( String usDate ) {

        String iso8601Date = null;

        if ( usDate != null ) {
            DateFormat df = new SimpleDateFormat(US_DATE_FORMAT);
            df.setTimeZone(UTC);

            try {
                Date date = df.parse( usDate );
                DateFormat dfiso = new SimpleDateFormat( ISO_8601_DATE_FORMAT );
                dfiso.setTimeZone(UTC);
                iso8601Date = dfiso.format( date );
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return iso8601Date;
    }

    /* --------------------------------------------------------------------------------------------
        Public checker methods
       ---------------------------------------------------------------------------------------- */

    public static boolean isValidISO8601DateTime( String iso8601DateTime ) {
        return parseISO8601DateTime( iso8601DateTime ) != null;
    }

    public static boolean isValidISO8601Date( String iso8601Date ) {
        return parseISO8601Date( iso8601Date ) != null;
    }

    /**
     * Parse a string using any of the valid ISO 8601 variations into a Date object
     * @param isoDateTime string representing a date and time in ISO 8601 format
     * @return converted representation of the date and time, as a Date object
     */
    public static final Date parseISO8601DateTime(String isoDateTime) {

        Date parsed = null;

        if (isoDateTime != null) {
            // Try the standard format first
            try {
                DateFormat df = new SimpleDateFormat(ISO_8601_FORMAT_01);
                df.setTimeZone(UTC);
                // This format is tried first. Its literal Z means the text must end in Z, so
                // offset forms fall through to the next format.
                parsed = df.parse( isoDateTime );
            }
            catch (ParseException e) {
                try {
                    // Fallback to the secondary tz format
                    parsed = new SimpleDateFormat( ISO_8601_FORMAT_02 ).parse( isoDateTime );
                } catch (ParseException e1) {
                    // Do nothing, we failed to parse the string
                }
            }
        }

        // Null when the input is null or matches neither format.
        return parsed;
    }

    public static final Date parseISO8601Date(String isoDate) {

        Date parsed = null;

        if (isoDate != null) {
            try {
                DateFormat df = new SimpleDateFormat( ISO_8601_DATE_FORMAT );
                df.setTimeZone(UTC);
                parsed = df.parse( isoDate );
                // Text that does not format back the same (a month or day out of range, which the
                // parser rolls over, or characters after the date) is not a valid date.
                if ( !df.format( parsed ).equals( isoDate ) ) {
                    parsed = null;
                }
            }
            catch (ParseException e) {
                // Do nothing, we just don't parse the string
            }
        }

        // Midnight UTC of the given day, or null when the input is null or not a valid date.
        return parsed;
    }

    /**
     * Test if a class with the given name is present at the current time in the running JVM.
     *
     * @param className Fully qualified dotted name of the class
     * @return true if the class can be loaded, otherwise false
     */
    public static boolean classExists( final String className ) {
        boolean loaded = false;

        try {
            Class.forName( className );
            loaded = true;
        } catch ( Throwable e ) {
            // Class definitely cannot be loaded
        }

        return loaded;
    }
}
