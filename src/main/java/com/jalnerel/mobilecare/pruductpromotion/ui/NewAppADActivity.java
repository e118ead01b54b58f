/*
 * Shows a promotion screen for the product at position 3. It lists up to eight installed apps from
 * a fixed package list in a four-column grid, under a sentence that starts with their count.
 * registerEvents loads the product, finishes when it is absent and records the show time.
 * onInitData then scans installed packages, builds the adapter over the collected items and
 * colours the count prefix through a span. The close view and the install button log cancel or
 * accept results, and the install button also opens the product link before finishing.
 */
package com.jalnerel.mobilecare.pruductpromotion.ui;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;
import com.jalnerel.mobilecare.pruductpromotion.helper.ProductPromotionHelper;
import com.jalnerel.mobilecare.pruductpromotion.model.NewProductInfo;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;
import java.util.List;

public class NewAppADActivity extends BaseActivity {

    private NewProductInfo productInfo;
    private List<AppItem> installedApps;

    /**
     * Package names are matched exactly against installed packages; display order follows the
     * package manager's list, not the order here.
     */
    private String[] targetPackageNames = new String[]{
            "com.skype.raider",             //Skype
            "com.twitter.android",          //Twitter
            "jp.naver.line.android",        //Line
            "com.facebook.katana",          //Facebook
            "com.google.android.apps.plus", //Google+
            "com.pinterest",                //Pinterest
            "com.badoo.mobile",             //Badoo
            "com.tumblr",                   //Tumblr
            "com.linkedin.android",         //Linkedin
            "com.snapchat.android",         //Snapchat
            "com.viber.voip",               //Viber
            "com.instagram.android",        //Instagram
            "com.sgiggle.production",       //Tango
            "com.oovoo",                    //ooVoo
            "co.vine.android",              //Vine
            "com.vkontakte.android",        //Vkontakte
            "com.btb.minihompy",            //Cyworld
            "com.whatsapp",                 //WhatsApp
            "com.tencent.mm",               //Wechat
            "com.kakao.talk",               //KakaoTalk
            "com.google.android.gm",        //Gmail
            "com.facebook.orca",            //Facebook Messenger
            "com.yahoo.mobile.client.android.mail", //Yahoo Mail
            "com.google.android.talk",               //Google Hangouts
            "com.bbm",                      //BBM
            "com.tencent.mobileqq",         //QQ
            "com.imo.android.imoim",        //imo
            "com.path",                     //Path
            "com.askfm",                    //ask.fm
            "jp.naver.lineplay.android",    //Line play
            "com.sec.chaton",               //ChatON
            "kik.android",                  //Kik
            "com.facebook.lite",            //Facebook Lite
            "tv.periscope.android",         //Periscope
            "me.msqrd.android",             //MSQRD
            "net.lovoo.android",            //LOVOO
            "com.jaumo",                    //Jaumo
            "com.zueiraswhatsapp",          //Zoeri WhatsApp
            "com.weissmancooper.deeme",     //Deeme
            "com.pof.android",              //POF
            "com.hitwe.android",            //Hitwe
            "com.facebook.Mentions",        //Mentions
            "com.redcactus.repost",         //Repost for instagram
            "com.waplogmatch.social",       //Waplog Matchmaking
            "tv.shou.android",              //shou.tv
            "com.stupeflix.legend",         //Legend
            "com.fsp.android.friendlocator",//Friend Locator
            "com.weheartit",                //weheartit
            "com.matchlatam.parperfeitoapp",//Match.com
            "com.waplog.social",            //Waplog
            "ru.flirchi.android",           //Flirchi
            "com.bluelionmobile.qeep.client.android"   //Qeep
    };

