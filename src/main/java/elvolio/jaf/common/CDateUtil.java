package elvolio.jaf.common;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class CDateUtil
{
	/** The current time in the given SimpleDateFormat pattern. */
	public static String getFormatString(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Today as yyyyMMdd. */
	public static String getToday() {
		return getFormatString("yyyyMMdd");
	}

	/** The yyyyMMdd date plus days, as yyyyMMdd. */
	public static String getDateWithOffset(String date, int days) {
		return LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE);
	}
}
