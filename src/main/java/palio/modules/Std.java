package palio.modules;

import static java.lang.Math.*;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Standard things
 *
 */

public final class Std extends Module implements Constants {

    private static final String VERSION = "1.0.30";

    //--- Private constants

    static {
	ModuleManager.registerModule("std", Std.class, 2);
    }

    private static final String defaultDateFormat = "EEEE, d MMMM yyyy";
    private static final DateFormat monthFormat = new SimpleDateFormat("MM");
    private static final DateFormat dayFormat = new SimpleDateFormat("dd");

    //--- Public methods

    /**
     * Returns module version.
     *
     * @return Module version.
     */

    @Override
    public final String getVersion() {
	return VERSION;
    }

    /**
     * Creates module Std.
     *
     * @param instance Reference to Palio instance.
     * @param parameters Standard set of properties
     */

    public Std(Instance instance, Properties parameters) {
	super(instance, parameters);
    }

    /************************
     * Synthesize date
     ************************/

    /**
     * Synthesizes current date according to default format.
     *
     * @return Synthesized date.
     */

    public final String date() {
	return date(new Date());
    }

    /**
     * Synthesizes date according to default format.
     *
     * @param date Date to be synthesized.
     *
     * @return Synthesized date.
     */

    public final String date(Date date) {
	return Text.toUpperFirst(Palio.toString(date, defaultDateFormat));
    }

    /**
     * Synthesizes date according to default format and given language.
     *
     * @param date Date to be synthesized.
     * @param language Language used for date synthesizing.
     *
     * @return Synthesized date.
     */

    public final String date(Date date, String language) {
	// Unlike date(Date), this overload does not upper-case the first letter.
	return Palio.toString(date, defaultDateFormat, language);
    }

    /************************
     * Name days
     ************************/

    /**
     * Retrieves name days for today.
     *
     * @return Name days for today.
     *
     * @throws PalioException If error occurs retrieving data from
     * database.
     */

    public final String nameDay() throws PalioException {
	return nameDay(new Date());
    }

    /**
     * Retrieves name days for given day.
     *
     * @param date Date of name days.
     *
     * @return Name days for given date.
     *
     * @throws PalioException If error occurs retrieving data from
     * database.
     */

    public final String nameDay(Date date) throws PalioException {
	if(date != null) {
	    final String month, day;
	    // SimpleDateFormat keeps mutable state, so both shared formats are used only while holding
	    // the lock on monthFormat. Any new use of dayFormat must take the same lock.
	    synchronized(monthFormat) {
		month = monthFormat.format(date);
		day = dayFormat.format(date);
	    }
	    // Month and day come from the "MM" and "dd" patterns, so the query only ever gets
	    // two-digit values, for example "03" and "07". A null date returns null without touching
	    // the connector.
	    final Object[] result = instance.
		getPalioConnector().
		readLine(new StringBuffer(64).
			 append("select Names from std_name_days where month=").
			 append(month).append(" and day=").
			 append(day).toString());
	    return (String) result[0];
	}
	return null;
    }

    /************************
     * Sunrise and sunset
     ************************/

    private static final double Degree_to_Radian = PI / 180.0;

    /**
     * Converts the xxx.mm degrees-and-minutes form to decimal degrees. Truncation toward zero
     * keeps the sign, so 10.5 gives 10.8333 and -10.5 gives -10.8333.
     */
    private double minToDeg(double tude) {
	final int deg = (int) tude;
	final int min = (int) ((tude - deg) * 100);
	return deg + min / 60.0;
    }

