/*
 * Measures charge and discharge sessions and keeps running averages of them. A start/stop callback
 * pair bounds each session: one call stores the starting battery level and clock time in the
 * shared BatterySaverPrefs object, and the opposite call turns that into minutes elapsed and
 * percentage points gained or lost. When a session passes the thresholds, it is saved through
 * LogHelper. Every stored log of that type is then read back through a LogDao, which is created on
 * first use from the caller's Context, and the integer averages are written back into the prefs.
 * onChargingStopped opens a discharge session and onChargingStarted closes one, so the two calls
 * are meant to alternate.
 */
package device.control;

import android.content.Context;

import battery.saver.BatterySaverPrefs;

import com.jalnerel.mobilecare.framework.dao.LogDao;
import com.jalnerel.mobilecare.framework.helper.LogHelper;
import com.jalnerel.mobilecare.framework.model.LogItem;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.List;

public class ChargeRecorder {
	/**
	 * Created lazily by getInstance with a double-checked lock, so every caller shares one
	 * recordState and one dao.
	 */
	private static ChargeRecorder instance;
	
	private static final Object lock = new Object();
	/**
	 * Built on the first log save from whichever Context arrives first, then reused for every
	 * later query.
	 */
	private LogDao dao;
	private BatterySaverPrefs recordState = new BatterySaverPrefs();
	/**
	 * Holds the last query result for the current charge type; it is only read inside
	 * onChargingStopped.
	 */
	private List<LogItem> chargeLogs;
	private List<LogItem> summaryLogs;
	
