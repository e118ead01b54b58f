/*
 * Shows one app's details: its icon, its label, its ad entries, the behavior categories flagged
 * for it, and an uninstall button. onCreate reads the package name, the comma-separated behavior
 * list and the '#'-separated ad string from the intent. setupViews must run before renderItems
 * because it binds the containers that renderItems fills. buildItems turns the strings into two
 * OperateItem lists by indexing localized string arrays, and renderItems inflates one row per item
 * or hides an empty section. onParam closes the screen.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 隐私权限、应用操作详情界面
 */
public class PrivacyAdvisorAppOperateActivity extends
		BasePrivacyAdvisorActivity {

	private LinearLayout permissionSection;
	private LinearLayout adSection;
	private LayoutInflater inflater;
	private ImageView appIcon;
	private TextView appLabel;
	private LinearLayout adContainer;
	private LinearLayout permissionContainer;
	private Button uninstallButton;


	private String permissionList;
	private String adList;
	/**
	 * Keys filled by PrivacyAdvisorActivity.onItemClick; any of them may be absent, giving null.
	 */
	public static final String EXTRA_PKG_NAME = "pkgname";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_ADS = "ads";

	/**
	 * One display row; type is adType or permissionType, but renderItems reads from the two
	 * separate lists instead of this field.
	 */
	class OperateItem {
		int type;
		String title;
		String desc;

		public String getDesc() {
			return desc;
		}

		public String getTitle() {
			return title;
		}

		public int getType() {
			return type;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

    /**
     * 去除数组中重复元素
     */
    public static String[] removeDuplicates(String[] a) {

        // Keeps first occurrences in order, e.g. "X;1#X;1#Y;2" split on '#' yields two entries.
        List<String> list = new LinkedList<String>();
        for (int i = 0; i < a.length; i++) {
            if (!list.contains(a[i])) {
                list.add(a[i]);
            }
        }
        return list.toArray(new String[list.size()]);
    }

	private String pkgName;

	@Override
	protected Object getTitleData() {
		return getLocalizedString("privacy_advisor");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pkgName = getIntent().getStringExtra(EXTRA_PKG_NAME);
		permissionList = getIntent().getStringExtra(EXTRA_PERMISSIONS);
		adList = getIntent().getStringExtra(EXTRA_ADS);
		initViews(R.layout.h3);
		inflater = LayoutInflater.from(this);
		// setupViews binds the containers and sections that renderItems clears and fills, so the
		// order of these calls matters.
		setupViews();
		buildItems();
		renderItems();
	}

	private final int adType = 1;
	private final int permissionType = 2;

	// 创建操作详情列表
	private List<OperateItem> permissionItems = new ArrayList<OperateItem>();
	private List<OperateItem> adItems = new ArrayList<OperateItem>();

	/**
	 * Each behavior entry is parsed as an index into the category names and descriptions.
	 * Non-numeric entries become -1 and are skipped, as are indices at or past the shorter array:
	 * "2,x,40" with 10 categories yields one item.
	 */
	private void buildItems() {
		String[] categoryNames = LanguageResourceLoader
				.getStringArray("privacy_category");
		String[] categoryDescriptions = LanguageResourceLoader
				.getStringArray("privacy_desc");
		if (null != permissionList) {
			String[] permissions = permissionList.split(",");
			for (String s : permissions) {
				int categoryID = parseIntOrDefault(s, -1);
				if (categoryID != -1
						&& categoryID < Math.min(categoryNames.length,
								categoryDescriptions.length)) {
					OperateItem item = new OperateItem();
					item.setType(permissionType);
					item.setTitle(categoryNames[categoryID]);
					item.setDesc(categoryDescriptions[categoryID]);
					permissionItems.add(item);
				}
			}
		}
		// Each ad entry is a title followed by ';'-separated 1-based description numbers, e.g.
		// "Foo;1;3" gives title "Foo" and description adDescs[0] + ";" + adDescs[2]. Numbers past
		// the array are dropped.
		if (null != adList) {
			String[] adDescs = LanguageResourceLoader
					.getStringArray("ad_desc");
            String[] ads = removeDuplicates(adList.split("#"));
			for (String a : ads) {
				int firstIndex = a.indexOf(";");
				String name = a.substring(0, firstIndex);
				a = a.substring(firstIndex + 1);
				StringBuilder desc = new StringBuilder();
				String[] infos = a.split(";");
				for (String t : infos) {
					int index = Integer.parseInt(t) - 1;
					if (index < adDescs.length) {
						desc.append(adDescs[index] + ";");
					}
				}
				// Removes the trailing ';' appended after the last description.
				if (desc.length() > 0) desc.deleteCharAt(desc.length() - 1);
				OperateItem item = new OperateItem();
				item.setType(adType);
				item.setTitle(name);
				item.setDesc(desc.toString());
				adItems.add(item);
			}
		}

	}

	/**
	 * Clears both containers first so a repeated call does not duplicate rows; an empty list hides
	 * its whole section.
	 */
	@SuppressLint("InflateParams")
	private void renderItems() {
		adContainer.removeAllViews();
		permissionContainer.removeAllViews();

		if (adItems.size() <= 0) {
			adSection.setVisibility(View.GONE);
		} else {
			adSection.setVisibility(View.VISIBLE);
			for (int i = 0; i < adItems.size(); i++) {
				// Inflated without a parent; layout params are supplied when the row is added to
				// the container.
				View itemView = inflater.inflate(R.layout.i3, null);
				TextView titleView = (TextView) itemView
						.findViewById(R.id.H7);
				TextView summaryView = (TextView) itemView
						.findViewById(R.id.v7);
				OperateItem e = adItems.get(i);
				titleView.setText(e.getTitle());
				summaryView.setText(e.getDesc());
				adContainer.addView(itemView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		if (permissionItems.size() <= 0) {
			permissionSection.setVisibility(View.GONE);
		} else {
			permissionSection.setVisibility(View.VISIBLE);
			for (int i = 0; i < permissionItems.size(); i++) {
				View itemView = inflater.inflate(R.layout.i3, null);
				TextView titleView = (TextView) itemView
						.findViewById(R.id.H7);
				TextView summaryView = (TextView) itemView
						.findViewById(R.id.v7);
				OperateItem e = permissionItems.get(i);
				titleView.setText(e.getTitle());
				summaryView.setText(e.getDesc());
				permissionContainer.addView(itemView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

	}

	/**
	 * Icon and label are set only when found for the package; otherwise the layout's defaults
	 * remain.
	 */
	private void setupViews() {
		appIcon = (ImageView) findViewById(R.id.ab);
		Bitmap b = PackageUtils.getIconBitmapByPackage(pkgName);
		if (b != null) {
			appIcon.setImageBitmap(b);
		}
		appLabel = (TextView) findViewById(R.id.bb);
		String text = PackageUtils.getAppLabelByPackage(pkgName);
		if (!TextUtils.isEmpty(text)) {
			appLabel.setText(text);
		}
		adSection = (LinearLayout) findViewById(R.id.N);
		permissionSection = (LinearLayout) findViewById(R.id.Ja);
		TextView ads = (TextView) findViewById(R.id.Ya);
		ads.setText(getLocalizedString("privacy_advisor_item_permission_title"));
		TextView condition = (TextView) findViewById(R.id.Xa);
		condition.setText(getLocalizedString("privacy_advisor_item_ad_title"));
		adContainer = (LinearLayout) findViewById(R.id.M);
		permissionContainer = (LinearLayout) findViewById(R.id.Ia);
		uninstallButton = (Button) findViewById(R.id.U3);
		uninstallButton.setText(getLocalizedString("uninstall"));
		uninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PackageUtils.uninstallPackage(pkgName);
			}
		});
	}

	/**
	 * Any exception, e.g. for "" or "x", returns def, which buildItems treats as "skip".
	 */
	private int parseIntOrDefault(String n, int def) {
		try {
			return Integer.parseInt(n);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}

	/**
	 * Closes the detail screen; in the list activity the same callback removes the package's row
	 * instead.
	 */
	@Override
	protected void onParam(String pkgname) {
		finish();
	}
}
