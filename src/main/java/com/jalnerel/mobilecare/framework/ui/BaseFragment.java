/*
 * A base Fragment that gives subclasses click routing, fragment replacement, toasts and dialogs,
 * event-bus subscription and runtime permission handling. onCreate takes the host activity's
 * fragment and loader managers and builds a PermissionHelper, and onDestroy clears the managers,
 * so the replace and permission helpers work only between those two calls. Views wired through
 * findClickableById or findClickableInView share one listener that calls onViewClick. EventCenter
 * messages reach onMessageReceived through one shared receiver. Subclasses override these empty
 * hooks. Permission requests and the framework's permission results are forwarded to the helper.
 */
package com.jalnerel.mobilecare.framework.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.permission.PermissionAware;
import com.jalnerel.mobilecare.framework.permission.PermissionCallback;
import com.jalnerel.mobilecare.framework.permission.PermissionHelper;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

import java.util.Calendar;

public class BaseFragment extends Fragment implements PermissionAware {

	/**
	 * Holds the one toast currently shown. Each show method cancels it before creating a new one,
	 * and onDestroy cancels it after a delay.
	 */
	CustomToast toast;
	private PermissionHelper permissionHelper;
	protected FragmentManager fragmentManager;
	protected LoaderManager loaderManager;

	/**
	 * Time of the last click accepted by isFastClick, in epoch milliseconds. It starts at 0, so
	 * the first call is not fast.
	 */
	private long lastClickTime;
	private final int clickIntervalMillis = 500;

	/**
	 * Shared by every view wired through findClickableById or findClickableInView, so all their
	 * clicks arrive in onViewClick.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onViewClick(view);
		}
	};

	/**
	 * override by sub class
	 */
	protected void onViewClick(View view) {

	}

	/**
	 * Searches the host activity's whole view tree, not only this fragment's view. The fragment
	 * must be attached and the id must exist, because the result is used without a null check.
	 */
	protected <T extends View> T findClickableById(int id) {
		T view = (T) getActivity().findViewById(id);
		view.setOnClickListener(clickListener);
		return view;
	}

	protected <T extends View> T findClickableInView(View parent, int id) {
		T view = (T) parent.findViewById(id);
		view.setOnClickListener(clickListener);
		return view;
	}

	protected <T extends View> T findViewInView(View parent, int id) {
		return (T) parent.findViewById(id);
	}

	protected void showAlertDialog(String title, String text) {
		if (null == getActivity()) {
			return;
		}
		MessageDialog dialog = new MessageDialog(getActivity());
		dialog.setMessageText(text);
		dialog.setNegativeButton(getStringByKey("ok"), null);
		dialog.show();
	}

	public void onInitViews() {
	}

	/**
	 * Uses the activity-level FragmentManager taken in onCreate, so the container must belong to
	 * the activity layout. The transaction is not added to the back stack.
	 */
	protected void replaceFragment(int containerId, Fragment fragment) {
		fragmentManager.beginTransaction().replace(containerId, fragment).commit();
	}

	/**
	 * Clears any views left in the container before the replace, so only the new fragment's view
	 * remains. The container must be a ViewGroup.
	 */
	protected void replaceFragmentInContainer(View parent, int containerId, Fragment fragment) {
		((ViewGroup) parent.findViewById(containerId)).removeAllViews();
		fragmentManager.beginTransaction().replace(containerId, fragment).commit();
	}

