/*
 * Creates home-screen shortcuts for three features and publishes the app's dynamic launcher
 * shortcuts. The three add methods all go through createShortcut. It first asks the default
 * launcher's favorites provider whether a matching shortcut already exists. If none is found, it
 * requests a pinned shortcut through ShortcutManager on Android O and later, or sends the
 * install-shortcut broadcast on older releases. Detection reads each favorite's intent string and
 * matches it against per-type label sets or class-name fragments, and those label sets are static
 * and filled once, on first use.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.MemoryBoosterActivity;
import com.jalnerel.mobilecare.clean.scan.ui.MainScanActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryModeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class ShortcutHelper {
    /**
     * These type codes are passed to createShortcut and compared in queryShortcutExists to pick
     * which label set or class-name fragment counts as a match.
     */
    private static int TYPE_TASK_KILLER = 0;
    private static int TYPE_GAME_BOOSTER = 1;
    private static int TYPE_PAYMENT_GUARD = 2;
    // Localized shortcut labels, filled lazily
    private static HashSet<String> taskKeywordSet = new HashSet<>();
    private static HashSet<String> paymentKeywordSet = new HashSet<>();
    private static HashSet<String> gameKeywordSet = new HashSet<>();

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void requestPinShortcut(Context context, String shortcutLabel, int iconResId, Class<?> targetClass) {
        // Returns silently when the service is absent or the launcher cannot pin. Otherwise it
        // builds a shortcut whose id and short label are both shortcutLabel, so the shortcut_id
        // later read back from the favorites table is this label, which is why the keyword sets
        // hold labels.
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
            return;
        }

        Intent targetIntent = new Intent(context, targetClass);
        targetIntent.setAction(Intent.ACTION_VIEW);

        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutLabel)
                .setIcon(Icon.createWithResource(context, iconResId))
                .setShortLabel(shortcutLabel)
                .setIntent(targetIntent)
                .build();

        // FLAG_MUTABLE is used on Android S and later, where a PendingIntent must state its
        // mutability, and FLAG_UPDATE_CURRENT on older releases.
        int pendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        Intent callbackIntent = new Intent(context, PinShortcutReceiver.class);
        // The broadcast's IntentSender is handed to the launcher as the callback it fires once the
        // user confirms the pin.
        PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, callbackIntent, pendingIntentFlag);

        shortcutManager.requestPinShortcut(shortcut, successCallback.getIntentSender());
    }

    /**
     * 添加加速器
     */
    public static void addGameShortcut(String name, Context context, Class<?> cls, int iconId) {
        // Passing TYPE_GAME_BOOSTER means an existing game-booster shortcut in the launcher
        // suppresses a new request.
        createShortcut(name, context, cls, iconId, TYPE_GAME_BOOSTER);
    }

    /**
     * 动态快捷方式
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    public static void publishDynamicShortcuts(Context context) {
        // Builds three fixed entries, scan, task_killer and battery, with ranks 0, 1 and 2, and
        // labels looked up in LanguageResourceLoader by the same key as the shortcut id.
        List<ShortcutInfo> infoList = new ArrayList<ShortcutInfo>();

        ShortcutManager manager = context.getSystemService(ShortcutManager.class);

        Intent intent = new Intent(context, MainScanActivity.class);
        // All three intents use this exact action string, so any code that matches on it must use
        // the identical spelling.
        intent.setAction("action.from.shrotcut");
        ShortcutInfo info = new ShortcutInfo.Builder(context, "scan")
                .setShortLabel(LanguageResourceLoader.getString("scan"))
                .setIcon(Icon.createWithResource(context, R.mipmap.D3))
                .setIntent(intent)
                .setRank(0).build();

        infoList.add(info);


        Intent intent2 = new Intent(context, MemoryBoosterActivity.class);
        intent2.setAction("action.from.shrotcut");
        ShortcutInfo info2 = new ShortcutInfo.Builder(context, "task_killer")
                .setShortLabel(LanguageResourceLoader.getString("task_killer"))
                .setIcon(Icon.createWithResource(context, R.mipmap.B7))
                .setIntent(intent2)
                .setRank(1).build();

        infoList.add(info2);


        Intent intent4 = new Intent(context, BatteryModeActivity.class);
        intent4.setAction("action.from.shrotcut");
        ShortcutInfo info4 = new ShortcutInfo.Builder(context, "battery")
                .setShortLabel(LanguageResourceLoader.getString("battery"))
                .setIcon(Icon.createWithResource(context, R.mipmap.Y3))
                .setIntent(intent4)
                .setRank(2).build();

        infoList.add(info4);

        if (manager != null) {
            // The list is built even when the manager is null, but is only published when one
            // exists. setDynamicShortcuts replaces the previously published set, so repeated calls
            // do not pile up entries.
            manager.setDynamicShortcuts(infoList);
        }

    }

    /**
     * 添加支付应用
     */
    public static void addPaymentShortcut(String name, Context context, Class<?> cls, int iconId) {
        // Passing TYPE_PAYMENT_GUARD means a payment shortcut already in the launcher suppresses a
        // new one.
        createShortcut(name, context, cls, iconId, TYPE_PAYMENT_GUARD);
    }

    /**
     * Creation is skipped only when hasShortcut positively reports a match. If the lookup throws,
     * the Throwable is logged and creation goes ahead, so a failed lookup never blocks creation.
     */
    private static void createShortcut(String name, Context context, Class<?> cls, int iconId, int type) {
        try {
            if (hasShortcut(context, type)) {
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestPinShortcut(context, name, iconId, cls);
        } else {
            // 安装的Intent
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // 快捷方式名
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            // 不允许重复创建
            shortcut.putExtra("duplicate", false);
            // 执行的Intent意图
            Intent shortcutIntent = new Intent(context, cls);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // 快捷方式图标
            Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
                    context, iconId);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            // 发送广播
            context.sendBroadcast(shortcut);
        }
    }

    /**
     * 添加任务管理器
     */
    public static void addTaskKillerShortcut(String name, Context context, Class<?> cls, int iconId) {
        // Passing TYPE_TASK_KILLER means a task-killer shortcut already present suppresses a new
        // one.
        createShortcut(name, context, cls, iconId, TYPE_TASK_KILLER);
    }

    // 获取authority信息
    private static String getLauncherAuthority(Context context) {
        // Resolves the default home activity, lists the content providers of its package and
        // returns the authority of the first one whose read permission matches the pattern below.
        // It returns null when no home activity resolves or no provider matches.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        PackageManager mPackageManager = context.getPackageManager();
        ResolveInfo defaultLauncherResolveInfo = mPackageManager.resolveActivity(homeIntent, 0);
        if (defaultLauncherResolveInfo == null) {
            return null;
        }

        ActivityInfo activityInfo = defaultLauncherResolveInfo.activityInfo;
        // The package name is passed as the process name, which selects providers running in the
        // launcher's default process under its uid.
        List<ProviderInfo> providers = mPackageManager.queryContentProviders(
                activityInfo.packageName, activityInfo.applicationInfo.uid, PackageManager.GET_PROVIDERS);

        if (providers != null) {
            for (int i = 0; i < providers.size(); ++i) {
                ProviderInfo provider = providers.get(i);
                String readPermission = provider.readPermission;
                // Providers without a read permission are skipped, since the pattern needs a
                // string to test.
                if (readPermission == null) {
                    continue;
                }
                // Pattern.matches must cover the whole string, so the permission has to end in
                // READ_SETTINGS. For example, x.launcher3.permission.READ_SETTINGS matches, while
                // a name ending READ_SETTINGS_EXTRA does not.
                if (Pattern.matches(".*launcher.*READ_SETTINGS", readPermission)) {
                    return provider.authority;
                }
            }
        }
        return null;
    }

    // 游戏加速
    private static HashSet<String> gameKeywords() {
        // A non-empty size serves as the filled flag: the first call fills the static set and
        // later calls return the same instance.
        if (gameKeywordSet.size() > 0) {
            return gameKeywordSet;
        }
        // These are the game-booster labels per language, compared exactly against the shortcut_id
        // parsed in queryShortcutExists. A changed or new translation of the label must be added
        // here or its shortcut goes undetected.
        gameKeywordSet.add("Game Speeder");//英
        gameKeywordSet.add("Acelerador de Juego");//西语
        gameKeywordSet.add("Jogo Impulso");//葡语
        gameKeywordSet.add("Ускоритель игры");//俄语
        gameKeywordSet.add("Oyun Hızlandırıcı");//土耳其语
        gameKeywordSet.add("Гульні");//白俄罗斯语
        gameKeywordSet.add("লেনদেন এর সুরক্ষা");//孟加拉语

        gameKeywordSet.add("Accelerador de jocs");//加泰隆语
        gameKeywordSet.add("Hra Spídr");//捷克语
        gameKeywordSet.add("Spielbeschleuniger");//德语
        gameKeywordSet.add("بازی سریع");//波斯语
        gameKeywordSet.add("Pelien nopeutus");//芬兰语
        gameKeywordSet.add("Accélérateur de Jeux");//法语
        gameKeywordSet.add("Ubrzavanje Igara");//克罗地亚语
        gameKeywordSet.add("Játékgyorsító");//匈牙利语

        gameKeywordSet.add("Acceleratore di giochi");//意大利语
        gameKeywordSet.add("ゲーム高速化");//日语
        gameKeywordSet.add("თამაშის დამაჩქარებელი"); //格鲁吉亚语
        gameKeywordSet.add("게임 가속기");//韩语
        gameKeywordSet.add("കളിക്കളം");//马拉雅拉姆语
        gameKeywordSet.add("Spelversneller");//荷兰语
        gameKeywordSet.add("Przyspieszanie gry");//波兰语
        gameKeywordSet.add("Acelerador de Jogos");//葡萄牙语
        gameKeywordSet.add("Iu\u0163itorul Jocurilor");//罗马尼亚语
        gameKeywordSet.add("Επιτάχυνση παιχνιδιων");//希腊语
        gameKeywordSet.add("Zrýchľovač hier");//斯洛伐克语
        gameKeywordSet.add("Pospeševalnik iger");//斯洛文尼亚语
        gameKeywordSet.add("Shpejto lojat");//阿尔巴尼亚语

        gameKeywordSet.add("Game booster");//印尼
        gameKeywordSet.add("Spel-Optimering");//丹麦语
        gameKeywordSet.add("เร่งความเร็วเกม");//泰语
        gameKeywordSet.add("Прискорювач ігор");//乌克兰语
        gameKeywordSet.add("游戏加速");//中文（简体）
        gameKeywordSet.add("遊戲加速器");//中文（繁体）
        gameKeywordSet.add("خێراکەری یاری");//kurdish

        gameKeywordSet.add("Tăng tốc Game"); //vietnamese
        return gameKeywordSet;
    }

    // 应用保护
    private static HashSet<String> paymentKeywords() {
        if (paymentKeywordSet.size() > 0) {
            return paymentKeywordSet;
        }
        // These are payment labels per language, matched the same exact way against the parsed
        // shortcut_id.
        paymentKeywordSet.add("Payment Guard");//英语
        paymentKeywordSet.add("Resguarda-Pagos");//西班牙语
        paymentKeywordSet.add("Guarda Pagamento");//葡萄牙
        paymentKeywordSet.add("Охрана платежа");//俄语
        paymentKeywordSet.add("Ödeme Koruyucu");//土耳其语
        paymentKeywordSet.add("Ахова плацяжоў");//白俄罗斯语
        paymentKeywordSet.add("লেনদেন এর সুরক্ষা");//孟加拉语

        paymentKeywordSet.add("Protecció de pagament");//加泰隆语
        paymentKeywordSet.add("Platba Stráž");//捷克语
        paymentKeywordSet.add("Zahlungsschutz");//德语
        paymentKeywordSet.add("محافظ پرداخت");//波斯语
        paymentKeywordSet.add("Maksuturva");//芬兰语
        paymentKeywordSet.add("Paiement Sécurisé");//法语
        paymentKeywordSet.add("Zaštitnik Plaćanja");//克罗地亚语
        paymentKeywordSet.add("Fizetési őr");//匈牙利语

        paymentKeywordSet.add("支払ガード");//日语
        paymentKeywordSet.add("გადახდის მცველი"); //格鲁吉亚语
        paymentKeywordSet.add("결제 보호");//韩语
        paymentKeywordSet.add("വിനിമയ സുരക്ഷ"); //马拉雅拉姆语
        paymentKeywordSet.add("Betalings Bescherming");//荷兰语
        paymentKeywordSet.add("Ochrona płatności");//波兰语
        paymentKeywordSet.add("Guarda de Pagamento");//葡萄牙语
        paymentKeywordSet.add("Protectie la Plata");//罗马尼亚语
        paymentKeywordSet.add("Προστασία Πληρωμών");//希腊语
        paymentKeywordSet.add("Strážca platieb");//斯洛伐克语
        paymentKeywordSet.add("Zaščita plačil");//斯洛文尼亚语


        paymentKeywordSet.add("Mbrojtja ne Blerje"); //阿尔巴尼亚语
        paymentKeywordSet.add("Čuvar uplata");//塞尔维亚语

        paymentKeywordSet.add("Betalningsskydd");//瑞典语
        paymentKeywordSet.add("ตัวป้องกันการชำระเงิน");//泰语
        paymentKeywordSet.add("Охорона платежу");//乌克兰语
        paymentKeywordSet.add("支付保护");//中文（简体）
        paymentKeywordSet.add("支付保護");//中文（繁体）

        paymentKeywordSet.add("Bảo vệ Thanh toán"); //vietnamese
        return paymentKeywordSet;
    }

    // 任务管理
    private static HashSet<String> taskKeywords() {
        if (taskKeywordSet.size() > 0) {
            return taskKeywordSet;
        }
        // These are task-killer labels per language. Repeated strings such as the two
        // Impulsionador entries collapse into one element of the HashSet.
        taskKeywordSet.add("Booster");//英
        taskKeywordSet.add("Refuerzo");//西语
        taskKeywordSet.add("Impulsionador");//葡语
        taskKeywordSet.add("Ускорение");//俄语
        taskKeywordSet.add("Hızlandırıcı");//土耳其语
        taskKeywordSet.add("Паскарэньне");//白俄罗斯语
        taskKeywordSet.add("বুস্টার");//孟加拉语
        taskKeywordSet.add("Accelerador");//阿拉贡语
        taskKeywordSet.add("Zrychlení");//捷克语
        taskKeywordSet.add("Beschleuniger");//德语
        taskKeywordSet.add("برنامه بند");//波斯语
        taskKeywordSet.add("Puhelintehostin");//芬兰语
        taskKeywordSet.add("Accélérateur");//法语
        taskKeywordSet.add("Ubrzavanje");//克罗地亚语
        taskKeywordSet.add("Gyorsító");//匈牙利语
        taskKeywordSet.add("Acceleratore");//意大利语
        taskKeywordSet.add("ブースター");//日语
        taskKeywordSet.add("დამაჩქარებელი"); //格鲁吉亚语
        taskKeywordSet.add("가속기");//韩语
        taskKeywordSet.add("\u0d2b\u0d4b\u0d23\u0d4d\u200d\u0d2c\u0d42\u0d38\u0d4d\u0d31\u0d4d\u0d31\u0d30\u0d4d\u200d"); //马拉雅拉姆语
        taskKeywordSet.add("Versneller");//荷兰语
        taskKeywordSet.add("Przyśpieszyć");//波兰语
        taskKeywordSet.add("Impulsionador");//葡萄牙语
        taskKeywordSet.add("Impulsionării");//罗马尼亚语
        taskKeywordSet.add("Επιτάχυνση");//希腊语
        taskKeywordSet.add("Zrýchľovača");//斯洛伐克语
        taskKeywordSet.add("Zapiranje opravil");//斯洛文尼亚语
        taskKeywordSet.add("Shpejto"); //阿尔巴尼亚语
        taskKeywordSet.add("Ubrzanje"); //克罗地亚语
        taskKeywordSet.add("Processdödaren");//瑞典语

        taskKeywordSet.add("เร่งมือถือ");//泰语
        taskKeywordSet.add("Прискорювач");//乌克兰语
        taskKeywordSet.add("加速");//中文（简体）
        taskKeywordSet.add("手機加速");//中文（繁体）
        taskKeywordSet.add(">داخستنی فرمان");//kurdish

        taskKeywordSet.add("Tăng tốc"); //vietnamese
        return taskKeywordSet;
    }

    /**
     * Returns false without querying when no launcher provider is found, so createShortcut goes
     * ahead on launchers that expose no favorites provider.
     */
    private static boolean hasShortcut(Context context, int mType) {
        ContentResolver cr = context.getContentResolver();
        String AUTHORITY = getLauncherAuthority(context);
        if (AUTHORITY == null) {
            LogUtils.logError("not found authority url");
            return false;
        }
        return queryShortcutExists(cr, AUTHORITY, mType);
    }

    /**
     * Reads the title and intent columns of the launcher's favorites table and keeps intent
     * strings containing mobilecare, URL-decoded when they hold a percent sign. Each kept string
     * is then checked by its shortcut_id against the type's label set, or by a class-name fragment
     * when it has no id. Any exception during the query is logged and treated as if no rows were
     * read.
     */
    private static boolean queryShortcutExists(ContentResolver cr, String AUTHORITY, final int mType) {
        ArrayList<String> intents = null;
        Cursor c = null;
        try {
            c = cr.query(Uri.parse("content://" + AUTHORITY + "/favorites?" + "notify=true"), new String[]{
                    "title", "intent"}, null, null, null);

            // moveToFirst is false on an empty cursor, which leaves intents null so the method
            // falls through to false.
            if (c != null && c.moveToFirst()) {
                intents = new ArrayList<String>();
                String intent = null;
                do {
                    intent = c.getString(c.getColumnIndex("intent"));
                    if (intent != null && intent.contains("mobilecare")) {
                        // Only strings with a percent escape are decoded. A malformed escape makes
                        // URLDecoder throw IllegalArgumentException, which is caught only by the
                        // outer catch and ends the whole scan.
                        if (intent.contains("%")) {
                            try {
                                intent = URLDecoder.decode(intent, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        LogUtils.logError("intent " + intent);
                        intents.add(intent);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally so it is released even when reading a row throws.
            if (c != null) {
                c.close();
            }
        }
        if (intents != null) {
            for (String str : intents) {
                if (str.contains("shortcut_id")) {
                    // The id is the text after the first shortcut_id= up to the next semicolon.
                    // For example, #Intent;S.shortcut_id=Booster;end yields Booster.
                    String shortcutId = str.split("shortcut_id=")[1].split(";")[0];
                    // A match returns at once. An id belonging to a different type does not stop
                    // the loop, which moves on to the next intent.
                    if (mType == TYPE_TASK_KILLER && taskKeywords().contains(shortcutId)) {
                        LogUtils.logError("had created shortcut TaskOneKeyCleanActivity");
                        return true;
                    } else if (mType == TYPE_GAME_BOOSTER && gameKeywords().contains(shortcutId)) {
                        LogUtils.logError("had created shortcut GameBoxActivity");
                        return true;
                    } else if (mType == TYPE_PAYMENT_GUARD && paymentKeywords().contains(shortcutId)) {
                        LogUtils.logError("had created shortcut PaymentAppSetActivity");
                        return true;
                    }
                } else {
                    // Intents without shortcut_id are matched by substring against these
                    // fragments, used as they stand, so any intent text containing the fragment
                    // counts.
                    if (mType == TYPE_TASK_KILLER && str.contains("TaskOneKeyClean")) {
                        LogUtils.logError("had created shortcut TaskOneKeyCleanActivity");
                        return true;
                    } else if (mType == TYPE_GAME_BOOSTER && str.contains("SolteZo")) {
                        LogUtils.logError("had created shortcut GameBoxActivity");
                        return true;
                    } else if (mType == TYPE_PAYMENT_GUARD && str.contains("PaymentAppSet")) {
                        LogUtils.logError("had created shortcut PaymentAppSetActivity");
                        return true;
                    }
                }
            }
        }

        // Reached when no rows were read, when no row mentioned mobilecare, or when none matched
        // the requested type.
        LogUtils.logError("shortcut not detected");
        return false;
    }

    /**
     * This is the target of the pin callback PendingIntent in requestPinShortcut, and its empty
     * onReceive means a confirmed pin triggers no further work.
     */
    class PinShortcutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
}
