/*
 * Reads and writes three preference values under fixed keys, a long time and two int counts,
 * through the read and put helpers inherited from BasePreferences; each getter shares its key with
 * the matching setter.
 */
package app.privacy;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

public class PrivacyAdvisorPrefs extends BasePreferences
{
	private final String lastScanTimeKey = "privacy_advisor_last_scan_time";
	private final String adAppCountKey = "privacy_advisor_last_scan_ad_app_count";
	private final String allAppCountKey = "privacy_advisor_last_scan_all_app_count";

	public PrivacyAdvisorPrefs()
	{
	}

	public int getAdAppCount()
	{
		return readInt(adAppCountKey);
	}
	public int getAllAppCount()
	{
		return readInt(allAppCountKey);
	}

	public long getLastScanTime()
	{
		return readLong(lastScanTimeKey);
	}

	public void setAdAppCount(int count)
	{
		putInt2(adAppCountKey, count);
	}

	public void setAllAppCount(int count)
	{
		putInt2(allAppCountKey, count);
	}

	public void setLastScanTime(long time)
	{
		putLong2(lastScanTimeKey, time);
	}

}
