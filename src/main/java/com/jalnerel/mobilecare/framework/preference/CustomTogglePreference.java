/*
 * Shows a settings row with a switch bound to a persisted boolean that reads false when unset. A
 * tap anywhere on the row proposes the inverse value, lets a change listener reject it, and
 * otherwise persists it and rebinds. onBindView matches the switch and title colour to the stored
 * value, hides the summary, and applies toggleVisible and extraVisibility, whose setters call
 * notifyChanged so the next bind picks them up.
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
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleView;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

/**
 * 自定义Toggle偏好
 */
public class CustomTogglePreference extends Preference {
    public CustomTogglePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomTogglePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTogglePreference(Context context) {
        super(context);
    }

    private boolean toggleVisible = true;
    /**
     * A View visibility constant applied to the Va view on every bind.
     */
    private int extraVisibility = View.VISIBLE;

    public void setExtraVisibility(int visibility) {
        this.extraVisibility = visibility;
        notifyChanged();
    }

    public void setToggleVisible(boolean visible) {
        this.toggleVisible = visible;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final View itemLayout = view.findViewById(R.id.u7);
        if (itemLayout instanceof RippleView) {
            ((RippleView) itemLayout).setRippleColor(getContext().getResources().getColor(R.color.e));
        }

        ToggleButton toggle = (ToggleButton) view
                .findViewById(android.R.id.toggle);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        boolean bPermit = getPersistedBoolean(false);

        toggle.setChecked(bPermit);
        if (toggleVisible) {
            toggle.setVisibility(View.VISIBLE);
        } else {
            toggle.setVisibility(View.INVISIBLE);
        }

        // The title shows the on colour only when the row is enabled and the stored value is true.
        if (isEnabled() && bPermit) {
            title.setTextColor(AppEnvironment.getContext().getResources().getColor(R.color.B));
        } else {
            title.setTextColor(AppEnvironment.getContext().getResources().getColor(R.color.V));
        }

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setText("");
        summary.setVisibility(View.GONE);

        view.findViewById(R.id.Va).setVisibility(extraVisibility);
    }

    public void setChecked(boolean bChecked) {
        persistBoolean(bChecked);
        notifyChanged();
    }

    /**
     * For example, stored true proposes false; if the change listener returns false, nothing is
     * persisted and the row stays as it was.
     */
    @Override
    protected void onClick() {
        super.onClick();
        boolean bPermit = !getPersistedBoolean(false);
        if (callChangeListener(bPermit)) {
            setChecked(bPermit);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Unlike the list preference, the inflated view is not kept, because onBindView finds
        // everything in the view it is given.
        return inflater.inflate(R.layout.Z2, parent, false);
    }
}
