/*
 * Shows a full-screen recommendation popup built from an UpdateRecommandInfo passed in the Intent
 * extra key_config. onCreate reads the extra, finishing at once if it is missing, and only then
 * fills the views. These are the picture, the title, and the content either as plain text or as a
 * numbered list parsed from a JSON string array. The action button acts on the info's type and
 * then closes the screen, as the close button does; both route through onClick. Enter and exit
 * animations are turned off.
 */
package com.jalnerel.mobilecare.main.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.ui.MainScanActivity;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.net.core.NetError;
import com.jalnerel.mobilecare.framework.net.image.ImageLoader;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.NotificationUtils;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryModeActivity;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NotifySetActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateRecommendActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView closeButton;
    private ImageView pictureView;
    private TextView subtitleView;
    private TextView titleView;
    private TextView contentView;
    private RippleButton actionButton;
    private RecyclerView listView;

    /**
     * Set once in readConfigFromIntent; it is null only when the activity is already finishing.
     */
    private UpdateRecommandInfo info;
    /**
     * Copy of info's type, compared with market, update and feature when the screen is shown and
     * in onClick.
     */
    private String type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate to suppress the opening animation; finish() does the same
        // for closing.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v);
        // Order matters: initViews relies on info, which readConfigFromIntent either sets or, if
        // it is missing, finishes the activity.
        readConfigFromIntent();
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.z3:
                finish();
                break;
            case R.id.C3:
                InstallTracker.recordInstallResult(118,"ur_ensure_click");
                // Any other type opens nothing, but the screen still finishes below.
                if (TextUtils.equals(type, "market")) {
                    InstallTracker.recordInstallResult(155,"ins_GMhome_click");
                    // Links that point to the Play Store web address go through openStoreUrl, and
                    // other market links open as ordinary URLs. Example: a link containing
                    // play.google.com/store/apps takes the first branch.
                    if(info.getBtnLink().contains("play.google.com/store/")){
                        IntentLauncher.openStoreUrl(info.getBtnLink());
                    }else{
                        IntentLauncher.openUrl(info.getBtnLink());
                    }
                } else if (TextUtils.equals(type, "update")) {
                    IntentLauncher.openStoreUrl(info.getBtnLink());
                } else if (TextUtils.equals(type, "feature")) {
                    openFeatureTarget();
                }
                finish();
                break;
        }
    }

    /**
     * Turns a JSON array string into its elements as strings, with numbers in text form; for
     * example, '["a",2]' gives ["a","2"]. Invalid JSON or a non-array value gives null, which the
     * adapter shows as zero rows.
     */
    private List<String> parseStringArray(String src) {
        List<String> list = null;
        try {
            JSONArray array = new JSONArray(src);
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void openFeatureTarget() {
        Intent intent = null;
        // Switching on a String throws NullPointerException if btnLink is null. Unknown values
        // leave intent null, so nothing starts.
        switch (info.getBtnLink()) {
            case "deep_scan":
                intent = new Intent(UpdateRecommendActivity.this, MainScanActivity.class);
                intent.putExtra("param1", true);
                break;
            case "battery_saver":
                intent = new Intent(UpdateRecommendActivity.this, BatteryModeActivity.class);
                break;
            case "notification_clean":
                //没权限则申请通知获取权限
                if(!NotificationUtils.hasNotificationAccess(getApplicationContext())){
                    NotificationUtils.requestNotificationAccess();
                }else{
                    intent = new Intent(UpdateRecommendActivity.this, NotifySetActivity.class);
                }
                break;
        }
        if (intent != null) {
            // If the target is already running in the task, the activities above it are closed
            // rather than stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void readConfigFromIntent() {
        Intent intent = getIntent();
        info = intent.getParcelableExtra("key_config");
        // With no extra the activity finishes; initViews then sees isFinishing() and skips, so
        // info is never read as null.
        if (info == null) {
            finish();
            return;
        }
        type = info.getType();
        InstallTracker.recordInstallResult(119,"update_recommend_show");
        if(TextUtils.equals(type, "market")){
            InstallTracker.recordInstallResult(154,"ins_GMhome_show");
        }
    }

    private void initViews() {
        // Guards against the early finish in readConfigFromIntent.
        if (isFinishing()) {
            return;
        }
        closeButton = findViewById(R.id.z3);
        pictureView = findViewById(R.id.j7);
        subtitleView = findViewById(R.id.Gh);
        titleView = findViewById(R.id.Jh);
        contentView = findViewById(R.id.Pg);
        actionButton = findViewById(R.id.C3);
        listView = findViewById(R.id.Ub);
        closeButton.setOnClickListener(this);
        loadPicture(pictureView);
        subtitleView.setText(LanguageResourceLoader.getString("app_start_text1"));
        titleView.setText(info.getTitle());
        // isArray picks between the list and the single text view, and only one of them is made
        // visible.
        if (info.isArray()) {
            listView.setLayoutManager(new LinearLayoutManager(this));
            RecommendAdapter adapter = new RecommendAdapter(this);
            // setItems does not notify the adapter, which works here because it runs before
            // setAdapter.
            adapter.setItems(parseStringArray(info.getContent()));
            listView.setAdapter(adapter);
            contentView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            contentView.setText(info.getContent());
            listView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
        actionButton.setText(info.getBtnName());
        actionButton.setOnClickListener(this);
    }

    private void loadPicture(final ImageView imageView) {
        // Requests the picture at 210dp by 210dp, converted to pixels for the device.
        ImageLoader.getInstance().loadBitmap(info.getPicLink(), DeviceUtils.dpToPx(210.0F), DeviceUtils.dpToPx(210.0F),
                new ImageLoader.ImageCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap, String url) {
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }

                    // Errors are ignored, leaving the image view as the layout set it.
                    @Override
                    public void onError(NetError error) {
                    }
                });
    }

    /**
     * Binds the parsed content strings to rows, each showing its 1-based number next to the text.
     */
    private class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.ItemViewHolder> {
        private Context context;
        private List<String> items;

        public RecommendAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.H1, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null list, as from failed parsing, counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Position 0 shows "1", position 1 shows "2", and so on.
            holder.indexView.setText("" + (position + 1));
            holder.contentView.setText(items.get(position));
        }

        public void setItems(List<String> items) {
            this.items = items;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView indexView;
            TextView contentView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                indexView = itemView.findViewById(R.id.hh);
                contentView = itemView.findViewById(R.id.Pg);
            }
        }
    }
}
