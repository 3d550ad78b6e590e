package co.uk.dralavan.compliance.utils;

import jakarta.xml.bind.DatatypeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private DateUtils(){}

    /**
     * Simple check to decide if datestamp was greater than a time before now.
     * @param time the timestamp in question (usually from the past)
     * @param period the number of milliseconds which could have passed
     * @return true if timestamp is earlier than the number of milliseconds supplied
     */
    public static boolean longerSince(long time, long period){
        // Example: longerSince(t, 60000) is true only if t is more than one minute before now.
        return time < System.currentTimeMillis() - period;
    }

    /**
     * Simple check to decide if datestamp was greater than a time before now.
     * @param time the timestamp in question (usually from the past)
     * @param period the number of milliseconds which could have passed
     * @param multiplier allows to work with multi-millisecond durations (e.g. something with secs conversion)
     * @return true if timestamp is earlier than the number of milliseconds supplied
     */
    public static boolean longerSince(long time, long period, int multiplier){
        // The int multiplier is widened to long before multiplying. Example: period 5 with
        // multiplier 1000 checks for more than five seconds.
        return time < System.currentTimeMillis() - (multiplier * period);
    }

    public static Date parseIso8601DateString(String dateStr) throws ParseException, IllegalArgumentException {
        // A "T" selects XML Schema dateTime parsing. A null dateStr throws here.
        if(dateStr.contains("T")){
            Calendar calendar = DatatypeConverter.parseDateTime(dateStr);
            return calendar.getTime();
        }
        // Otherwise expects a space separator, three millisecond digits and an ISO zone such as Z
        // or +01.
        String datePattern = "yyyy-MM-dd HH:mm:ss.SSSX";
        SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
        return formatter.parse(dateStr);
    }
}
