/*
 * Provides a shared base for the app's screens. onCreate applies the locale, creates the
 * permission helper, subscribes messageListener to three EventCenter events and registers the
 * media and home-key receivers, then calls the onInitData and onAfterCreate hooks. onDestroy
 * undoes each of those registrations. Events, title-bar clicks, broadcasts and handler messages
 * are routed to empty protected hooks that subclasses override. PermissionAware calls are
 * forwarded to a PermissionHelper, with a localized rationale dialog on denial. The class also
 * adds transition animations to activity starts, keeps a status bar tint tied to the content view,
 * and offers toast, dialog, fragment and double-click helpers.
 */
package com.jalnerel.mobilecare.framework.ui;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.permission.PermissionAware;
import com.jalnerel.mobilecare.framework.permission.PermissionCallback;
import com.jalnerel.mobilecare.framework.permission.PermissionHelper;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.StatusBarTint;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.main.view.BearWaveView;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacySettingsDao;

import language.LanguageSettings;

import java.lang.ref.WeakReference;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements PermissionAware {

  /**
   * Set true in any instance's onStart and false in any instance's onPause; because it is static,
   * the most recent such call among all screens decides its value.
   */
  public static boolean isForeground = false;

  /**
   * Created with the activity object and holding it only weakly; its messages reach
   * onHandleMessage, and onDestroy clears it so that queued work is dropped.
   */
  public final ActivityHandler handler = new ActivityHandler(this);

  // =======================================================================
  // UI
  // =======================================================================

  protected View backgroundView;
  protected View backView;
  protected ImageView headerIcon;
  protected TextView titleView;
  protected View menuView;
  protected Button leftButton;
  protected Button rightButton;
  protected ImageView leftImage;
  protected ImageView centerImage;
  protected ImageView rightImage;
  protected ImageView iconImage;
  protected TextView subtitleView;

  protected BearWaveView bearWaveView;

  protected FragmentManager fragmentManager;
  protected CustomToast toast;

  protected StatusBarTint statusBarTint;

  // =======================================================================
  // Message
  // =======================================================================

  protected final MessageListener messageListener = new MessageListener() {
    // Exit and account-type events are handled here and not forwarded. The language-download event
    // marks a language change as pending in LanguageSettings and is then passed on, like any other
    // subscribed event, to the activity's onMessageReceived.
    @Override
    public void onMessageReceived(Intent intent) {
      String action = intent.getAction();
      if ("com.jalnerel.mobilecare.event.exit".equals(action)) {
        onExit();
      } else if ("com.jalnerel.mobilecare.event.account_type_change".equals(action)) {
        // The new account state is read from AccountTypeHelper, not from the intent.
        onAccountTypeChanged(AccountTypeHelper.getInstance().isAdvanced());
      } else if ("com.jalnerel.mobilecare.event.language_down_success".equals(action)) {
        LanguageSettings.getInstance().setLanguageChangePending(true);
        BaseActivity.this.onMessageReceived(intent);
      } else {
        BaseActivity.this.onMessageReceived(intent);
      }
    }
  };

  /**
   * Receives the language-download event and any event added through registerMessage; the base
   * version ignores them.
   */
  protected void onMessageReceived(Intent intent) {
  }

  protected void onAccountTypeChanged(boolean isPrime) {
  }

  /**
   * Subclasses that must stay open on the exit event override this without calling finish.
   */
  protected void onExit() {
    finish();
  }

  /**
   * Static, so every onCreate of any subclass overwrites it with the system notification service.
   */
  private static NotificationManager notificationManager;

  // =======================================================================
  // Message end
  // =======================================================================

  protected BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

    // The extra key and value compared against the ACTION_CLOSE_SYSTEM_DIALOGS broadcast; a reason
    // other than homekey, or a missing one, is ignored.
    final String SYSTEM_REASON = "reason";
    final String SYSTEM_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts can still arrive while the activity is finishing but before onDestroy
      // unregisters the receiver, so they are dropped here.
      if (isFinishing()) {
        return;
      }

      String action = intent.getAction();
      if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
        String reason = intent.getStringExtra(SYSTEM_REASON);
        if (SYSTEM_HOME_KEY.equals(reason)) {
          onHomeKeyPressed();
        }
      }
    }
  };

  protected BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (isFinishing()) {
        return;
      }

      String action = intent.getAction();

      PrivacySettingsDao dao = PrivacySettingsDao.getInstance();
      List<?> storageDirectories = DeviceUtils.getStoragePaths();

      // The filter admits seven media actions, but only MEDIA_MOUNTED is acted on, and only when
      // the number of storage paths differs from the count stored by PrivacySettingsDao. For
      // example, a stored count of 1 with two paths now present calls onMediaChanged. A null path
      // list does nothing.
      if ((action.equals(Intent.ACTION_MEDIA_MOUNTED))
          && storageDirectories != null && dao.getSdcardNum() != storageDirectories.size()) {
        onMediaChanged();
      }
    }
  };

  protected void onHomeKeyPressed() {
  }

  /**
   * Created in onCreate, so the forwarding methods below require onCreate to have run.
   */
  private PermissionHelper permissionManager;

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void onPermissionsCheck(String[] permissions, int requestCode) {
    permissionManager.requestPermissions(permissions, requestCode);
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // The framework implementation runs first, then the helper receives the same arrays.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public boolean[] hasPermissions(String[] permissions) {
    return permissionManager.hasPermissions(permissions);
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void checkPermission(String permission, int status) {
    permissionManager.checkPermission(permission, status);
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void onPermissionDenied(String[] permissions, int matchFlag, PermissionCallback callback) {
    // Both denial and a rationale request show the same dialog; its text is chosen only by
    // matchFlag through getPermissionRationale.
    showPermissionRationale(matchFlag, callback);
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void requestPermissionsWithRationale(String[] permissions, int matchFlag, PermissionCallback callback) {
    showPermissionRationale(matchFlag, callback);
  }

  @TargetApi(Build.VERSION_CODES.M)
  private void showPermissionRationale(int matchFlag, final PermissionCallback callback) {
    // An empty rationale skips the dialog, so the callback gets neither onPositive nor onNegative.
    if (!getPermissionRationale(matchFlag).isEmpty()) {
      LollipopDialog dialog = new LollipopDialog(this);
      dialog.setMessage(getPermissionRationale(matchFlag));
      dialog.setNegativeButton(getString(R.string.J4), new MessageDialog.OnButtonClickListener() {
        @Override
        public void onButtonClick(Button button) {
          callback.onNegative();
        }
      });
      dialog.setPositiveButton(getString(R.string.dn), new MessageDialog.OnButtonClickListener() {
        @Override
        public void onButtonClick(Button button) {
          callback.onPositive();
        }
      });
      // Touching outside the dialog does not close it; the back key closes it as the negative
      // button does.
      dialog.setOutsideCancelable(false);
      dialog.setOutsideCancelable(false);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          callback.onNegative();
        }
      });
      dialog.showDialog();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public boolean onPermissionResult(int requestCode, String[] permissions, int result, boolean[] hasPermissions) {
    // Subclasses override this to act on a result; the base version acts on none and returns
    // false.
    return false;
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public boolean shouldShowRequestPermissionRationale(String permission) {
    // Any exception from the platform check is treated as no rationale needed.
    try {
      return super.shouldShowRequestPermissionRationale(permission);
    } catch (Exception e) {
      return false;
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  protected String getPermissionRationale(int matchFlag) {
    // The default ignores matchFlag, so every flag gets the same message. Overrides can vary it
    // per flag, and returning an empty string suppresses the dialog.
    return getLocalizedString("permission_request_msg");
  }

  @Override
  public void startActivity(Intent intent) {
    // The flag is added to the caller's own intent object. If the target activity is already in
    // the task, the activities above it are closed and it is brought forward.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    super.startActivity(intent);
    overridePendingTransition(R.anim.c, R.anim.d);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // The same CLEAR_TOP rule applies here. The usage-access and overlay-permission settings
    // actions return silently when DeviceUtils reports them unsupported, so the caller gets no
    // onActivityResult.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    String action = intent.getAction();
    if (!TextUtils.isEmpty(action)) {
      // Skip settings screens that cannot be opened on this device
      if (Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(action)
          || Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action)) {
        if (!DeviceUtils.isActionSupported(action)) {
          return;
        }
      }
    }

    // Other launch failures are caught instead of crashing. When the intent carries a param1
    // extra, its value prefixes the exception text in the crash log.
    try {
      super.startActivityForResult(intent, requestCode);
      overridePendingTransition(R.anim.c, R.anim.d);
    } catch (Exception e) {
      String key = intent.getStringExtra("param1");
      if (!TextUtils.isEmpty(key)) {
        LogUtils.writeCrashLog(key + e.toString());
      }
      e.printStackTrace();
    }
  }

  @Override
  public void setContentView(int layoutResId) {
    // Inflating with a null parent drops the layout_ attributes of the root view. It then routes
    // through the View overload, which installs the status bar tint.
    View contentView = getLayoutInflater().inflate(layoutResId, null);
    setContentView(contentView);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    // Each new content view replaces the previous tint: the old one is destroyed before a new one
    // is bound to the new view. If create returns null, statusBarTint stays null and no color is
    // applied.
    if (shouldUseStatusBarTint()) {
      if (statusBarTint != null) {
        statusBarTint.destroy();
      }

      statusBarTint = StatusBarTint.create(this, view);
      if (statusBarTint != null) {
        statusBarTint.setTintColor(getThemeColor(R.color.j));
      }
    }
  }

  /**
   * Overriding this to return false leaves statusBarTint null, so setThemeColor then only colors
   * backgroundView.
   */
  protected boolean shouldUseStatusBarTint() {
    return true;
  }

  public StatusBarTint getStatusBarTint() {
    return statusBarTint;
  }

  /**
   * Binds the shared click listener to the view.
   *
   * @return the same view
   */
  protected View bindClickListener(View view) {
    // Every view bound here shares clickListener, which dispatches on the view id.
    view.setOnClickListener(clickListener);
    return view;
  }

  /**
   * Find And Binding OnClick Listener
   */
  protected <T extends View> T findClickableView(int viewResId) {
    // The cast is unchecked: a wrong target type fails with ClassCastException at the caller's
    // assignment. An id missing from the layout gives null, which fails in bindClickListener.
    return (T) bindClickListener(findViewById(viewResId));
  }

  /**
   * Find And Binding OnClick Listener
   */
  protected <T extends View> T findClickableViewIn(View parent, int viewResId) {
    return (T) bindClickListener(parent.findViewById(viewResId));
  }

  protected final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Title-bar ids go to their own hooks; any other bound view goes to viewOnClick, which
      // BaseDialogActivity uses for its buttons.
      int id = v.getId();
      if (id == R.id.kg) {
        onBackClick();
      } else if (id == R.id.lg) {
        onLeftImageClick();
      } else if (id == R.id.dg) {
        onLeftButtonClick();
      } else if (id == R.id.eg) {
        onRightButtonClick();
      } else if (id == R.id.ng) {
        onCenterImageClick();
      } else if (id == R.id.og) {
        onRightImageClick();
      } else if (id == R.id.mg) {
        onMenuClick();
      } else {
        viewOnClick(v);
      }
    }
  };

  /**
   * Handles clicks on views bound to clickListener other than the title bar views
   */
  protected void viewOnClick(View v) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is set, so this comes first.
    super.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    // The locale is applied before the subclass hooks run, so strings they load use the chosen
    // language.
    LanguageManager.applyLocale();

    permissionManager = new PermissionHelper(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Registration comes before onInitData, so fragmentManager is set and listeners are active
    // when subclass setup runs.
    registerEvents();

    onInitData(savedInstanceState);
    onAfterCreate();
  }

  protected void onAfterCreate() {

  }

  /**
   * Any decode failure, including OutOfMemoryError, is swallowed and yields null, so callers must
   * check the result.
   */
  protected Bitmap loadBitmapResource(int drawableResId) {
    Bitmap bitmap = null;
    try {
      bitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
    } catch (Throwable t) {
    }
    return bitmap;
  }

  /**
   * An override that skips super leaves fragmentManager null. onDestroy would then call
   * unregisterReceiver on receivers never registered, which throws IllegalArgumentException.
   */
  protected void registerEvents() {
    fragmentManager = getSupportFragmentManager();
    EventCenter center = EventCenter.getInstance();
    center.addListener("com.jalnerel.mobilecare.event.exit", messageListener);
    center.addListener("com.jalnerel.mobilecare.event.account_type_change", messageListener);
    center.addListener("com.jalnerel.mobilecare.event.language_down_success", messageListener);
    registerMediaReceiver();
    registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    // Reset so the first click after creation is never treated as a double click.
    mLastClickTime = 0;
  }

  protected void onInitData(Bundle savedInstanceState) {
  }

  /**
   * onDestroy removes only the three fixed events, so callers pair this with unregisterMessage.
   */
  protected void registerMessage(String what) {
    EventCenter.getInstance().addListener(what, messageListener);
  }

  protected void unregisterMessage(String what) {
    EventCenter.getInstance().removeListener(what, messageListener);
  }

  /**
   * Runs on the looper of the thread that constructed the activity.
   */
  public boolean postRunnable(Runnable runnable) {
    return handler.post(runnable);
  }

  public boolean postRunnableDelayed(Runnable runnable, long delayMillis) {
    return handler.postDelayed(runnable, delayMillis);
  }

  protected void onHandleMessage(Message msg) {
  }

  /**
   * Static, and holding the activity only weakly, so pending messages do not keep a destroyed
   * activity reachable.
   */
  public static class ActivityHandler extends Handler {
    private WeakReference<BaseActivity> activityRef;

    public ActivityHandler(BaseActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    /**
     * After this, handleMessage finds no activity and ignores messages, and all pending callbacks
     * and messages are removed.
     */
    public void clearActivity() {
      activityRef = null;
      super.removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
      BaseActivity activity = activityRef == null ? null : activityRef.get();
      if (activity != null) {
        activity.onHandleMessage(msg);
      }
    }
  }

  /**
   * Either target may be null and is then skipped.
   */
  public void setThemeColor(int color) {
    // StatusBar
    if (statusBarTint != null) {
      statusBarTint.setTintColor(color);
    }
    // backgroundView
    if (backgroundView != null) {
      backgroundView.setBackgroundColor(color);
    }
  }

  /**
   * Sets the layout and binds the common title bar views.
   */
  protected void initViews(int layoutId) {
    // Layouts passed here must contain every view bound through findClickableView, since a missing
    // one fails in bindClickListener. The views looked up with plain findViewById may be absent
    // and stay null.
    setContentView(layoutId);
    backgroundView = findViewById(R.id.bg);
    backView = findClickableView(R.id.kg);
    headerIcon = (ImageView) findViewById(R.id.fg);
    titleView = (TextView) findViewById(R.id.sg);
    // Title text comes from the getTitleData hook, which returns null unless overridden.
    ViewUtils.setTextSafely(titleView, getTitleData());
    menuView = findClickableView(R.id.mg);
    leftButton = (Button) findClickableView(R.id.dg);
    rightButton = (Button) findClickableView(R.id.eg);
    leftImage = (ImageView) findClickableView(R.id.lg);
    centerImage = (ImageView) findClickableView(R.id.ng);
    rightImage = (ImageView) findClickableView(R.id.og);
    iconImage = (ImageView) findViewById(R.id.gg);
    subtitleView = (TextView) findViewById(R.id.ig);
    bearWaveView = (BearWaveView) findViewById(R.id.c4);
  }

  protected Object getTitleData() {
    return null;
  }

  protected void onBackClick() {
    // call onBackPressed by default
    onBackPressed();
  }

  protected void onLeftButtonClick() {
  }

  protected void onRightButtonClick() {
  }

  protected void onLeftImageClick() {
  }

  protected void onCenterImageClick() {
  }

  protected void onRightImageClick() {
  }

  protected void onMenuClick() {
  }

  private void registerMediaReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
    filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    filter.addAction(Intent.ACTION_MEDIA_SHARED);
    // Media broadcasts carry a file URI for the mount point, so without this scheme the filter
    // would match none of them.
    filter.addDataScheme("file");
    registerReceiver(mediaReceiver, filter);
  }

  protected void onMediaChanged() {
  }

  protected void onDataRefresh() {
  }

  /**
   * custom showToast
   */
  protected void showToast(String msg) {
    if (isFinishing())
      return;

    // Only one toast is kept: the previous one is cancelled before a new one is shown.
    if (toast != null) {
      toast.cancel();
    }

    // Uses the application context so the toast holds no reference to this activity.
    toast = new CustomToast(getApplicationContext());
    toast.setMessageText(msg);
    toast.setMessageColor(getColor(R.color.B));

    toast.setDuration(Toast.LENGTH_LONG);

    toast.showBottom(50);
  }

  /**
   * show custom showToast
   */
  protected void showToastResource(int resId) {
    if (isFinishing()) return;
    showToast(getString(resId));
  }

  /**
   * Shows a message dialog. When cancelable is true the dialog cannot be cancelled
   * and clicking its button finishes the activity; otherwise it can be cancelled.
   */
  protected void showDialog(String title, String msg, boolean cancelable) {
    if (isFinishing()) {
      return;
    }

    LollipopDialog dialog = new LollipopDialog(this);
    dialog.setCancelable(!cancelable);
    dialog.setMessage(msg);
    // The OK label is loaded through the localized string loader with key ok.
    dialog.setPositiveButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
      @Override
      public void onButtonClick(Button button) {
        if (cancelable) {
          finish();
        }
      }
    });
    dialog.showDialog();
  }

  /**
   * show a dialog which can be cancelled
   */
  protected void showMessageDialog(String msg) {
    // Passing false keeps the activity open when OK is clicked.
    showDialog(null, msg, false);
  }

  public String getLocalizedString(String id) {
    return LanguageResourceLoader.getString(id);
  }

  protected String formatLocalizedString(String id, Object... args) {
    // String.format throws IllegalFormatException if the loaded pattern's placeholders do not
    // match args. For example, the pattern "%d items" with 3 gives "3 items".
    return String.format(LanguageResourceLoader.getString(id), args);
  }

  protected String getFormattedString(String id, Object... args) {
    return formatLocalizedString(id, args);
  }

  public int getThemeColor(int resId) {
    return ViewUtils.getColorCompat(resId, getTheme());
  }

  public int getColorValue(int resId) {
    return getThemeColor(resId);
  }

  @Override
  protected void onPause() {
    super.onPause();
    isForeground = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The helper is notified on every resume.
    permissionManager.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }


  @Override
  protected void onStart() {
    super.onStart();
    isForeground = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Undoes registerEvents: listeners are removed and receivers unregistered before the fields
    // are nulled, and super.onDestroy runs last.
    EventCenter center = EventCenter.getInstance();
    center.removeListener("com.jalnerel.mobilecare.event.exit", messageListener);
    center.removeListener("com.jalnerel.mobilecare.event.account_type_change", messageListener);
    center.removeListener("com.jalnerel.mobilecare.event.language_down_success", messageListener);

    unregisterReceiver(mediaReceiver);
    unregisterReceiver(homeKeyReceiver);
    mediaReceiver = null;
    homeKeyReceiver = null;

    if (statusBarTint != null) {
      statusBarTint.destroy();
      statusBarTint = null;
    }
    // Drops any queued messages and runnables so they do not run after destruction.
    handler.clearActivity();
    fragmentManager = null;
    super.onDestroy();
  }

  /**
   * Clears the container before the fragment transaction
   */
  protected void replaceFragment(int layoutId, Fragment fragment) {
    // Every view in the container is removed, including those added outside the fragment manager.
    // layoutId must refer to a ViewGroup.
    ViewGroup content = (ViewGroup) findViewById(layoutId);
    content.removeAllViews();

    // commit is asynchronous and throws IllegalStateException if called after onSaveInstanceState.
    fragmentManager.beginTransaction().replace(layoutId, fragment).commit();
  }

  protected void setContentFragment(Fragment fragment) {
    // Adds without removing, so repeated calls stack fragments over the window content.
    fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
  }

  /**
   * replace fragment with animation
   */
  protected void replaceFragmentWithAnim(int layoutId, Fragment fragment, int enterAnim, int exitAnim, boolean addBackStack) {
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.setCustomAnimations(enterAnim, exitAnim);
    fragmentTransaction.replace(layoutId, fragment);
    if (addBackStack) {
      fragmentTransaction.addToBackStack(null);
    }
    fragmentTransaction.commit();
  }

  /**
   * Default animation
   */
  protected void replaceFragmentDefaultAnim(int layoutId, Fragment fragment, boolean addBackStack) {
    // An enter animation of 0 means the new fragment appears without animation.
    replaceFragmentWithAnim(layoutId, fragment, 0, R.anim.p, addBackStack);
  }

  @Override
  public void finish() {
    // The toast uses the application context and can outlive the activity, so it is cancelled 2000
    // ms later on a new Handler bound to the current thread's looper.
    if (toast != null) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          toast.cancel();
        }
      }, 2000);
    }
    super.finish();
    overridePendingTransition(R.anim.a, R.anim.b);
  }

  private static final int CLICK_INTERVAL_MS = 500;

  private long mLastClickTime;

  /**
   * Returns false and records the time when more than 500 ms have passed since the last accepted
   * click; otherwise it returns true without updating. For example, with the last accepted click
   * at 1000, a click at 1300 is a double click, and one at 1600 is accepted again. Math.abs also
   * accepts a click if the clock moved backwards by more than 500 ms.
   */
  public boolean isDoubleClick() {
    long timeD = System.currentTimeMillis();
    if (Math.abs(timeD - mLastClickTime) > CLICK_INTERVAL_MS) {
      mLastClickTime = timeD;
      return false;
    }
    return true;
  }
}
