/*
 * Holds a log entry's id and timestamp, read from the LogId and DateTime JSON keys.
 */
package crystal.nfcattendance.beans;

import com.google.gson.annotations.SerializedName;

import crystal.webservice.annotation.DateFormat;

import java.util.Date;

public class TimeLog {

	@SerializedName("LogId")
	private long logId;

	@SerializedName("DateTime")
	@DateFormat(format = "dd/MM/yyyy hh:mm a")
	private Date dateTime;

	public long getLogId() {
		return logId;
	}

	public void setLogId(long logId) {
		this.logId = logId;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
}