    private Date suntime(double longitude, double latitude, Date date, TimeZone timeZone, boolean sunrise) {
	double zenith = 90 + 50 / 60.0;			// Zenith for sunrise/sunset

	longitude = minToDeg(longitude);
	latitude = minToDeg(latitude);
	final Calendar today = Calendar.getInstance(timeZone, instance.getLocale());
	today.setTime(date);
	int N = today.get(Calendar.DAY_OF_YEAR);	// Day of year
	// The Earth turns 15 degrees per hour.
	double lngHour = longitude / 15.0;
	double t;
	if(sunrise) {
	    t = N + (6.0 - lngHour) / 24.0; 		// Approximated time for sunrise
	} else {
	    t = N + (18.0 - lngHour) / 24.0; 		// Approximated time for sunset
	}
	double M = (0.9856 * t) - 3.289; 		// Sun's mean anomaly
	double mpi = M * Degree_to_Radian;
	double L = M + (1.916 * sin(mpi)) + (0.020 * sin(2 * mpi)) + 282.634; // Sun's true longitude
	// Keeps the true longitude in [0, 360) before it is split into quadrants.
	if (L > 360) L -= 360;
	if (L < 0) L += 360;
	double lpi = L * Degree_to_Radian;
	// atan only returns -90 to 90 degrees, so the quadrant steps below move RA into the same
	// quadrant as L before it is divided by 15 to get hours.
	double RA = (180.0 / PI) * atan(0.91764 * tan(lpi)); 	// Sun's right ascension
	if (RA > 360) RA -= 360;
	else if (RA < 0) RA += 360;
	double lQuadrant = floor(L / 90.0) * 90.0; 	// Sun's longitude quadrant
	double raQuadrant = floor(RA / 90.0) * 90.0; 	// Sun's right ascension quadrant
	RA = (RA + (lQuadrant - raQuadrant)) / 15.0; 	// Sun's right ascension
	double sinDec = 0.39782 * sin(lpi); 		// Sun's declination
	double cosDec = cos(asin(sinDec));
	double latpi = latitude * Degree_to_Radian;
	// If cosH is above 1 the Sun never rises that day; if it is below -1 the Sun never sets.
	double cosH = (cos(zenith * Degree_to_Radian) - sinDec * sin(latpi)) / (cosDec * cos(latpi)); // Sun's hour angle
	double H;
	if(sunrise) {
	    // For sunrise the hour angle is taken from 360 degrees, placing it on the eastern side.
	    H = (360.0 - (180.0 / PI) * acos(cosH)) / 15.0; // Sun's local hour angle in hours
	} else {
	    H = acos(cosH) * (180.0 / PI / 15.0); 	// Sun's local hour angle in hours
	}
	double T = H + RA - (0.06571 * t) - 6.622; 	// Sun's local mean time
	double UT = T - lngHour; 			// Offset to UTC
	// Wraps UT into the 0 to 24 hour range.
	if(UT > 24) UT -= 24;
	else if(UT < 0) UT += 24;
	final int hour = (int) UT;
	final int min = (int) ((UT - hour) * 60);
	// The hour and minute are UTC values written as local wall time. Adding the zone and DST
	// offsets afterwards moves the instant to the true UTC time on that local date.
	today.set(Calendar.HOUR_OF_DAY, hour);
	today.set(Calendar.MINUTE, min);
	today.add(Calendar.MILLISECOND, today.get(Calendar.ZONE_OFFSET)); // apply TimeZone offset
	today.add(Calendar.MILLISECOND, today.get(Calendar.DST_OFFSET));  // apply TimeZone DST_OFFSET
	return today.getTime();
    }

    /**
     * Returns time of sunrise. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     * @param date Reference date.
     * @param timeZone String representing time zone.
     *
     * @return Time of sunrise.
     */

    public final Date sunrise(BigDecimal longitude, BigDecimal latitude, Date date, String timeZone) {
	// A null BigDecimal fails here. An unknown zone ID makes TimeZone.getTimeZone return GMT.
	return suntime(longitude.doubleValue(), latitude.doubleValue(), date, TimeZone.getTimeZone(timeZone), true);
    }

    /**
     * Returns time of sunrise. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     * @param date Reference date.
     *
     * @return Time of sunrise.
     */

    public final Date sunrise(BigDecimal longitude, BigDecimal latitude, Date date) {
	return suntime(longitude.doubleValue(), latitude.doubleValue(), date, instance.getTimeZone(), true);
    }

    /**
     * Returns time of sunrise. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     *
     * @return Time of sunrise.
     */

    public final Date sunrise(BigDecimal longitude, BigDecimal latitude) {
	return suntime(longitude.doubleValue(), latitude.doubleValue(), new Date(), instance.getTimeZone(), true);
    }

    /**
     * Returns time of sunset. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     * @param date Reference date.
     * @param timeZone String representing time zone.
     *
     * @return Time of sunset.
     */

    public final Date sunset(BigDecimal longitude, BigDecimal latitude, Date date, String timeZone) {
	return suntime(longitude.doubleValue(), latitude.doubleValue(), date, TimeZone.getTimeZone(timeZone), false);
    }

    /**
     * Returns time of sunset. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     * @param date Reference date.
     *
     * @return Time of sunset.
     */

    public final Date sunset(BigDecimal longitude, BigDecimal latitude, Date date) {
	return suntime(longitude.doubleValue(), latitude.doubleValue(), date, instance.getTimeZone(), false);
    }

    /**
     * Returns time of sunset. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     *
     * @return Time of sunset.
     */

