/*
 * Supplies per-day event counts, queried on a worker thread, and receives date clicks.
 */
package crystal.views;

import java.util.Date;

public interface OnDayListener {
	//Ignore State
	@Deprecated
	public CalendarView.State getEventState(Date day);
	public int getEventCount(Date day);
	public void onDateClicked(Date day);
}