	protected void replaceFragmentWithAnimation(int containerId, Fragment fragment, int enterAnim,
												int exitAnim, boolean addToBackStack) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(enterAnim, exitAnim);
		transaction.replace(containerId, fragment);
		if (addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * An enter animation of 0 means none, so only the exit animation R.anim.p plays.
	 */
	protected void replaceFragmentAnimated(int containerId, Fragment fragment, boolean addToBackStack) {
		int enter = 0;
		int exit = R.anim.p;
		replaceFragmentWithAnimation(containerId, fragment, enter, exit, addToBackStack);
	}

	protected String formatString(String key, Object... obj) {
		return String.format(getStringByKey(key), obj);
	}

	/**
	 * An Integer is treated as a string resource id and anything else goes through toString. Null
	 * content, or a missing or finishing activity, shows nothing.
	 */
	protected void showToast(Object content) {
		if (null == getActivity() || getActivity().isFinishing()) {
			return;
		}
		if (content == null)
			return;
		if (toast != null)
			toast.cancel();
		toast = new CustomToast(getActivity());
		if (content instanceof Integer) {
			toast.setMessageRes(Integer.valueOf(content.toString()));
		} else {
			toast.setMessageText(content.toString());
		}
		toast.show();
	}

	/**
	 * Uses the same cancel-then-replace rule as showToast but is guarded by isActivityGone. The
	 * text is shown with Toast.LENGTH_LONG through showBottom(50).
	 */
	protected void showShortToast(String str) {
		if (isActivityGone()) {
			return;
		}
		if (toast != null)
			toast.cancel();
		toast = new CustomToast(getActivity());
		toast.setMessageText(str);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.showBottom(50);
	}

	/**
	 * Starts a new, unpooled thread for each call. The task must not touch views directly.
	 */
	protected void runInBackground(Runnable task) {
		new Thread(task).start();
	}


	/**
	 * Applies the R.anim.c and R.anim.d transition right after the start, which needs
	 * getActivity() to be non-null, as startActivity does too.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		getActivity().overridePendingTransition(R.anim.c, R.anim.d);
	}

	/**
	 * Add and remove pass the same messageReceiver instance, so unsubscribeMessage removes exactly
	 * what subscribeMessage added for that name.
	 */
	protected void subscribeMessage(String messageName) {
		EventCenter.getInstance().addListener(messageName, messageReceiver);
	}

	protected void unsubscribeMessage(String messageName) {
		EventCenter.getInstance().removeListener(messageName, messageReceiver);
	}

	protected MessageListener messageReceiver = new MessageListener() {

		@Override
		public void onMessageReceived(Intent message) {
			BaseFragment.this.onMessageReceived(message);
		}
	};

	protected void onMessageReceived(Intent message) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The toast is cancelled 2000 ms later rather than at once, so a toast shown just before
	 * destruction stays up for those two seconds. The Handler is bound to the thread that calls
	 * onDestroy.
	 */
	@Override
	public void onDestroy() {
		if (toast != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
				}
			}, 2000);

		}
		// From here on the replace helpers must not be called, because they dereference
		// fragmentManager without a check.
		loaderManager = null;
		fragmentManager = null;
		// Any Exception thrown by the superclass teardown is swallowed.
		try {
			super.onDestroy();
		} catch (Exception e) {

		}
	}

	/**
	 * Returns 0, a fully transparent colour, when the fragment is detached instead of throwing.
	 */
	protected int getColorById(int resId) {
		Activity activity = getActivity();
		if (activity != null) {
			return activity.getResources().getColor(resId);
		}
		return 0;

	}

	protected Bitmap decodeBitmap(int resId) {
		return BitmapFactory.decodeResource(getResources(), resId);
	}


	/**
	 * Must run before any replace, loader or permission method. It fills fragmentManager and
	 * loaderManager from the activity and creates permissionHelper, which onResume also uses.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = getActivity().getSupportFragmentManager();
		loaderManager = getActivity().getSupportLoaderManager();
		permissionHelper = new PermissionHelper(this);
	}

	protected String getStringByKey(String key) {
		return LanguageResourceLoader.getString(key);
	}

	/**
	 * These permission methods forward to permissionHelper. onPermissionResult returns false
	 * unless a subclass overrides it.
	 */
	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void checkPermission(String permission, int requestCode) {
		permissionHelper.checkPermission(permission, requestCode);
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onPermissionsCheck(String[] permissions, int requestCode) {
		permissionHelper.requestPermissions(permissions, requestCode);
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public boolean[] hasPermissions(String[] permissions) {
		return permissionHelper.hasPermissions(permissions);
	}


	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public boolean onPermissionResult(final int permissionCode, String[] permissions, final int flag, boolean[] results) {
		return false;
	}

	/**
	 * Framework results go to the superclass first and then to permissionHelper.
	 */
	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		permissionHelper.onResume();
	}

	/**
	 * Shows a dialog that cannot be dismissed, with the message for flag. The positive button
	 * calls permissionCallback.onPositive and the negative button calls onNegative, so one of them
	 * runs only after a tap.
	 */
	@Override
	@RequiresApi(Build.VERSION_CODES.M)
	public void requestPermissionsWithRationale(String[] permissions, int flag, final PermissionCallback permissionCallback) {
		LollipopDialog dialog = new LollipopDialog(getActivity());
		dialog.setMessageText(getPermissionMessage(flag));
		dialog.setPositiveButton(getString(R.string.dn),
				new MessageDialog.OnButtonClickListener() {
					@Override
					public void onButtonClick(Button btn) {
						permissionCallback.onPositive();
					}
				});
		dialog.setNegativeButton(getString(R.string.J4),
				new MessageDialog.OnButtonClickListener() {
					@Override
					public void onButtonClick(Button btn) {
						permissionCallback.onNegative();
					}
				}
		);
		dialog.setDismissible(false);
		dialog.setDismissible(false);
		dialog.showDialog();
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onPermissionDenied(String[] permissions, int flag, final PermissionCallback permissionCallback) {
	}

	/**
	 * Returns the same localized message for every request code. Subclasses can override it to
	 * vary the message by code.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	protected String getPermissionMessage(int requestCode) {
		return getStringByKey("permission_request_msg");
	}

	/**
	 * Any exception from the framework check yields false, which means no rationale is shown.
	 */
	@RequiresApi(Build.VERSION_CODES.M)
	@Override
	public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
		try {
			return super.shouldShowRequestPermissionRationale(permission);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Accepts a click when more than clickIntervalMillis (500 ms) has passed since the last
	 * accepted one. For example, with the last click at 1000, a click at 1300 gives diff 300,
	 * returns true and keeps 1000. A click at 1600 gives 600, returns false and stores 1600.
	 * Math.abs also accepts a clock that moved back by more than 500 ms.
	 */
	public boolean isFastClick() {
		final long time = Calendar.getInstance().getTimeInMillis();
		final long diff = time - lastClickTime;
		if (Math.abs(diff) > clickIntervalMillis) {
			lastClickTime = time;
			return false;
		}
		return true;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		getActivity().overridePendingTransition(R.anim.c, R.anim.d);
	}

	/**
	 * Returns true when any one of these holds: there is no activity, the activity is finishing,
	 * or this fragment is detached or being removed.
	 */
	protected boolean isActivityGone() {
		Activity activity = getActivity();
		return activity == null || activity.isFinishing() || isDetached() || isRemoving();
	}
}
