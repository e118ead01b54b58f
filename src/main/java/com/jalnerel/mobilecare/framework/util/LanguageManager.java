/*
 * Chooses and applies the app's display language. A language is either one of the built-in
 * resource locales listed in getSupportedLanguages or a zip language pack kept in the "res" folder
 * under LogUtils.getLogDirectory(). The singleton's constructor loads parallel name and code
 * arrays (codes such as "values-pt-rBR") and starts at the entry that best matches the device
 * locale; the static codes array it fills is read by the default-selection methods.
 * LanguageSettings holds the shared state: a status (0, 1 or 2, handled in switchLanguage), the
 * chosen code and several flags. Built-in codes only change the Resources locale, while other
 * codes first load their zip through LanguageResourceLoader and then change the locale.
 */
package com.jalnerel.mobilecare.framework.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.update.SingleFileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import language.LanguageSettings;
import app.config2.AppConfig;

public class LanguageManager {
	/**
	 * names and codes are parallel: names[i] is the display name of codes[i]. codes is static, so
	 * it holds whatever the most recently built instance loaded.
	 */
	public String[] names;
	public static String[] codes;
	private String currentName;
	private String currentCode;

	/**
	 * The constructor calls getResources() on this right away, so a context has to be available
	 * before getInstance() is first called.
	 */
	private Context context = AppEnvironment.getContext();

	private static LanguageManager instance;

	/**
	 * Index 0 is the fallback, so both arrays must be non-empty, and names must be at least as
	 * long as codes. Example: a pt/BR device builds "values-pt-rBR"; if that is absent, the first
	 * code starting with "values-pt" wins; if none does, entry 0 stays.
	 */
	public LanguageManager(int arrayId, int arrayCode) {

		Resources r = context.getResources();

		names = r.getStringArray(arrayId);
		codes = r.getStringArray(arrayCode);

		currentName = names[0];
		currentCode = codes[0];

		// Reads the locale from the resource configuration rather than Locale.getDefault() as
		// getLocaleCode does; below Android N, applyLocale changes only the configuration, so the
		// two can differ.
		Locale l = r.getConfiguration().locale;
		String lang = l.getLanguage();
		String country = l.getCountry();

		String code = "values-" + lang;

		// A blank country leaves the code at "values-<lang>", so the exact match below can only
		// hit a language-only entry.
		if (country != null && country.trim().length() > 0) {
			code += "-r" + country;
		}

		int len = codes.length;
		boolean found = false;
		for (int i = 0; i < len; i++) {
			if (codes[i].equals(code)) {
				currentName = names[i];
				currentCode = codes[i];
				found = true;
				break;
			}
		}

		if (!found) {
			code = "values-" + lang;

			for (int i = 0; i < len; i++) {
				if (codes[i].startsWith(code)) {
					currentName = names[i];
					currentCode = codes[i];
					break;
				}
			}
		}

	}

	/**
	 * Acts only at status 2. A built-in code just reapplies its locale. For any other code,
	 * nothing is done while a pack is already loaded; otherwise the local zip is loaded, and a
	 * failure sets the missed-tip flag.
	 */
	public static void checkLanguageChange() {

		LanguageSettings settings = LanguageSettings.getInstance();

		int status = settings.getStatus();

		if (status != 2) {
			return;
		}

		LanguageManager lm = getInstance();

		String code = settings.getLanguageCode();

		if (lm.isSupportedLanguage(code)) {

			lm.applyLanguage(code);

		} else {
			// 이미 해당 언어팩이 적용되어 있다면.
			if (LanguageResourceLoader.getInstance().isLoaded()) {
				return;
			}

			// For a non-built-in code this reads res/<code>.zip and returns false when the file is
			// missing or cannot be loaded.
			boolean flag = lm.applyLanguage(code);

			LogUtils.logInfoTagged("Language Change", "LanguageCode = " + code);
			LogUtils.logInfoTagged("Language Change", "flag = " + String.valueOf(flag));

			if (!flag) {
				settings.setMissedTipPending(true);
			}
		}
	}