	public static ChargeRecorder getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new ChargeRecorder();
				}
			}
		}
		return instance;
	}
	
	private ChargeRecorder(){}
	
	/**
	 * Closes the open charge session, if any, and logs it. It then opens a discharge session
	 * unless one is already running or discharge recording is stopped.
	 */
	public void onChargingStopped(Context context, int level) {
		if (recordState.isChargingRecord()) {
			// With charge recording stopped, this return also skips the discharge start below.
			if (recordState.isChargingRecordStop()) {
				return;
			}
			// Cleared before the thresholds are checked, so a session that is too short or gains
			// too little is dropped rather than kept open.
			recordState.setChargingRecord(false);
			
			int power = 0;
			long time = 0;
			
			// The plugged flag picks which AC or USB start pair to read. The same flag later picks
			// the log type and the average fields.
			if (recordState.isChargingPlugged()) {
				time = System.currentTimeMillis() - recordState.getAcChargingRecordTime();
				// Integer minutes, so 59 999 ms becomes 0 and fails the time > 0 test below.
				time = time/(60*1000);
				power = recordState.getAcChargingRecordPower();
			} else {
				time = System.currentTimeMillis() - recordState.getUsbChargingRecordTime();
				time = time/(60*1000);
				power = recordState.getUsbChargingRecordPower();
			}
			
			// Percentage points gained, for example 80 now minus 60 at start gives 20.
			power = level - power;
			
			// Keeps only sessions that gain at least 5 points and last 1 to 599 minutes; 20 points
			// over 45 minutes is saved, 4 points or 600 minutes is not.
			if (power >= 5 && time > 0 && time < 600) {
				LogUtils.logInfo("record:"+power+","+time);
				
				int type = 0;
				if (recordState.isChargingPlugged()) {
					type = LogItem.TYPE_AC_CHARING_LOG;
				} else {
					type = LogItem.TYPE_USB_CHARING_LOG;
				}
				
				LogHelper.saveLog(context, type, String.valueOf(power), String.valueOf(time));
				
				// Every AC and USB start value is zeroed after a save, whichever type was used.
				recordState.setUsbChargingRecordPower(0);
				recordState.setUsbChargingRecordTime(0);
				recordState.setAcChargingRecordPower(0);
				recordState.setAcChargingRecordTime(0);
				
				if (dao == null) {
					dao = new LogDao(context);
				}
				
				chargeLogs = dao.findByType(type);
				
				if (chargeLogs != null) {
					int powerS = 0;
					int timeS = 0;
					int size = chargeLogs.size();
					if (size > 0) {
						for (LogItem item : chargeLogs) {
							// content holds the level delta and description the minutes, both
							// saved as decimal strings; a non-numeric entry makes Integer.valueOf
							// throw.
							powerS += Integer.valueOf(item.content);
							timeS += Integer.valueOf(item.description);
						}
						
						// Integer averages: logs of 20 and 25 points give 45 / 2 = 22.
						powerS = powerS/size;
						timeS = timeS/size;
						
						if (recordState.isChargingPlugged()) {
							recordState.setAcChargingUsePower(powerS);
							recordState.setAcChargingUseTime(timeS);
						} else {
							recordState.setUsbChargingUsePower(powerS);
							recordState.setUsbChargingUseTime(timeS);
						}
					}
					
				}

			}
		}
		
		// Does not open a discharge session while discharge recording is stopped.
		if (recordState.isDischargingRecordStop()) {
			return;
		}
		
		// Keeps an already running discharge start, so repeated stop events do not reset it.
		if (!recordState.isDischargingRecord()) {
			recordState.setDischargingRecordPower(level);
			recordState.setDischargingRecordTime(System.currentTimeMillis());
			recordState.setDischargingRecord(true);
		}
	}
	
	/**
	 * Opens a charge session unless one is open or charge recording is stopped, then closes any
	 * open discharge session.
	 */
	public void onChargingStarted(Context context, int level) {
		if (!recordState.isChargingRecord()) {
			if (recordState.isChargingRecordStop()) {
				return;
			}
			
			if (recordState.isChargingPlugged()) {
				// Rewrites the plugged flag with the value just read; the branch decides AC versus
				// USB start fields.
				recordState.setChargingPlugged(true);
				recordState.setAcChargingRecordPower(level);
				recordState.setAcChargingRecordTime(System.currentTimeMillis());
				LogUtils.logInfo("charing record:"+recordState.getAcChargingRecordPower() +","+ recordState.getAcChargingRecordTime());
			} else {
				recordState.setChargingPlugged(false);
				recordState.setUsbChargingRecordPower(level);
				recordState.setUsbChargingRecordTime(System.currentTimeMillis());
				LogUtils.logInfo("charing record:"+recordState.getUsbChargingRecordPower() +","+ recordState.getUsbChargingRecordTime());
			}
			recordState.setChargingRecord(true);
		}
		
		// Reached even when charge recording is stopped, because the early return above only
		// leaves its own block.
		if (recordState.isDischargingRecord()) {
			if (recordState.isDischargingRecordStop()) {
				return;
			}
			
			int discharingLevel = 0;
			
			recordState.setDischargingRecord(false);
			long time = System.currentTimeMillis() - recordState.getDischargingRecordTime();
			time = time/(60*1000);
			// Points lost: 90 at the start and 70 now give 20.
			discharingLevel = recordState.getDischargingRecordPower() - level;
			LogUtils.logInfo("record:"+discharingLevel+","+time);
			
			// No upper time bound here, unlike the charge case; a 20-point drop over 300 minutes
			// is saved.
			if (discharingLevel >= 5 && time > 0) {
				LogHelper.saveLog(context, LogItem.TYPE_DISCHARING_LOG, String.valueOf(discharingLevel), String.valueOf(time));
				
				// Zeroed only after a save, so a rejected session leaves the old start values in
				// place.
				recordState.setDischargingRecordPower(0);
				recordState.setDischargingRecordTime(0l);
				
				if (dao == null) {
					dao = new LogDao(context);
				}
				
				summaryLogs = dao.findByType(LogItem.TYPE_DISCHARING_LOG);
				
				if (summaryLogs != null) {
					int powerS = 0;
					int timeS = 0;
					int size = summaryLogs.size();
					if (size > 0) {
						for (LogItem item : summaryLogs) {
							powerS += Integer.valueOf(item.content);
							timeS += Integer.valueOf(item.description);
						}
						
						powerS = powerS/size;
						timeS = timeS/size;
						
						recordState.setDischargingUsePower(powerS);
						recordState.setDischargingUseTime(timeS);
					}
				}
			}
		}
		
	}
}
