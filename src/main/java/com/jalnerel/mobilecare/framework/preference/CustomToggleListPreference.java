/*
 * Shows a settings row whose switch turns automatic process killing on or off, with five frequency
 * rows beneath it that are shown only while the switch is on. onCreateView inflates the row and
 * keeps it in rootView. onBindView then finds the option rows in rootView and the check marks and
 * labels in the bound view, and matches the switch, title colour and marks to the persisted
 * boolean and the tip count in the shared TaskConfigPrefs. A single onClick(View) handles taps on
 * the main row and on each option row, and each option writes its tip count, reschedules auto kill
 * and persists true.
 */
package com.jalnerel.mobilecare.framework.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleView;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import app.taskkill.TaskConfigPrefs;

/**
 * 自行绘制布局,带自动清理频率选项
 */
public class CustomToggleListPreference extends Preference implements View.OnClickListener {
    /**
     * When false the switch is made INVISIBLE, so it keeps its space in the row instead of
     * collapsing.
     */
    private boolean toggleVisible = true;
    private int optionsVisibility = View.GONE;

    /**
     * Set only in onCreateView; onBindView reads the option rows from it, so binding before the
     * view has been created would throw.
     */
    private View rootView;

    /**
     * Check marks, one per option row; onClick shows at most one of them.
     */
    private View firstOption, secondOption, thirdOption, fourthOption, fifthOption;
    /**
     * Tappable option rows; setOptionItemsVisibility always shows or hides all five together.
     */
    private View firstOptionItem, secondOptionItem, thirdOptionItem, fourthOptionItem, fifthOptionItem;

    /**
     * Stores the chosen frequency as a tip count: 0 means none chosen, and 1 to 5 map to the five
     * option rows. Every constructor assigns it.
     */
    private TaskConfigPrefs killerSettings;

    public CustomToggleListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reached only through the two-argument constructor, which passes a defStyle of 0.
     */
    private CustomToggleListPreference(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);

