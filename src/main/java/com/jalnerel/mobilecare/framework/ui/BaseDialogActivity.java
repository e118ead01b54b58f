/*
 * Lays out a dialog-styled screen from a fixed layout. onCreate inflates it, and initDialogViews
 * binds the animated, main and alternate panels, the title, message and button views, then starts
 * the entry animation with all buttons hidden. Subclasses fill the message area with
 * setMessageText or setContentPanel and call showPositiveButton or showNegativeButton. These
 * reveal the button panel and route clicks through the inherited clickListener to viewOnClick,
 * which calls onPositiveClick or onNegativeClick. setTitle is redirected to the custom title view,
 * and finish uses its own transition.
 */
package com.jalnerel.mobilecare.framework.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

/**
 * Base for activities shown as a dialog with a title, a message panel and two buttons.
 */
public abstract class BaseDialogActivity extends BaseActivity {

  protected LayoutInflater layoutInflater;
  protected ViewGroup.LayoutParams contentParams;
  protected LinearLayout animatedPanel;

  protected View dialogButtonPanel;
  protected View buttonBar;
  protected View headerView;

  protected ViewGroup mainPanel;
  protected ViewGroup messagePanel;
  protected ViewGroup alternatePanel;

  protected TextView titleText;
  protected TextView messageText;

