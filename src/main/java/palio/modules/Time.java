package palio.modules;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.modules.core.Module;

/**
 * Date arithmetic: shifting and rolling dates, days of week, differences of dates.
 * Days of week are numbered from 1 (Monday) to 7 (Sunday).
 * Time units are given as the letters of date patterns (<code>y M w d H m s</code>)
 * or as words (<code>year month week day hour minute second</code>, also plural).
 */
public class Time extends Module {

	private static final String VERSION = "1.0.0";

	private static final String[] DAY_NAMES_PL = {
		"poniedziałek", "wtorek", "środa", "czwartek", "piątek", "sobota", "niedziela"
	};

	/** Fields compared by {@link #compareByField(Date, Date, boolean)}, from the largest. */
	private static final int[] COMPARED_FIELDS = {
		Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
	};

	static {
		ModuleManager.registerModule("time", Time.class, 2);
	}

	public Time(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Returns the date format of the current instance (or the default Palio format outside of a request).
	 */
	public static String defaultFormat() {
		Current current = Instance.getCurrent();
		return current != null ? current.getInstance().getStringDateFormat() : Utils.palioDateFormat;
	}

	public static Date addDay(Date date) throws PalioException {
		return shift(date, Calendar.DAY_OF_MONTH, 1);
	}

	public static Date addDays(Date date, Long days) throws PalioException {
		return shift(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addWeek(Date date) throws PalioException {
		return shift(date, Calendar.WEEK_OF_YEAR, 1);
	}

	public static Date addWeeks(Date date, Long weeks) throws PalioException {
		return shift(date, Calendar.WEEK_OF_YEAR, weeks);
	}

	/**
	 * Shifts the current date by the given amount of time units.
	 */
	public static Date shift(String unit, Long amount) throws PalioException {
		return shift(new Date(), unit, amount);
	}

	/**
	 * Shifts the date by the given amount of time units (larger fields change when needed).
	 */
	public static Date shift(Date date, String unit, Long amount) throws PalioException {
		return shift(date, field(unit), amount);
	}

	/**
	 * Rolls the given time unit of the date by the given amount, without changing larger fields.
	 */
	public static Date roll(Date date, String unit, Long number) throws PalioException {
		if (date == null || number == null)
			return null;
		Calendar cal = calendar(date);
		cal.roll(field(unit), number.intValue());
		return cal.getTime();
	}

	/**
	 * Returns the day of week of today (1 - Monday ... 7 - Sunday).
	 */
	public static Long dayOfWeek() {
		return dayOfWeek(new Date());
	}

	/**
	 * Returns the day of week of the date (1 - Monday ... 7 - Sunday).
	 */
	public static Long dayOfWeek(Date date) {
		if (date == null)
			return null;
		return Long.valueOf(isoDayOfWeek(calendar(date)));
	}

	/**
	 * Returns the name of the day of week of the date taken from <code>names</code>
	 * (seven names, starting from Monday).
	 */
	public static Object nameOfDay(Date date, Object[] names) {
		if (date == null || names == null)
			return null;
		int index = isoDayOfWeek(calendar(date)) - 1;
		return index < names.length ? names[index] : null;
	}

	/**
	 * Returns the Polish name of the day of week of the date.
	 */
	public static String nameOfDayPL(Date date) {
		return (String) nameOfDay(date, DAY_NAMES_PL);
	}

	/**
	 * Returns the seven dates (Monday to Sunday) of the week of the date, with the time of the date.
	 */
	public static Object[] weekDates(Date date) {
		if (date == null)
			return null;
		Calendar cal = calendar(date);
		cal.add(Calendar.DAY_OF_MONTH, 1 - isoDayOfWeek(cal));
		Object[] dates = new Object[7];
		for (int i = 0; i < 7; i++) {
			dates[i] = cal.getTime();
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return dates;
	}

	/**
	 * Compares two dates field by field.
	 * @param from the earlier date
	 * @param to the later date (if earlier than <code>from</code>, all values are negative)
	 * @param byField <code>true</code>: the difference split into years, months, days, hours, minutes
	 *   and seconds (each value the remainder after the larger fields, as in "1y 2M 3d");
	 *   <code>false</code>: the whole difference expressed in each of these units
	 * @return <code>Long</code>s: years, months, days, hours, minutes, seconds
	 */
	public static Object[] compareByField(Date from, Date to, boolean byField) throws ParseException {
		if (from == null || to == null)
			throw new ParseException("Date expected", 0);
		int sign = 1;
		if (to.before(from)) {
			Date tmp = from;
			from = to;
			to = tmp;
			sign = -1;
		}
		Object[] result = new Object[COMPARED_FIELDS.length];
		Calendar start = calendar(from);
		for (int i = 0; i < COMPARED_FIELDS.length; i++) {
			Calendar cal = byField ? start : calendar(from);
			long count = countWhole(cal, COMPARED_FIELDS[i], to);
			result[i] = Long.valueOf(sign * count);
		}
		return result;
	}

	/**
	 * Adds to the calendar as many units of the field as fit before <code>limit</code>; returns their number.
	 */
	private static long countWhole(Calendar cal, int field, Date limit) {
		final long end = limit.getTime();
		final long span = end - cal.getTimeInMillis();
		// estimate first, then correct by single steps
		long count;
		switch (field) {
			case Calendar.YEAR: count = span / (366L * 24 * 3600 * 1000); break;
			case Calendar.MONTH: count = span / (31L * 24 * 3600 * 1000); break;
			case Calendar.DAY_OF_MONTH: count = span / (25L * 3600 * 1000); break;
			case Calendar.HOUR_OF_DAY: count = span / (3600L * 1000) - 1; break;
			case Calendar.MINUTE: count = span / (60L * 1000) - 1; break;
			default: count = span / 1000 - 1;
		}
		if (count < 0)
			count = 0;
		Calendar probe = (Calendar) cal.clone();
		add(probe, field, count);
		while (probe.getTimeInMillis() > end && count > 0) {
			probe = (Calendar) cal.clone();
			add(probe, field, --count);
		}
		while (true) {
			Calendar next = (Calendar) cal.clone();
			add(next, field, count + 1);
			if (next.getTimeInMillis() > end)
				break;
			++count;
		}
		add(cal, field, count);
		return count;
	}

	private static void add(Calendar cal, int field, long amount) {
		while (amount > Integer.MAX_VALUE) {
			cal.add(field, Integer.MAX_VALUE);
			amount -= Integer.MAX_VALUE;
		}
		cal.add(field, (int) amount);
	}

	private static Date shift(Date date, int field, long amount) {
		if (date == null)
			return null;
		Calendar cal = calendar(date);
		add(cal, field, amount);
		return cal.getTime();
	}

	private static Date shift(Date date, int field, Long amount) {
		return amount == null ? date : shift(date, field, amount.longValue());
	}

	private static int isoDayOfWeek(Calendar cal) {
		int day = cal.get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SUNDAY ? 7 : day - 1;
	}

	private static int field(String unit) throws PalioException {
		if (unit != null) {
			if (unit.length() == 1) {
				switch (unit.charAt(0)) {
					case 'y': case 'Y': return Calendar.YEAR;
					case 'M': return Calendar.MONTH;
					case 'w': case 'W': return Calendar.WEEK_OF_YEAR;
					case 'd': case 'D': return Calendar.DAY_OF_MONTH;
					case 'H': case 'h': return Calendar.HOUR_OF_DAY;
					case 'm': return Calendar.MINUTE;
					case 's': case 'S': return Calendar.SECOND;
				}
			} else {
				String name = unit.toLowerCase();
				if (name.endsWith("s"))
					name = name.substring(0, name.length() - 1);
				if (name.equals("year")) return Calendar.YEAR;
				if (name.equals("month")) return Calendar.MONTH;
				if (name.equals("week")) return Calendar.WEEK_OF_YEAR;
				if (name.equals("day")) return Calendar.DAY_OF_MONTH;
				if (name.equals("hour")) return Calendar.HOUR_OF_DAY;
				if (name.equals("minute")) return Calendar.MINUTE;
				if (name.equals("second")) return Calendar.SECOND;
				if (name.equals("millisecond")) return Calendar.MILLISECOND;
			}
		}
		throw new PalioException("Unknown time unit: " + unit);
	}

	/**
	 * Calendar in the time zone and locale of the current instance (defaults outside of a request).
	 */
	private static Calendar calendar(Date date) {
		Current current = Instance.getCurrent();
		Calendar cal = current != null
				? Calendar.getInstance(current.getInstance().getTimeZone(), current.getInstance().getLocale())
				: Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
}
