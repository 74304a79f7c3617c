/*
 * Holds one attendance session record read through Gson's field names, and turns its raw timestamp
 * strings into display text, lateness and fines. Every time-based value goes through
 * parseTimestamp, which converts to Africa/Nairobi time and returns null for anything it cannot
 * read, so callers get placeholders such as "--" or 0 instead of exceptions. Lateness compares the
 * login's minute of the day with an 8:30 cutoff, and early checkout compares the logout with
 * 17:30, or 12:30 on Saturdays. No method changes the fields, so the getters can be called in any
 * order.
 */
package com.lanvovik.mwattendance;

import com.google.gson.annotations.SerializedName;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class SessionLog {

    /**
     * Every parsed timestamp is moved into this zone, so all hour and minute checks use Nairobi
     * wall-clock time.
     */
    private static final ZoneId ZONE_EAT = ZoneId.of("Africa/Nairobi");
    private static final DateTimeFormatter MONTH_YEAR = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    private String id;

    @SerializedName("user_id")      private String userId;
    @SerializedName("user_name")    private String userName;
    @SerializedName("user_role")    private String userRole;
    @SerializedName("user_branch")  private String userBranch;

    @SerializedName("login_at")         private String  loginAt;
    @SerializedName("logout_at")        private String  logoutAt;
    @SerializedName("duration_minutes") private Integer durationMinutes;

    @SerializedName("user_agent")   private String userAgent;
    @SerializedName("ip_address")   private String ipAddress;
    @SerializedName("location_tag") private String locationTag;

    private String date; // ISO date, yyyy-MM-dd

    public String   getId()              { return id; }
    public String   getUserId()          { return userId; }
    public String   getUserName()        { return userName; }
    public String   getUserRole()        { return userRole; }
    public String   getUserBranch()      { return userBranch; }
    public String   getLoginAt()         { return loginAt; }
    public String   getLogoutAt()        { return logoutAt; }
    public Integer  getDurationMinutes() { return durationMinutes; }
    public String   getUserAgent()       { return userAgent; }
    public String   getDate()            { return date; }

    /**
     * Tries an offset datetime, then an Instant, then a datetime with no offset, and keeps the
     * first that parses; null input, or input none of the three accept, gives null.
     */
    private static OffsetDateTime parseTimestamp(String raw) {
        if (raw == null) return null;

        String s = raw.trim();

        // ISO with offset/Z — parse, then convert to EAT
        try {
            OffsetDateTime odt = OffsetDateTime.parse(s);
            return odt.atZoneSameInstant(ZONE_EAT).toOffsetDateTime();
        } catch (Exception ignored) {}

        // Instant (always has Z suffix)
        try {
            Instant instant = Instant.parse(s);
            return instant.atZone(ZONE_EAT).toOffsetDateTime();
        } catch (Exception ignored) {}

        // Naive datetime (no offset) — assume UTC, convert to EAT
        try {
            // A value with fractional seconds and no offset, such as ...T05:45:00.123456, fails
            // both earlier attempts, is cut to its first 19 characters, read as 05:45 UTC and
            // returned as 08:45 EAT.
            String candidate = s.replace('T', ' ');
            int plusIndex = candidate.indexOf('+');
            // The date part never holds a '+', so only a '+' after the 19-character datetime is
            // treated as an offset and removed.
            if (plusIndex > 19) candidate = candidate.substring(0, plusIndex);
            int zIndex = candidate.indexOf('Z');
            if (zIndex > 0) candidate = candidate.substring(0, zIndex);

            if (candidate.length() > 19) candidate = candidate.substring(0, 19);

            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
            LocalDateTime ldt = LocalDateTime.parse(candidate, fmt);
            return ldt.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZONE_EAT).toOffsetDateTime();
        } catch (Exception ignored) {}

        //  Give up — never crash 
        return null;
    }

    public String getFormattedLoginTime() {
        return formatReadable(loginAt, "--");
    }

    /**
     * A null logout means the session is still open; a logout that cannot be parsed also shows
     * "Active" and never gets the "(Early)" tag.
     */
    public String getFormattedLogoutTime() {
        if (logoutAt == null) return "Active";
        String base = formatReadable(logoutAt, "Active");
        if (isEarlyCheckout(logoutAt)) return base + " (Early)";
        return base;
    }

    /**
     * Seconds are dropped, so a weekday logout at 16:10 is 970 minutes, below the 1050 threshold,
     * and counts as early; an unparseable logout is never early.
     */
    private boolean isEarlyCheckout(String logoutRaw) {
        OffsetDateTime odt = parseTimestamp(logoutRaw);
        if (odt == null) return false;
        int minutes = odt.getHour() * 60 + odt.getMinute();
        // Saturday ends at 12:30; every other day, Sunday included, uses 17:30.
        boolean isSaturday = odt.getDayOfWeek() == DayOfWeek.SATURDAY;
        int threshold = isSaturday ? (12 * 60 + 30) : (17 * 60 + 30);
        return minutes < threshold;
    }

    /**
     * Shows an ISO date as "5th" followed by month and year; any other non-null text is returned
     * as it stands.
     */
    public String getFormattedDate() {
        if (date == null) return "--";
        try {
            LocalDate d = LocalDate.parse(date);
            return formatOrdinal(d);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Null means the session has no duration yet; 135 minutes becomes "2h 15m" and 45 stays "45
     * min".
     */
    public String getFormattedDuration() {
        if (durationMinutes == null) return "In progress";
        if (durationMinutes < 60) return durationMinutes + " min";
        return (durationMinutes / 60) + "h " + (durationMinutes % 60) + "m";
    }

    /**
     * Uses the date field first; if it is missing or not ISO, falls back to the login's weekday in
     * EAT, and to an empty string when both fail.
     */
    public String getFormattedWeekday() {
        try {
            if (date != null) {
                LocalDate d = LocalDate.parse(date);
                return d.format(DateTimeFormatter.ofPattern("EEEE", Locale.US));
            }
        } catch (Exception ignored) {}

        OffsetDateTime odt = parseTimestamp(loginAt);
        if (odt != null) {
            return odt.format(DateTimeFormatter.ofPattern("EEEE", Locale.US));
        }
        return "";
    }

    public boolean isActive()  { return logoutAt == null; }

    /**
     * Late exactly when getFine is positive, which means a login at 08:31 or later; 08:30:59 still
     * counts as on time.
     */
    public boolean isLate()    { return getFine() > 0; }

    public boolean isEarlyOut() {
        return logoutAt != null && isEarlyCheckout(logoutAt);
    }

    private static final int CUTOFF_MINUTES  = 8 * 60 + 30; // 510
    private static final int BASE_FINE        = 50;
    private static final int VARIABLE_FINE    = 100;
    private static final int MAX_LATE_MINUTES = 30;
    private static final int MAX_FINE         = BASE_FINE + VARIABLE_FINE; // 150

    /**
     * The fine is 50 plus a share of 100 that grows with lateness up to 30 minutes. For example,
     * 08:42 is 12 minutes late, the ratio is 0.4, and the fine is 50 + 40 = 90; at 08:31 it is 50
     * + round(3.33) = 53, and from 09:00 on it stays at 150.
     */
    public int getFine() {
        OffsetDateTime odt = parseTimestamp(loginAt);
        if (odt == null) return 0;
        int minutesLate = (odt.getHour() * 60 + odt.getMinute()) - CUTOFF_MINUTES;
        if (minutesLate <= 0) return 0;
        if (minutesLate >= MAX_LATE_MINUTES) return MAX_FINE;
        double ratio = (double) minutesLate / MAX_LATE_MINUTES;
        return BASE_FINE + (int) Math.round(ratio * VARIABLE_FINE);
    }

    /**
     * Uses the same minute arithmetic as getFine but has no 30-minute cap, so a 09:15 login gives
     * 45.
     */
    public int getLateMinutes() {
        // Safe: null loginAt returns 0 (not late) instead of crashing
        OffsetDateTime odt = parseTimestamp(loginAt);
        if (odt == null) return 0;
        int logTotal = odt.getHour() * 60 + odt.getMinute();
        return Math.max(0, logTotal - CUTOFF_MINUTES);
    }

    public String getLoginTimeOnly() {
        OffsetDateTime odt = parseTimestamp(loginAt);
        if (odt == null) return "--";
        return odt.format(TIME);
    }

    public String getFormattedFine() {
        int fine = getFine();
        if (fine == 0) return "Fine: KES 0";
        return "Fine: KES " + fine;
    }

    private String formatReadable(String raw, String fallback) {
        OffsetDateTime odt = parseTimestamp(raw);
        if (odt == null) return fallback;
        return formatOrdinal(odt, true);
    }

    /**
     * With includeTime the result ends in a time such as " at 9:05 AM"; both formatOrdinal
     * overloads share the same day-suffix and month-year formatting.
     */
    private String formatOrdinal(OffsetDateTime odt, boolean includeTime) {
        int day = odt.getDayOfMonth();
        String suffix = ordinal(day);
        String month = odt.format(MONTH_YEAR);
        if (includeTime) {
            return day + suffix + " " + month + " at " + odt.format(TIME);
        }
        return day + suffix + " " + month;
    }

    private String formatOrdinal(LocalDate d) {
        int day = d.getDayOfMonth();
        String suffix = ordinal(day);
        String month = d.format(MONTH_YEAR);
        return day + suffix + " " + month;
    }

    /**
     * 11, 12 and 13 take "th" even though they end in 1 to 3, while 21 gives "st", 22 "nd" and 23
     * "rd".
     */
    private static String ordinal(int day) {
        if (day >= 11 && day <= 13) return "th";
        switch (day % 10) {
            case 1: return "st";
            case 2: return "nd";
            case 3: return "rd";
            default: return "th";
        }
    }
}