    /**
     * Appends to installedApps, which must already exist; onInitData creates it just before
     * calling this.
     */
    private void loadInstalledApps(){
        // Flags 0 asks for basic package info, which is enough for packageName and
        // applicationInfo.
        List<PackageInfo> installedPackages = this.getPackageManager().getInstalledPackages(0);
        for(int i=0; i<installedPackages.size(); i++) {
            PackageInfo pInfo=installedPackages.get(i);
            String packgeName=pInfo.packageName;
            // Each installed package is compared with every target name, and the label and icon
            // are loaded only on a match.
            for (int j=0; j<targetPackageNames.length; j++) {
                if (packgeName.equals(targetPackageNames[j])) {
                    AppItem appItem = new AppItem();
                    appItem.label = pInfo.applicationInfo.loadLabel(this.getPackageManager()).toString();
                    appItem.icon = pInfo.applicationInfo.loadIcon(this.getPackageManager());
                    // Caps the list at eight entries, two full rows of the four-column grid. The
                    // break leaves only the inner loop, so later packages are still compared but
                    // further matches are not added.
                    if (installedApps.size() < 8)
                        installedApps.add(appItem);
                    else break;
                }
            }
        }
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        productInfo = ProductPromotionHelper.getProductForPosition(3);
        // A missing product ends the screen; finish() does not stop this method, so the show time
        // below is still saved.
        if (productInfo == null) {
            LogUtils.logDebugTagged("LQ:NewAppADActivity------>", "apInfo = null");
            finish();
        }
        NewProductPreferences.getInstance().setLaunchAppShowTime(System.currentTimeMillis());
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // Skips building views when no product was found.
        if (productInfo == null) {
            return;
        }
        setContentView(R.layout.j2);

        TextView titleTv = (TextView) findViewById(R.id.c0);
        TextView contentTv = (TextView) findViewById(R.id.F0);
        RippleButton installBtn = (RippleButton) findViewById(R.id.Aa);
        //getInstalledApps
        installedApps = new ArrayList<>();
        loadInstalledApps();

        AppAdapter allAppAdapter = new AppAdapter(this, installedApps);
        RecyclerView appsGV = (RecyclerView) findViewById(R.id.T0);
        // Four columns per row, so eight items fill two rows.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        appsGV.setLayoutManager(layoutManager);
        appsGV.setAdapter(allAppAdapter);

        // Both texts come from localized string keys, not from the product's fields.
        titleTv.setText(getLocalizedString("app_ad_title_tv"));
        installBtn.setText(getLocalizedString("app_ad_ok_btn"));

        // Example: with 5 matched apps the prefix is "5 ", then the counts text, then a space, and
        // the span below covers exactly that prefix.
        String counts = installedApps.size() + " " + getLocalizedString("app_ad_counts") + " ";
        String content = getLocalizedString("app_ad_content");
        SpannableString builder = new SpannableString(counts+content);
        // onClick does nothing; the span exists so updateDrawState can recolour the prefix with
        // the theme colour, and overriding it without calling super also drops the default link
        // underline.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getThemeColor(R.color.i));
            }
        };
        // SPAN_INCLUSIVE_EXCLUSIVE covers characters 0 through counts.length() - 1, so the content
        // text after the prefix keeps its normal colour.
        builder.setSpan(clickableSpan, 0, counts.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        contentTv.setText(builder);
        // LinkMovementMethod lets the TextView pass touches on to the clickable span.
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());

        // Registers both views so their clicks reach viewOnClick.
        findClickableView(R.id.wc);
        findClickableView(R.id.Aa);
        InstallTracker.recordInstallResult(156, "ins_GMother_show");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            // Back counts as a cancel, then falls through to the superclass key handling.
            case KeyEvent.KEYCODE_BACK : {
                InstallTracker.recordInstallResult(44, "app_promote_dialog_cancel");
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean shouldUseStatusBarTint() {
        return false;
    }

    @Override
    protected void viewOnClick(View v) {
        int id = v.getId();
        // The close view logs a cancel; the install button is the accept path, logging both the ok
        // and the click results after opening the link.
        if (id == R.id.wc) {
            InstallTracker.recordInstallResult(44, "app_promote_dialog_cancel");
            finish();
        } else if (id == R.id.Aa) {
            ProductPromotionHelper.openProductLink(productInfo);
            InstallTracker.recordInstallResult(45, "app_promote_dialog_ok");
            InstallTracker.recordInstallResult(157, "ins_GMother_click");
            finish();
        }
    }
}
