package com.dorvarel.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats shared by the reward screens.
 */
public class DateUtil {

    /** Day/month/year, as the app shows dates elsewhere. Not thread-safe: use on the main thread. */
    public static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
}