        killerSettings = TaskConfigPrefs.getInstance();
    }

    public CustomToggleListPreference(Context context) {
        super(context);
        killerSettings = TaskConfigPrefs.getInstance();
    }

    /**
     * notifyChanged makes the row bind again, and the new visibility is applied in onBindView.
     */
    public void setToggleVisible(boolean visible) {
        this.toggleVisible = visible;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        LogUtils.logError("togggle onBindView");

        // Tapping the whole row reaches onClick(View) with id u7, which flips the switch.
        final View itemLayout = view.findViewById(R.id.u7);
        if (itemLayout instanceof RippleView) {
            ((RippleView) itemLayout).setRippleColor(getContext().getResources().getColor(R.color.e));
        }
        itemLayout.setOnClickListener(this);

        // Listeners are set again on every bind, but setOnClickListener replaces the previous one,
        // so repeated binds do not stack handlers.
        firstOptionItem = rootView.findViewById(R.id.si);
        secondOptionItem = rootView.findViewById(R.id.ui);
        thirdOptionItem = rootView.findViewById(R.id.oi);
        fourthOptionItem = rootView.findViewById(R.id.qi);
        fifthOptionItem = rootView.findViewById(R.id.mi);
        firstOptionItem.setOnClickListener(this);
        secondOptionItem.setOnClickListener(this);
        thirdOptionItem.setOnClickListener(this);
        fourthOptionItem.setOnClickListener(this);
        fifthOptionItem.setOnClickListener(this);

        ToggleButton toggle = (ToggleButton) view
                .findViewById(android.R.id.toggle);
        // Reads false when nothing has been persisted under this preference's key.
        boolean bPermit = getPersistedBoolean(false);
        toggle.setChecked(bPermit);
        if (toggleVisible) {
            toggle.setVisibility(View.VISIBLE);
        } else {
            toggle.setVisibility(View.INVISIBLE);
        }

        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setText(LanguageResourceLoader.getString("setting_task_killer_auto_kill"));
        // The row counts as on only when it is enabled, persisted true and a frequency is stored;
        // for example, persisted true with a tip count of 0 takes the else branch.
        if (isEnabled() && bPermit && killerSettings.getTipCount() != 0) {
            title.setTextColor(AppEnvironment.getContext().getResources().getColor(R.color.B));
            setOptionItemsVisibility(View.VISIBLE);
        } else {
            // Besides drawing the row as off, this branch writes false back, and
            // setOptionItemsVisibility(GONE) resets the tip count to 0 and reschedules, so any
            // bind in the off state turns auto kill off in storage too.
            toggle.setChecked(false);
            persistBoolean(false);
            title.setTextColor(AppEnvironment.getContext().getResources().getColor(R.color.V));
            setOptionItemsVisibility(View.GONE);
        }

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setText("");
        summary.setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.wg)).setText(LanguageResourceLoader.getString("setting_auto_kill_frequency_item2"));
        ((TextView) view.findViewById(R.id.xg)).setText(LanguageResourceLoader.getString("setting_auto_kill_frequency_item6"));
        ((TextView) view.findViewById(R.id.yg)).setText(LanguageResourceLoader.getString("setting_auto_kill_frequency_item3"));
        ((TextView) view.findViewById(R.id.zg)).setText(LanguageResourceLoader.getString("setting_auto_kill_frequency_item4"));
        ((TextView) view.findViewById(R.id.Ag)).setText(LanguageResourceLoader.getString("setting_auto_kill_frequency_item5"));
        // showSelectedOption only makes the stored option's mark visible and never hides the
        // others; clearing them is left to onClick.
        firstOption = view.findViewById(R.id.ti);
        secondOption = view.findViewById(R.id.vi);
        thirdOption = view.findViewById(R.id.pi);
        fourthOption = view.findViewById(R.id.ri);
        fifthOption = view.findViewById(R.id.ni);
        showSelectedOption(view);
    }

    /**
     * Only calls the base class; taps are handled by the listener set on the row in onBindView.
     */
    @Override
    protected void onClick() {
        super.onClick();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        // attachToRoot is false, so the parent supplies layout parameters without the view being
        // added to it; the list adds it later.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.a3, parent, false);
        return rootView;
    }

    /**
     * Persists the value and asks for a rebind, so onBindView redraws the switch, title and option
     * rows from it.
     */
    public void setAutoKillChecked(boolean bChecked) {
        persistBoolean(bChecked);
        notifyChanged();
    }

    /**
     * All five marks are cleared first, and then one branch shows the new mark. Row ids map to tip
     * counts out of row order: si→1, ui→5, oi→2, qi→3, mi→4, the same mapping that
     * showSelectedOption reverses. A tap on the main row also clears the marks; the rebind that
     * setAutoKillChecked asks for restores the stored mark.
     */
    @Override
    public void onClick(View v) {
        firstOption.setVisibility(View.INVISIBLE);
        secondOption.setVisibility(View.INVISIBLE);
        thirdOption.setVisibility(View.INVISIBLE);
        fourthOption.setVisibility(View.INVISIBLE);
        fifthOption.setVisibility(View.INVISIBLE);
        if (v.getId() == R.id.si) {
            firstOption.setVisibility(View.VISIBLE);
            // For example, tapping the first row stores 1, reschedules using the new count and
            // then persists true, which rebinds the row as on.
            killerSettings.setTipCount(1);
            ProcessScanHelper.scheduleAutoKill(AppEnvironment.getContext());
            setAutoKillChecked(true);
        } else if (v.getId() == R.id.ui) {
            secondOption.setVisibility(View.VISIBLE);
            killerSettings.setTipCount(5);
            ProcessScanHelper.scheduleAutoKill(AppEnvironment.getContext());
            setAutoKillChecked(true);
        } else if (v.getId() == R.id.oi) {
            thirdOption.setVisibility(View.VISIBLE);
            killerSettings.setTipCount(2);
            ProcessScanHelper.scheduleAutoKill(AppEnvironment.getContext());
            setAutoKillChecked(true);
        } else if (v.getId() == R.id.qi) {
            fourthOption.setVisibility(View.VISIBLE);
            killerSettings.setTipCount(3);
            ProcessScanHelper.scheduleAutoKill(AppEnvironment.getContext());
            setAutoKillChecked(true);
        } else if (v.getId() == R.id.mi) {
            fifthOption.setVisibility(View.VISIBLE);
            killerSettings.setTipCount(4);
            ProcessScanHelper.scheduleAutoKill(AppEnvironment.getContext());
            setAutoKillChecked(true);
        } else if (v.getId() == R.id.u7) {
            LogUtils.logError("togggle on itemLayout clicked");

            // The new value is the inverse of the stored one; stored false proposes true.
            boolean bPermit = (!getPersistedBoolean(false));

            LogUtils.logError("togggle on click bPermit newValue = " + bPermit);

            // A registered change listener can reject the change by returning false, and then
            // nothing is changed.
            boolean accepted = callChangeListener(bPermit);
            LogUtils.logError("togggle on click bPermit newValue = " + accepted);
            if (accepted) {
                LogUtils.logErrorTagged(getKey(), "togggle on click bPermit newValue = " + getPersistedBoolean(false));
                // Turning off hides the rows, which sets the tip count to 0 and reschedules before
                // false is persisted.
                setOptionItemsVisibility(bPermit ? View.VISIBLE : View.GONE);
                setAutoKillChecked(bPermit);
                // Turning on with no stored frequency selects the first row by simulating a tap,
                // which runs the si branch: tip count 1, reschedule and persist true.
                if (bPermit && killerSettings.getTipCount() == 0) {
                    rootView.findViewById(R.id.si).performClick();
                }
            }
        }
    }

    /**
     * Only GONE clears the tip count and reschedules; VISIBLE leaves the stored frequency as it
     * was.
     */
    private void setOptionItemsVisibility(int visibility) {
        firstOptionItem.setVisibility(visibility);
        secondOptionItem.setVisibility(visibility);
        thirdOptionItem.setVisibility(visibility);
        fourthOptionItem.setVisibility(visibility);
        fifthOptionItem.setVisibility(visibility);

        if (visibility == View.GONE) {
            killerSettings.setTipCount(0);
            ProcessScanHelper.scheduleAutoKill(AppEnvironment.getContext());
        }
    }

    /**
     * Shows the mark for the stored tip count; 0 or any value outside 1 to 5 matches no case and
     * shows no mark.
     */
    private void showSelectedOption(View view) {
        switch (killerSettings.getTipCount()) {
            case 1:
                firstOption.setVisibility(View.VISIBLE);
                break;

            case 5:
                secondOption.setVisibility(View.VISIBLE);
                break;

            case 2:
                thirdOption.setVisibility(View.VISIBLE);
                break;

            case 3:
                fourthOption.setVisibility(View.VISIBLE);
                break;

            case 4:
                fifthOption.setVisibility(View.VISIBLE);
                break;
        }
    }
}
