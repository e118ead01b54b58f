/*
 * Runs a privacy scan over installed apps and sorts the results into groups. AppScanner hands out
 * items one at a time. Each item gets its icon and its package info with permissions, then goes
 * through five permission rules and one ad rule. A match hangs the item under that rule's parent
 * item, and a secondary parent keeps one entry per package, tagged with a PackageGroup. Calls must
 * run in order: constructor, then initRules, then scanItems. requestStop sets an atomic flag that
 * scanItems checks between steps, and removePackage undoes the grouping for one package.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.helper;

import android.content.pm.PackageManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.engnie.AppScanner;
import com.jalnerel.mobilecare.clean.scan.engnie.ItemFilter;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.AdPrivacyScan;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.AllPrivacyScan;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.CallPhonePermissionScan;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.ContactsPermissionScan;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.LocationPermissionScan;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.PhoneStatePermissionScan;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.PrivacyScanTask;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.SmsPermissionScan;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.DelimitedText;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.PackageGroup;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 隐私顾问的数据源管理类
 *
 */
public class PrivacyScanManager {

	public interface ItemHandler {
		void handle(ModelItem item);
	}

	public interface ItemScanListener {
		void onItem(ModelItem item);
	}

	/**
	 * Both arrays are read once per instance from string array resources and passed unchanged to
	 * every rule built here and in initRules.
	 */
	String[] sensitivePackages = AppEnvironment.getContext().getResources()
			.getStringArray(R.array.g);
	String[] sensitiveNames = AppEnvironment.getContext().getResources()
			.getStringArray(R.array.h);
	private AppScanner scanner;
	private AdPrivacyScan rootRule;
	private PrivacyScanTask secondaryRule;
	private LinkedList<PrivacyScanTask> rules;
	/**
	 * Atomic so another thread can set it; scanItems only notices it at its next check, not at
	 * once.
	 */
	private AtomicBoolean stopped=new AtomicBoolean(false);

	/**
	 * Optional; when set, each item's name is resolved and reported before the permission lookup,
	 * so items later skipped are still reported.
	 */
	ItemScanListener listener;

	public PrivacyScanManager() {
		scanner = new AppScanner();
		scanner.setNeedRootDir(true);
		scanner.setNeedFingerprint(true);
		rules = new LinkedList<>();
		// The ad rule and the secondary rule are built in the constructor, not in initRules, so
		// getRootItem and getSecondaryItem work before the scan starts.
		rootRule = new AdPrivacyScan(sensitivePackages, sensitiveNames);
		rootRule.init();
		secondaryRule = new AllPrivacyScan(sensitivePackages, sensitiveNames);
		secondaryRule.init();
	}

	/**
	 * Puts the item under the ad rule's parent and gives its PackageGroup, made here if none
	 * exists, a new DelimitedText copied from the dex scanner's result string.
	 */
	private void addToRootGroup(ModelItem item) {
		rootRule.getParent().addChild(item);
		PackageGroup g = (PackageGroup) item.getTag();
		if (g == null) {
			g = new PackageGroup(item.getPackageName());
			item.setTag(g);
		}
		g.setTag(new DelimitedText(rootRule.dexScanner.resultModel));
	}

	/**
	 * Reuses the PackageGroup of an existing secondary child with the same package name, or else
	 * adds this item as the package's entry. Either way the item's enum type is appended: a
	 * package matched by two rules ends with values like "A,B".
	 */
	private void addToSecondaryGroup(ModelItem item) {
		List<ModelItem> childs = secondaryRule.getParent().getChilds();
		ModelItem pkgItem;
		PackageGroup pkg = null;
		if (childs != null) {
			for (int i = 0; i < childs.size(); i++) {
				pkgItem = childs.get(i);
				if (pkgItem.getPackageName().equals(item.getPackageName())) {
					pkg = (PackageGroup) pkgItem.getTag();
				}
			}
		}
		if (pkg == null) {
			secondaryRule.getParent().addChild(item);
			pkg = new PackageGroup(item.getPackageName());
			item.setTag(pkg);
		}
		pkg.appendValue(item.getEnumType());

	}

