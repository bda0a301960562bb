/*
 * Reads values from Apache HTTP header arrays: getValue returns the first header whose name
 * matches exactly, case-sensitively, and getSyncDate parses the SyncDate header with the shared
 * date-time format, returning null when it is absent or unparsable.
 */
package crystal.util;

import java.util.Date;

import org.apache.http.Header;

public class HeaderUtil {
	
	public static String getValue(Header[] headers, String headerName) {
		try {
			if (headers != null && headerName != null && headers.length != 0) {
				for (Header header : headers) {
					if (header.getName().equals(headerName)) {
						return header.getValue();
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static Date getSyncDate(Header[] headers) {
		String date = getValue(headers, "SyncDate");
		try {
			return Constants.FULL_DATE_TIME_FORMAT.parse(date);
		} catch (Exception e) {
			return null;
		}
	}
}
