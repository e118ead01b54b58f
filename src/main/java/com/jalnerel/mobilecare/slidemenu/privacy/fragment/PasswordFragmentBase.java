/*
 * Holds the password data and page type that password-page fragments receive through their
 * arguments. createArguments packs both into a Bundle, which must be set with setArguments before
 * the fragment is created. onCreate then reads them back into passwordInfo and pageType for
 * subclasses.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.os.Bundle;

import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLockerActivity;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import java.util.Collection;

public abstract class PasswordFragmentBase extends BaseFragment implements PrivacyLockerActivity.FragmentCallback {

	private static final String KEY_PASSWORD = "password";
	private static final String KEY_TYPE = "type";

	protected PasswordInfo passwordInfo;
	protected int pageType;

	protected static Bundle createArguments(PasswordInfo passwordInfo, int type) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_PASSWORD, passwordInfo);
		args.putInt(KEY_TYPE, type);
		return args;
	}

	/**
	 * A null collection counts as empty, so callers need no separate null check.
	 */
	protected boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Both keys must be present, so a fragment built without createArguments fails at creation
		// instead of running without its arguments.
		if (arguments == null || !arguments.containsKey(KEY_PASSWORD) || !arguments.containsKey(KEY_TYPE)) {
			throw new IllegalArgumentException();
		} else {
			this.passwordInfo = (PasswordInfo) arguments.getSerializable(KEY_PASSWORD);
			this.pageType = arguments.getInt(KEY_TYPE);
		}
	}
}