	/**
	 * Removes every entry in the res folder whose name does not start with excludes, ignoring
	 * delete results. switchLanguage passes "<code>.zip", which also keeps "<code>.zip.update".
	 */
	public static void clearOldResources(String excludes) {
		File file = new File(LogUtils.getLogDirectory(), "res");
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null) {
				int len = files.length;
				if (len > 0) {
					for (File f : files) {
						LogUtils.logInfo(f.getName());
						if (!f.getName().startsWith(excludes)) {
							f.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * op true is an update: the download goes to "<code>.zip.update" and replaces "<code>.zip"
	 * only after it succeeds. op false is a first download under the final name. Example:
	 * "values-ru-rRU" fetches AppConfig.getLanPkgDownUrl() + "values-ru-rRU.zip".
	 */
	private static boolean downloadLanguagePack(final String code, boolean op) {

		String path = code + ".zip";

		String zipFilePath = new File(LogUtils.getLogDirectory(), "res").getAbsolutePath()
				+ "/" + path;

		File zipFile = new File(zipFilePath);

		LogUtils.logInfo("zipFile.path = " + zipFile.getAbsolutePath());

		// A non-update download first removes any existing zip.
		if (!op) {
			if (zipFile.exists()) {
				zipFile.delete();
			}
		}

		if (op) {

			// The separate ".update" name keeps the current pack untouched until download and
			// commit both succeed.
			String newPath = code + ".zip.update";

			String updatePath = new File(LogUtils.getLogDirectory(), "res")
					.getAbsolutePath()
					+ "/" + newPath;

			File updateFile = new File(updatePath);

			if (updateFile.exists()) {
				updateFile.delete();
			}

			SingleFileDownloader downloader = new SingleFileDownloader(
					AppConfig.getLanPkgDownUrl() + path, newPath);

			downloader.prepare();

			boolean flag = downloader.download();

			// commitItems runs only when download() returned true, because && short-circuits.
			flag = flag && downloader.commitItems();

			if (flag) {
				// The old zip is removed before the rename so the new file can take its name; the
				// result of the rename becomes the method's result.
				if (zipFile.exists()) {
					zipFile.delete();
				}

				// 将新下载好的文件改名为最终的资源包名
				return updateFile.renameTo(zipFile);

			} else {
				return false;
			}

		} else {
			if (zipFile.exists()) {
				return true;
			}

			SingleFileDownloader downloader = new SingleFileDownloader(
					AppConfig.getLanPkgDownUrl() + path, path);

			downloader.prepare();

			boolean flag = downloader.download();
			flag = flag && downloader.commitItems();

			return flag;
		}
	}

	/**
	 * Package-private pass-through, used by the background update thread in switchLanguage.
	 */
	static boolean downloadPackage(String code,boolean update){
		return downloadLanguagePack(code, update);
	}

	/**
	 * Status 0 applies the device locale code, or the matching local pack, or stores "values-en".
	 * Status 1 applies the stored code and refreshes its pack in the background. Branches that
	 * apply a built-in code return early and leave the status unchanged; every other path ends by
	 * setting status 2.
	 */
	public static void switchLanguage() {
		final LanguageSettings settings = LanguageSettings.getInstance();
		final LanguageManager manager = getInstance();
		boolean flag;
		int status = settings.getStatus();
		switch (status) {
		case 2:
			break;

		case 0:

			String localeCode = manager.getLocaleCode();

			if (manager.isSupportedLanguage(localeCode)) {
				manager.applyLanguage(localeCode);
				settings.setLanguageCode(localeCode);
				return;
			} else {
				// isLanguagePackPresent also applies the pack when its zip exists, so this both
				// checks and switches.
				flag = isLanguagePackPresent(localeCode);
				if (flag) {
					settings.setLanguageCode(localeCode);
				} else {
					settings.setLanguageCode("values-en");
				}
			}

			break;

		case 1:
			final String languageCode = settings.getLanguageCode();

			// Old packs are deleted on a separate thread, at the same time as the apply below.
			new Thread(new Runnable() {
				public void run() {
					clearOldResources(languageCode + ".zip");
				}
			}).start();

			if (manager.isSupportedLanguage(languageCode)) {
				manager.applyLanguage(languageCode);
				settings.setLanguageCode(languageCode);
				return;
			} else {

				// As at status 0, the check itself applies the pack when the zip is present.
				if (isLanguagePackPresent(languageCode)) {
					settings.setLanguageCode(languageCode);
					new Thread(new Runnable() {

						@Override
						public void run() {
							// packageUpdateAvailable ends up false only when the download
							// succeeded and the refreshed zip was applied; a failed download or
							// failed apply sets it to true.
							boolean flag = downloadPackage(languageCode, true);
							if (flag) {
								flag = isLanguagePackPresent(languageCode);
								flag = !flag;
							} else {
								flag = true;
							}
							settings.setLastLanguageCode(languageCode);
							settings.setPackageUpdateAvailable(flag);
						}
					}).start();
				} else {
					// The missed-tip flag is raised only while no pack is loaded at all.
					if (!LanguageResourceLoader.getInstance().isLoaded()) {
						settings.setMissedTipPending(true);
					}
				}

			}

			break;

		default:
			break;
		}
		settings.setStatus(2);
	}

	public static LanguageManager getInstance(){

		// The first call builds the instance, which reads both arrays and fills the static codes
		// that the selection methods scan.
		if(instance == null){
			instance = new LanguageManager(R.array.e, R.array.d);
		}
		return instance;
	}

	/**
	 * This runs only at status 0. It stores an exact code match, else the first code of
	 * the device language, else "values-en". A non-built-in pack is downloaded on the calling
	 * thread.
	 */
	public static void selectDefaultLanguage() {
		LanguageSettings settings = LanguageSettings.getInstance();

		int status = settings.getStatus();

		if (status != 0) {
			return;
		}

		LanguageManager manager = getInstance();
		String currentLanguageCode = manager.getLocaleCode();

		LogUtils.logInfo("currentLanguageCode = " + currentLanguageCode);

		// A built-in locale code returns here without storing anything, unlike
		// ensureDefaultLanguage.
		if (manager.isSupportedLanguage(currentLanguageCode)) {
			return;
		}

		boolean flag = false;

		String code = currentLanguageCode;

		// codes was filled by the getInstance() call above; with an empty array flag stays false
		// and "values-en" is stored.
		int len = codes.length;
		if (len > 0) {

			for (int i = 0; i < len; i++) {
				if (codes[i].equals(code)) {
					flag = true;
					break;
				}
			}

			if (!flag) {
				String defaultLang = manager.getDefaultLanguage();
				for (int i = 0; i < len; i++) {
					// The code must start with "values-" and the language, so language "pt"
					// matches "values-pt-rBR".
					if (codes[i].startsWith("values-" + defaultLang)) {
						flag = true;
						code = codes[i];
						break;
					}
				}
			}

		}

		if (flag) {
			settings.setLanguageCode(code);
			if (!manager.isSupportedLanguage(code)) {
				// First-download mode: any existing zip for this code is removed and fetched
				// again, blocking this thread.
				flag = downloadLanguagePack(code, false);
				if (flag) {
					// The success event is sent only when no pack is loaded yet.
					if (!LanguageResourceLoader.getInstance().isLoaded()) {
						EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.language_down_success");
					}
				}
			}
		} else {
			settings.setLanguageCode("values-en");
		}
	}

	/**
	 * More than a check: when res/<code>.zip exists, it loads and applies it and returns
	 * applyLanguage's result; without the file it returns false.
	 */
	public static boolean isLanguagePackPresent(String code) {
		String fileName = code + ".zip";
		File targetDir = new File(LogUtils.getLogDirectory(), "res");
		File languageZipFile = new File(targetDir, fileName);
		boolean exists = languageZipFile.exists();

		if (exists) {
			return getInstance().applyLanguage(code);
		}
		return false;
	}

	/**
	 * Built-in codes, served from the app's own resources without a pack; a new list is built on
	 * each call.
	 */
	public ArrayList<String> getSupportedLanguages() {

		ArrayList<String> languages = new ArrayList<>();
		languages.add("values-en");
		languages.add("values-ru-rRU");
		languages.add("values-pt-rBR");
		languages.add("values-tr-rTR");
		languages.add("values-es-rES");

		return languages;
	}


	public String getLocaleName() {
		Configuration config = context.getResources().getConfiguration();

		// Example: pt/BR gives "pt-BR"; an empty country gives "pt-".
		String localeName = config.locale.getLanguage() + "-" + config.locale.getCountry();

		return localeName;
	}

	
	public String getCurrentCode() {
		return currentCode;
	}


	public String getCurrentName() {
		return currentName;
	}


	public String getCodeForName(String name) {
		int len = names.length;
		int i;
		for (i = 0; i < len; i++) {
			if (names[i].equals(name)) {
				return codes[i];
			}
		}
		// An unknown name falls back to the current code rather than null.
		return getCurrentCode();
	}


	public String getNameForCode(String code) {
		int len = codes.length;
		int i;
		for (i = 0; i < len; i++) {
			if (codes[i].equals(code)) {
				return names[i];
			}
		}
		// An unknown code falls back to the current name.
		return getCurrentName();
	}


	public String getDefaultCountry() {

		String country = Locale.getDefault().getCountry();

		// A blank country is normalised to "".
		if (country == null || country.trim().length() == 0) {
			country = "";
		}

		return country;
	}


	public String getDefaultLanguage() {

		return Locale.getDefault().getLanguage();
	}


	public String getLocaleCode() {

		// Reads Locale.getDefault(), which applyLocale updates on Android N and later. Example:
		// pt/BR gives "values-pt-rBR", and en with no country gives "values-en".
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (country == null || country.trim().length() == 0) {
			return "values-" + language;
		} else {
			return "values-" + language + "-r" + country;
		}
	}

	public Locale parseLocale(String localeCode) {
		// Example: "values-pt-rBR" splits into values, pt, rBR, giving language "pt" and country
		// "BR"; replace drops every lowercase "r" in that segment. "values-en" has no country, so
		// the default country is used, e.g. en_US.
		String[] segs = localeCode.split("-");

		String language = segs.length >= 2 ? segs[1] : "";
		String country = segs.length > 2 ? segs[2].replace("r", "").trim() : "";

		if (country == null || country.trim().length() == 0) {
			country = Locale.getDefault().getCountry();
		}

		Locale locale = new Locale(language, country);

		return locale;
	}

	/** The locale of a code without its "values-" prefix, such as "pt-rBR". */
	public Locale getLocale(String code) {
		return parseLocale("values-" + code);
	}

	/** Applies the locale of the chosen language (if one is chosen) to the app's resources. */
	public static void applyLocale() {
		String code = LanguageSettings.getInstance().getLanguageCode();
		if (code.length() > 0) {
			LanguageManager manager = getInstance();
			manager.applyLocale(manager.parseLocale(code));
		}
	}

	public boolean isSupportedLanguage(String code) {
		ArrayList<String> supportedLangugaes = getSupportedLanguages();
		return supportedLangugaes.contains(code);
	}

	/**
	 * Makes the same choice as selectDefaultLanguage, but it also stores built-in codes and never
	 * downloads. It acts only at status 0.
	 */
	public void ensureDefaultLanguage() {

		LanguageSettings settings = LanguageSettings.getInstance();

		int status = settings.getStatus();

		if (status != 0) {
			return;
		}

		String currentLanguageCode = getInstance().getLocaleCode();

		boolean flag = false;

		String code = currentLanguageCode;

		int len = codes.length;
		if (len > 0) {

			for (int i = 0; i < len; i++) {
				if (codes[i].equals(code)) {
					flag = true;
					break;
				}
			}

			if (!flag) {
				String defaultLang = getInstance().getDefaultLanguage();
				for (int i = 0; i < len; i++) {
					if (codes[i].startsWith("values-" + defaultLang)) {
						flag = true;
						code = codes[i];
						break;
					}
				}
			}

		}

		if (flag) {
			settings.setLanguageCode(code);
		} else {
			settings.setLanguageCode("values-en");
		}
	}

	/**
	 * Returns true both when the locale already matches and after updating. On Android N and later
	 * it also sets the JVM default locale, which getLocaleCode and getDefaultLanguage read; older
	 * versions change only the configuration.
	 */
	public boolean applyLocale(Locale locale) {

		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();

		Locale currentLocale = conf.locale;

		if (currentLocale.equals(locale)) {
			return true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Locale.setDefault(locale);
			conf.setLocale(locale);
		} else {
			conf.locale = locale;
		}

		res.updateConfiguration(conf, res.getDisplayMetrics());

		return true;
	}


	/**
	 * A built-in code clears the loader cache first, so no pack strings remain, then sets its
	 * locale. Any other code must load res/<lang>.zip first; on failure the cache is cleared
	 * again, an exception from that is printed and swallowed, and false is returned.
	 */
	public boolean applyLanguage(String lang) {

		if (isSupportedLanguage(lang)) {

			LanguageResourceLoader.getInstance().clearCache();

			Locale locale = parseLocale(lang);

			if (locale == null) {
				return false;
			}

			return applyLocale(locale);
		} else {

			String path = lang + ".zip";
			String fileZipName = new File(LogUtils.getLogDirectory(), "res")
					.getAbsolutePath()
					+ "/" + path;
			File fileZip = new File(fileZipName);
			if (LanguageResourceLoader.getInstance().loadResourceZip(fileZip)) {
				Locale locale = parseLocale(lang);
				if (locale == null) {
					return false;
				}
				return applyLocale(locale);
			} else {
				try {
					LanguageResourceLoader.getInstance().clearCache();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		}

	}


	/**
	 * Maps the name through getCodeForName (the current code when unknown) and only changes the
	 * locale: no pack is loaded and no cache is cleared.
	 */
	public boolean applyLanguageByName(String name) {
		String lang = getCodeForName(name);
		Locale locale = parseLocale(lang);

		if (locale == null) {
			return false;
		}

		return applyLocale(locale);
	}



}