    public final Date sunset(BigDecimal longitude, BigDecimal latitude) {
	return suntime(longitude.doubleValue(), latitude.doubleValue(), new Date(), instance.getTimeZone(), false);
    }

    /************************
     * Moon phase
     ************************/

    private Long moonPhase(Date date, TimeZone timeZone) {
	final Calendar today = Calendar.getInstance(timeZone, instance.getLocale());
	today.setTime(date);
	int year = today.get(Calendar.YEAR);
	int month = today.get(Calendar.MONTH) + 1;
	int day = today.get(Calendar.DAY_OF_MONTH);
	int month14 = month - 14;
	// Integer Julian Day Number. month14 / 12 is -1 for January and February and 0 otherwise,
	// because division truncates toward zero. For 2000-01-01, J = 2451545.
	int J = day - 32075 + 1461 * (year + 4800 + month14 / 12) / 4 + 367 * (month - 2 - month14 / 12 * 12) / 12 - 3 * ((year + 4900 + month14 / 12) / 100) / 4;
	double M = (J + 4.867) / 29.53058;

	// M counts synodic months of 29.53058 days. The expression gives 0 at mid-cycle and 1 at each
	// cycle boundary.
	double phase = Math.abs(2 * (M - (int) M) - 1);
	if(phase < 0.25d) {
	    return LONG_ZERO;
	}

	// This is the same measure one day earlier. Comparing the two tells whether phase is growing
	// (LONG_ONE) or shrinking (LONG_TWO). Values above 0.75, or equal to the earlier value, give
	// LONG_THREE.
	double WI = (J + 3.867) / 29.53058;
	WI = Math.abs(2 * (WI - (int) WI) - 1);
	if(phase >= 0.25d && phase <= 0.75d) {
	    if(phase > WI) {
		return LONG_ONE;
	    } else if(phase < WI) {
		return LONG_TWO;
	    }
	}
	return LONG_THREE;
    }

    /**
     * Retrieves moon phase for given date.
     *
     * @param date Date.
     * @param timeZone String representing time zone.
     *
     * @return Moon phase for given date.
     */

    public final Long moonPhase(Date date, String timeZone) {
	return moonPhase(date, TimeZone.getTimeZone(timeZone));
    }

    /**
     * Retrieves moon phase for given date.
     *
     * @param date Date.
     *
     * @return Moon phase for given date.
     */

    public final Long moonPhase(Date date) {
	return moonPhase(date, instance.getTimeZone());
    }

    /**
     * Retrieves current moon phase.
     *
     * @return Current moon phase.
     */

    public final Long moonPhase() {
	return moonPhase(new Date(), instance.getTimeZone());
    }

    /************************
     * Moonrise and moonset
     ************************/

    private double fmod(double x, double m) {
	// Reduces x by whole multiples of m. For example, fmod(7, 2π) = 0.717 and fmod(-1, 2π) =
	// 5.283. A negative exact multiple of m gives m, not 0.
	final int i = (int) (abs(x) / m);
	return x < 0 ? x + (i + 1) * m : x - (i * m);
    }

    /**
     * Per-call scratch data. sp and cp are set from lf before moonData is called; am, dm and SD
     * are overwritten by each moonData call.
     */
    private final class MoonVars {
	double sp, cp, SD;
	double am, dm;
    }

