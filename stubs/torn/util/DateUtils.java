// Stand-in for the maker's torn.util library (not available): written from this project's callers only; see README.
package torn.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
	public static Date addDays(Date date, int days)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
