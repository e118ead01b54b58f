/*
 * Decides from an app's ApplicationInfo whether to exclude it from a scan. A fixed set of full
 * package names keeps an app, a vendor prefix excludes it, and otherwise the system flag excludes
 * it, except for the package named android. isIgnored narrows the inherited rule: an app is
 * ignored only when the parent ignores it and isExcluded agrees.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.content.pm.ApplicationInfo;

import java.util.HashSet;
import java.util.Set;

public class SystemAppFilter extends ItemScanner {

	// full package names that are never excluded
	private static Set<String> systemPackages() {
		// A fresh set is built on each call, and repeated names collapse into one entry.
		Set<String> pkg = new HashSet<String>();
		
		pkg.add("com.android.bluetooth");
		pkg.add("com.android.certinstaller");
		pkg.add("com.android.contacts");
		pkg.add("com.android.defcontainer");
		pkg.add("com.android.deskclock");
		pkg.add("com.android.development");
		pkg.add("com.android.emailpolicy");
		pkg.add("com.android.htcignoreSettings");
		pkg.add("com.android.htmlviewer");
		pkg.add("com.android.inputmethod.latin");
		pkg.add("com.android.launcher");
		pkg.add("com.android.magicsmoke");
		pkg.add("com.android.packageinstaller");
		pkg.add("com.android.protips");
		pkg.add("com.android.quicksearchbox");
		pkg.add("com.android.server.vpn");
		pkg.add("com.android.ignoreSettings");
		pkg.add("com.android.spare_parts");
		pkg.add("com.android.stk");
		pkg.add("com.android.providers.subscribedfeeds");
		pkg.add("com.android.contacts");
		pkg.add("com.android.providers.contacts");
		pkg.add("com.android.providers.downloads");
		pkg.add("com.android.providers.drm");
		pkg.add("com.android.providers.telephony");
		pkg.add("com.android.providers.media");
		pkg.add("com.google.android.location");
		pkg.add("com.htc.copyright");
		pkg.add("com.noshufou.android.su");
		pkg.add("com.sec.android.app.lbstestmode");
		pkg.add("net.samdroid.samdroidtools");
		pkg.add("org.openintents.filemanager");
		pkg.add("android.process.media");
		pkg.add("com.android.server.vpn.enterprise");
		pkg.add("com.android.smspush");
		pkg.add("com.android.hiddenmenu");
		pkg.add("com.samsung.syncmlservice");
		pkg.add("com.sec.android.app.bluetoothtest");
		pkg.add("com.android.providers.assisteddialing");
		pkg.add("com.samsung.sec.android.application.csc");
		pkg.add("com.sec.android.inputmethod");
		pkg.add("com.google.android.gsf");
		pkg.add("com.android.server.device.enterprise");
		pkg.add("com.android.providers.security");
		pkg.add("com.sec.android.sCloudRelayData");
		pkg.add("com.samsung.vmmhux");
		pkg.add("com.sec.android.provider.logsprovide");
		pkg.add("com.android.providers.applications");
		pkg.add("com.android.providers.userdictionary");
		pkg.add("system");
		pkg.add("com.android.systemui");
		pkg.add("com.android.nfc");
		pkg.add("com.android.acore");
		pkg.add("com.android.phone");
		pkg.add("com.android.voicedialer");
		pkg.add("com.android.settings");
		pkg.add("com.android.providers.drm");
		pkg.add("com.android.providers.settings");
		pkg.add("com.htc.settings.accountsync");
		pkg.add("com.htc.htcsettingwidgets");

		return pkg;
	}
	
	// package name prefixes of vendor apps
	private static Set<String> vendorPrefixes() {
		Set<String> vendor = new HashSet<String>();
		
		vendor.add("com.sec");
		
		return vendor;
	}

	private boolean isSystemApp(ApplicationInfo d) {
		boolean isSystem = false;

		// The platform package android is never treated as system, even with FLAG_SYSTEM set. A
		// package such as com.foo with FLAG_SYSTEM set gives true.
		if ((d.flags & ApplicationInfo.FLAG_SYSTEM) != 0
				&& !d.packageName.equals("android")) {
			isSystem = true;
		}

		return isSystem;
	}

	private boolean isWhitelisted(ApplicationInfo d) {
		if (systemPackages().contains(d.packageName)) {
			return true;
		}
		return false;
	}
	
	private boolean hasVendorPrefix(ApplicationInfo d) {
		for(String vendor : vendorPrefixes()) {
			// The test is plain startsWith, so any package beginning with com.sec matches, for
			// example com.security.x as well.
			if (d.packageName.startsWith(vendor))
				return true;
		}
		return false;
	}
	
	@Override
	protected boolean isIgnored(ApplicationInfo ai) {
		boolean ignored = super.isIgnored(ai);
		if (ignored) {
			// Only apps the parent already ignores are rechecked, so this can turn ignored into
			// kept but never the reverse.
			ignored = isExcluded(ai);
		}
		return ignored;
	}

	public boolean isExcluded(ApplicationInfo ai) {
		boolean excluded = false;
		// A null ApplicationInfo is never excluded.
		if (ai != null) {
			// The whitelist is checked first, so com.sec.android.inputmethod is kept even though
			// it has the vendor prefix.
			if (isWhitelisted(ai)) {
				excluded = false;
			} else if (hasVendorPrefix(ai)) {
				excluded = true;
			} else if (isSystemApp(ai)) {
				excluded = true;
			}
		}
		return excluded;
	}
}