    private void moonData(long tim, double local, MoonVars v) {
	final int Sec_per_day = 86400;
	final double J1970 = 40587.5;
	final double J2000 = 51545.0;

	double tim_Sec_per_day = tim % Sec_per_day;
	// tim / Sec_per_day is long division (whole days), and the remainder adds the fraction. For
	// example, tim = 946728000 gives 10957 + 0.5 - 10957.5, so Tu = 0.
	final double Tu = (-(J2000 - J1970) + tim / Sec_per_day + tim_Sec_per_day / Sec_per_day) / 36525.0;
	final double Lm = (218.32 + 481267.883 * Tu +
			   6.29 * sin((134.9 + 477198.85 * Tu) * Degree_to_Radian) -
			   1.27 * sin((259.2 - 413335.38 * Tu) * Degree_to_Radian) +
			   0.66 * sin((235.7 + 890534.23 * Tu) * Degree_to_Radian) +
			   0.21 * sin((269.9 + 954397.70 * Tu) * Degree_to_Radian) -
			   0.19 * sin((357.5 + 35999.05 * Tu) * Degree_to_Radian) -
			   0.11 * sin((186.6 + 966404.05 * Tu) * Degree_to_Radian)) * Degree_to_Radian;
        final double beta = (5.13 * sin((93.3 + 483202.03 * Tu) * Degree_to_Radian) +
			     0.28 * sin((228.2 + 960400.87 * Tu) * Degree_to_Radian) -
			     0.28 * sin((318.3 + 6003.18 * Tu) * Degree_to_Radian) -
			     0.17 * sin((217.6 - 407332.20 * Tu) * Degree_to_Radian)) * Degree_to_Radian;
	double px = 0.9508 + 0.0518 * cos((134.9 + 477198.85 * Tu) * Degree_to_Radian) +
	    0.0095 * cos((259.2 - 413335.38 * Tu) * Degree_to_Radian) +
	    0.0078 * cos((235.7 + 890534.23 * Tu) * Degree_to_Radian) +
	    0.0028 * cos((269.9 + 954397.70 * Tu) * Degree_to_Radian);
	// Parallax px is in degrees, so rm is the distance in Earth radii. For example, px = 0.9508
	// gives about 60.3.
	final double rm = 1 / sin(px * Degree_to_Radian);
	final double lst = (100.46 + 36000.77 * Tu) * Degree_to_Radian +
	    (tim_Sec_per_day + local) * Tsec_to_Radian;
	double sl = sin(Lm);
	double cl = cos(Lm);
	double sb = sin(beta);
	double cb = cos(beta);
	final double l = cb * cl;
	final double cb_sl = cb * sl;
	// Rotates ecliptic coordinates to equatorial ones, using the cosine 0.9175 and sine 0.3978 of
	// the obliquity.
	final double m = 0.9175 * cb_sl - 0.3978 * sb;
	final double sd = 0.3978 * cb_sl + 0.9175 * sb;
	v.am = atan2(m, l);
	v.dm = asin(sd);
	double cd = cos(v.dm);
	double ca = cos(v.am);
	double sa = sin(v.am);
	sl = sin(lst);
	cl = cos(lst);
	final double rm_cd = rm * cd;
	// Subtracts the observer's position on a unit-radius Earth to turn geocentric coordinates into
	// topocentric ones.
	final double x = rm_cd * ca - v.cp * cl;
	final double y = rm_cd * sa - v.cp * sl;
	final double z = rm * sd - v.sp;
	v.am = lst - atan2(y, x);
	ca = cos(v.am);
	sa = sin(v.am);
	// Rebuilding the angle with atan2 wraps the hour angle into (-π, π].
	v.am = atan2(sa, ca);
	v.dm = asin(z / rm);
	px = asin(1 / rm);
	// 0.2725 times the horizontal parallax gives the Moon's apparent semidiameter.
	v.SD = 0.2725 * px;
    }

    /**
     * 2π / 86400, which turns seconds of time into radians of rotation.
     */
    private static final double Tsec_to_Radian = 7.27220521664304e-05;

    /**
     * Same xxx.mm input, converted to arcseconds. For example, 10.5 gives (600 + 50) * 60 = 39000.
     */
    private double minToSec(double tude) {
	final int deg = (int) tude;
	final int min = (int) ((tude - deg) * 100);
	return (deg * 60 + min) * 60;
    }

