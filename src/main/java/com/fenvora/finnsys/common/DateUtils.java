package com.fenvora.finnsys.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtils {

    // Returns the date unchanged when it doesn't match fromPattern.
    public static String changeDateFormat(String date, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