  protected Button positiveButton;
  protected Button negativeButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // super.onCreate already runs onInitData and onAfterCreate, before layoutInflater and the
    // dialog views exist here. Subclass code in those hooks therefore cannot use them.
    super.onCreate(savedInstanceState);
    layoutInflater = LayoutInflater.from(this);
    setContentView(R.layout.c0);
    initDialogViews();
  }

  @Override
  public void setContentView(int layoutResID) {
    // The inherited path installs the tint; its alpha and color are then replaced for the dialog
    // look. The tint may be null, in which case nothing changes.
    super.setContentView(layoutResID);
    if (statusBarTint != null) {
      statusBarTint.setStatusBarAlpha(0.0627451F);
      statusBarTint.setNavigationBarAlpha(0.0627451F);
      statusBarTint.setTintColor(getThemeColor(R.color.B0));
    }
  }

  @Override
  protected void onDestroy() {
    // Requires initDialogViews to have run, and stops the entry animation before the base
    // teardown.
    animatedPanel.clearAnimation();
    super.onDestroy();
    layoutInflater = null;
  }

  /**
   * uniformView structure
   * <p>
   * message
   * <p>
   * button
   */
  protected void initDialogViews() {

    animatedPanel = (LinearLayout) findViewById(R.id.U5);
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.g);
    animatedPanel.startAnimation(animation);
    mainPanel = (ViewGroup) findViewById(R.id.D8);
    mainPanel.setVisibility(View.VISIBLE);
    alternatePanel = (ViewGroup) findViewById(R.id.E8);
    alternatePanel.setVisibility(View.GONE);

    headerView = findViewById(R.id.Z4);

    messagePanel = (ViewGroup) findViewById(R.id.C8);
    titleText = (TextView) mainPanel.findViewById(R.id.ji);
    messageText = (TextView) messagePanel.findViewById(R.id.ii);

    dialogButtonPanel = findViewById(R.id.B8);
    positiveButton = (Button) dialogButtonPanel.findViewById(R.id.J3);
    negativeButton = (Button) dialogButtonPanel.findViewById(R.id.L3);
    buttonBar = dialogButtonPanel.findViewById(R.id.Xh);

    // Every part of the button area starts hidden until a show method is called.
    dialogButtonPanel.setVisibility(View.GONE);
    buttonBar.setVisibility(View.GONE);
    positiveButton.setVisibility(View.GONE);
    negativeButton.setVisibility(View.GONE);
  }

  @Override
  protected void viewOnClick(View v) {
    int id = v.getId();
    // Only the two dialog buttons are handled; title-bar ids never reach here because the base
    // clickListener dispatches them first.
    if (id == R.id.J3) {
      onPositiveClick();
    } else if (id == R.id.L3) {
      onNegativeClick();
    }
  }

  protected String getLocalString(String key) {
    return getLocalizedString(key);
  }

  protected void onPositiveClick() {

  }

  protected void onNegativeClick() {

  }

  @Override
  public void setTitle(CharSequence title) {
    // Routed to the custom title view; the window title itself is not set.
    setTitleText(title);
  }

  @Override
  public void setTitle(int title) {
    setTitleText(title);
  }

  /**
   * custom contentPanel
   */
  protected ViewGroup setContentPanel(Object content, LinearLayout.LayoutParams contentParams) {
    View view = null;
    // An Integer is treated as a layout id to inflate, and a View is used directly. Anything else,
    // including null, leaves messagePanel unchanged and returns it.
    if (content instanceof Integer) {
      view = layoutInflater.inflate(Integer.valueOf(content.toString()), null);
    } else if (content instanceof View) {
      view = (View) content;
    }

    if (view == null) {
      return messagePanel;
    }

    messagePanel.removeAllViews();

    // Null params get the same default as createContentPanel: full width, wrapped height, with 14
    // dp margins on the left and right.
    if (contentParams == null) {
      contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      int padding = DeviceUtils.dpToPx(14);
      contentParams.setMargins(padding, 0, padding, 0);
    }
    messagePanel.addView(view, contentParams);
    return messagePanel;
  }

  /**
   * contentPanel default structure
   * content
   */
  protected ViewGroup createContentPanel(Object content) {
    LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    int padding = DeviceUtils.dpToPx(14);
    contentParams.setMargins(padding, 0, padding, 0);
    return setContentPanel(content, contentParams);
  }

  /**
   * Sets the message text
   */
  public void setMessageText(Object msg) {
    ViewUtils.setTextSafely(messageText, msg);
  }

  /**
   * Hides the title when it is null
   */
  public void setTitleText(Object title) {
    // Returns quietly if called before initDialogViews has bound the title view.
    if (titleText == null)
      return;

    if (title == null) {
      titleText.setVisibility(View.GONE);
    } else {
      titleText.setVisibility(View.VISIBLE);
      ViewUtils.setTextSafely(titleText, title);
    }
  }

  protected void showPositiveButton(Object content) {
    ViewUtils.setTextSafely(positiveButton, content);

    // The divider bar shows only when both buttons are visible. For example, calling
    // showPositiveButton first sees the negative button hidden and hides the bar; a later
    // showNegativeButton sees the positive button visible and shows it.
    if (negativeButton.getVisibility() == View.VISIBLE) {
      buttonBar.setVisibility(View.VISIBLE);
    } else {
      buttonBar.setVisibility(View.GONE);
    }
    dialogButtonPanel.setVisibility(View.VISIBLE);
    positiveButton.setVisibility(View.VISIBLE);
    // The click listener is attached here, not in initDialogViews, so a button is only clickable
    // once shown.
    positiveButton.setOnClickListener(clickListener);
  }

  protected void showNegativeButton(Object content) {
    ViewUtils.setTextSafely(negativeButton, content);

    if (positiveButton.getVisibility() == View.VISIBLE) {
      buttonBar.setVisibility(View.VISIBLE);
    } else {
      buttonBar.setVisibility(View.GONE);
    }
    dialogButtonPanel.setVisibility(View.VISIBLE);
    negativeButton.setVisibility(View.VISIBLE);
    negativeButton.setOnClickListener(clickListener);
  }

  /**
   * Hides the main panel, which also contains the title view, and shows the alternate panel in its
   * place.
   */
  public void showAlternatePanel() {
    if (alternatePanel != null) {
      alternatePanel.setVisibility(View.VISIBLE);
    }
    if (mainPanel != null) {
      mainPanel.setVisibility(View.GONE);
    }
  }

  @Override
  public void finish() {
    super.finish();
    // Called after super.finish, so this transition replaces the one set by the base class.
    overridePendingTransition(R.anim.l, R.anim.l);
  }
}