    private Date moontime(double longitude, double latitude, Date date, TimeZone timeZone, boolean rise) {
	final double SRATE = 1.033863192;  // lunar to solar day length ratio
	final double Asec_Radian = PI / 648000;
	final double fx = 0.9966471081307627;
	final double zs = 90 + 34 / 60.0;  // Apparent zenith

	// A fresh MoonVars per call keeps concurrent calls from sharing state.
	final MoonVars v = new MoonVars();
	longitude = minToSec(longitude);
	latitude = minToSec(latitude);
	// 15 arcseconds of longitude make one second of time, so 39000 gives 2600.
	final double local = longitude / 15.0;  // longitude in seconds of time
	// fx is applied squared to the tangent to turn the given latitude into the geocentric latitude
	// lf.
	final double lf = atan(fx * fx * tan(latitude * Asec_Radian));
	v.sp = sin(lf);
	v.cp = cos(lf);
	final double tp = v.sp / v.cp;

	final Calendar today = Calendar.getInstance(timeZone, instance.getLocale());
	today.setTime(date);
	// Resets the date to midnight in the given zone. Milliseconds are kept.
	today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
	final long UTC = today.getTimeInMillis() / 1000;
	final long tim = UTC -
	    (today.get(Calendar.HOUR_OF_DAY) * 3600 + today.get(Calendar.MINUTE) * 60 + today.get(Calendar.SECOND)) -
	    (10 + 21);

	final double rs = rise ? -1 : 1;  // Sign of hour angle: negative for rise
	moonData(tim, local, v);
	double cz = cos(zs * Degree_to_Radian + v.SD);
	double sd = sin(v.dm);
	double cd = cos(v.dm);
	double dh = -tp * sd / cd + cz / (v.cp * cd);
	// Outside [-1, 1] the Moon stays above or below the horizon all day, so there is no rise or
	// set and the result is null.
	if(dh < -1.0d || dh > 1.0d) return null;
	dh = acos(dh) * rs;

	// 14216.639398925641 = seconds per radian of lunar hour angle
	long dt = (long) (fmod(dh - v.am, 2 * PI) * 14216.639398925641);
	// dt uses 14216.639... seconds per radian, which equals 86400 * SRATE / 2π. fmod keeps the
	// first step in [0, 2π), so the first guess always lies after tim.
	long t1 = tim + dt;

	// Refines the first estimate by Newton-style steps on the hour angle. Each step is cast to
	// long, which truncates toward zero, so the loop stops once the correction is under one
	// second. If the event vanishes during refinement, the method returns null.
	do {
	    moonData(t1, local, v);
	    cz = cos(zs * Degree_to_Radian + v.SD);
	    sd = sin(v.dm);
	    cd = cos(v.dm);
	    dh = -tp * sd / cd + cz / (v.cp * cd);
	    if (dh < -1 || dh > 1) return null;
	    dh = acos(dh) * rs;
	    dt = (long) ((dh - v.am) * 14216.639398925641);
	    t1 += dt;
	} while (dt != 0);

	t1 += 30;
	final int UT = (int) (t1 - tim);
	final int _day = today.get(Calendar.DATE);
        // A lenient Calendar rolls the excess seconds into minutes and hours. For example, UT =
        // 3725 gives 01:02:05. If the rollover reaches another day, the event is not on this date
        // and null is returned.
        today.set(Calendar.SECOND, UT);
        if (today.get(Calendar.DATE) != _day) return null;
	return today.getTime();
    }

    /**
     * Returns time of moonrise. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     * @param date Reference date.
     * @param timeZone String representing time zone.
     *
     * @return Time of moonrise.
     */

    public final Date moonrise(BigDecimal longitude, BigDecimal latitude, Date date, String timeZone) {
	return moontime(longitude.doubleValue(), latitude.doubleValue(), date, TimeZone.getTimeZone(timeZone), true);
    }

    /**
     * Returns time of moonrise. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     * @param date Reference date.
     *
     * @return Time of moonrise.
     */

    public final Date moonrise(BigDecimal longitude, BigDecimal latitude, Date date) {
	return moontime(longitude.doubleValue(), latitude.doubleValue(), date, instance.getTimeZone(), true);
    }

    /**
     * Returns time of moonrise. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     *
     * @return Time of moonrise.
     */

    public final Date moonrise(BigDecimal longitude, BigDecimal latitude) {
	return moontime(longitude.doubleValue(), latitude.doubleValue(), new Date(), instance.getTimeZone(), true);
    }

    /**
     * Returns time of moonset. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     * @param date Reference date.
     * @param timeZone String representing time zone.
     *
     * @return Time of moonset.
     */

    public final Date moonset(BigDecimal longitude, BigDecimal latitude, Date date, String timeZone) {
	return moontime(longitude.doubleValue(), latitude.doubleValue(), date, TimeZone.getTimeZone(timeZone), false);
    }

    /**
     * Returns time of moonset. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     * @param date Reference date.
     *
     * @return Time of moonset.
     */

    public final Date moonset(BigDecimal longitude, BigDecimal latitude, Date date) {
	return moontime(longitude.doubleValue(), latitude.doubleValue(), date, instance.getTimeZone(), false);
    }

    /**
     * Returns time of moonset. Longitude and latitude are taken as
     * north positive, east positive in degrees and minutes, formatted
     * xxx.mm where xxx is degrees (0-180 or 0-90) and mm is minutes
     * (0-59). For other locations these values are easily obtained
     * from atlases or Internet.
     *
     * @param longitude Longitude, positive for East direction.
     * @param latitude Latitude, positive for North direction.
     *
     * @return Time of moonset.
     */

    public final Date moonset(BigDecimal longitude, BigDecimal latitude) {
	return moontime(longitude.doubleValue(), latitude.doubleValue(), new Date(), instance.getTimeZone(), false);
    }
}
