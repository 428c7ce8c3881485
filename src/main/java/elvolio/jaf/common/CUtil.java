package elvolio.jaf.common;

public class CUtil
{
	/** src with every occurrence of from replaced by to. */
	public static String replace(String src, String from, String to) {
		return src.replace(from, to);
	}

	/** yyyyMMddHHmmss as yyyy<sep>MM<sep>dd HH:mm:ss; a shorter text is given back unchanged. */
	public static String getDisplayLongDate(String date, String sep) {
		if (date.length() < 14) {
			return date;
		}
		return date.substring(0, 4) + sep + date.substring(4, 6) + sep + date.substring(6, 8) + " "
				+ date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14);
	}
}