	/**
	 * Removes at most the first child with this package name, and does nothing when the root has
	 * no children.
	 */
	private void removeFromRootGroup(String pkg) {
		ModelItem root=getRootItem();
		if (root.getChildCount() <= 0) {
			return;
		}
		Iterator<ModelItem> it=root.getChilds().iterator();
		if(it==null)
			return;
		while(it.hasNext()) {
			if(pkg.equals(it.next().getPackageName())) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * 存在未完成的扫描，需要先请求停止扫描
	 */
	public void cancel() {
		requestStop();
	}

	/**
	 * Pulls items until the scanner returns null or a stop is seen. An item whose package can't be
	 * found is skipped before it reaches the handler. Every item that clears the stop checks goes
	 * to the handler, matched or not. The method returns true on both exits.
	 */
	public boolean scanItems(ItemHandler handler) {
		PackageManager packageManager = AppEnvironment.getContext().getPackageManager();
		while (!stopped.get()) {
			ModelItem item = scanner.get();
			if (item == null) {
				break;
			}
			// The icon is extracted for every item; the name only when a listener will use it.
			item.extractDrawableIcon();
			if (listener != null) {
				item.extractItemName();
				listener.onItem(item);
			}
			if (stopped.get()) {
				break;
			}
			try {
				item.setPackageInfo(packageManager.getPackageInfo(item.getPackageName(), PackageManager.GET_PERMISSIONS));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				continue;
			}
			if (stopped.get()) {
				break;
			}
			Iterator<PrivacyScanTask> itRule = rules.iterator();
			while (itRule.hasNext()) {
				ItemFilter rule = itRule.next();
				if (stopped.get()) {
					// The outer stop check that follows breaks at once, so the handler is never
					// called with null.
					item = null;
					break;
				}
				if (rule.accepts(item)) {
					// The enum type must be set before addToSecondaryGroup, which appends it. The
					// rule's parent is then stored in the package's group so removePackage can
					// find it later.
					item.setEnumType(rule.getParent().getChildEnumType());
					rule.getParent().addChild(item);
					addToSecondaryGroup(item);
					((PackageGroup) item.getTag()).addItem(rule.getParent());
				}
			}
			if (stopped.get()) {
				break;
			}
			if (rootRule.accepts(item)) {
				addToRootGroup(item);
			}
			handler.handle(item);
		}
		// Runs on a normal end and on a stop alike.
		rootRule.finish();
		return true;
	}

	public ModelItem getRootItem() {
		return rootRule.getParent();
	}

	public int getRootChildCount() {
		return rootRule.getParent().getChildCount();
	}

	public ModelItem getSecondaryItem() {
		return secondaryRule.getParent();
	}

	public int getSecondaryChildCount() {
		return secondaryRule.getParent().getChildCount();
	}

	public final LinkedList<PrivacyScanTask> getRules() {
		return rules;
	}

	/**
	 * The index follows the order set in initRules, from 0 (call phone) to 4 (location); an
	 * out-of-range index makes LinkedList.get throw.
	 */
	public ModelItem getRuleItem(int index) {
		return rules.get(index).getParent();
	}

	public int getRuleCount() {
		return rules.size();
	}

	public long getScannedCount(){
		return scanner.getScannedCount();
	}

	/**
	 * Starts the scanner first and returns false if it fails, before any rule is added. The rules
	 * are added in a fixed order, which sets the order of checks in scanItems. The method returns
	 * false if a stop was requested while the rules were being set up.
	 */
	public boolean initRules() {
		if (scanner.start() == false) {
			return false;
		}
		rules.add(new CallPhonePermissionScan(sensitivePackages, sensitiveNames));
		rules.add(new SmsPermissionScan(sensitivePackages, sensitiveNames));
		rules.add(new ContactsPermissionScan(sensitivePackages, sensitiveNames));
		rules.add(new PhoneStatePermissionScan(sensitivePackages, sensitiveNames));
		rules.add(new LocationPermissionScan(sensitivePackages, sensitiveNames));

		for (PrivacyScanTask rule : rules) {
			rule.init();
		}
		if (stopped.get() == true) {
			return false;
		}
		stopped.set(false);
		return true;
	}

	public boolean isStopped() {
		return stopped.get();
	}

	/**
	 * Removes the package from the ad group. It then finds the package's secondary entry, takes
	 * the first child with that package out of each rule parent recorded in its PackageGroup, and
	 * finally drops the entry itself.
	 */
	public void removePackage(String pkg) {
		removeFromRootGroup(pkg);

		//secondary group
		ModelItem item= getSecondaryItem();
		if (item.getChildCount() <= 0) {
			return;
		}
		Iterator<ModelItem> it=item.getChilds().iterator();
		if(it==null)
			return;
		ModelItem groupItem;
		while(it.hasNext()) {
			groupItem=it.next();
			if(!groupItem.getPackageName().equals(pkg))
				continue;
			PackageGroup group=(PackageGroup)groupItem.getTag();
			for(ModelItem plugin:group.items) {
				Iterator<ModelItem> itPlugin=plugin.getChilds().iterator();
				while(itPlugin.hasNext()) {
					if(pkg.equals(itPlugin.next().getPackageName())) {
						itPlugin.remove();
						break;
					}
				}
			}
			it.remove();
			break;
		}
	}

	public void setListener(ItemScanListener listener) {
		this.listener = listener;
	}

	public void requestStop() {
		stopped.set(true);
	}

}
