package com.jalnerel.mobilecare.framework.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.activity.TaskOneKeyCleanActivity;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.MemoryBoosterActivity;
import com.jalnerel.mobilecare.clean.scan.ui.MainScanActivity;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    @Test
    public void launcherShortcutsOpenScanBoosterAndBatteryAndABoosterIconIsPinned() {
        Context context = RuntimeEnvironment.getApplication();
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);

        ShortcutHelper.publishDynamicShortcuts(context);
        Map<String, ShortcutInfo> shortcuts = new HashMap<>();
        for (ShortcutInfo info : manager.getDynamicShortcuts()) {
            shortcuts.put(info.getId(), info);
        }
        assertEquals(3, shortcuts.size());
        ShortcutInfo scan = shortcuts.get("scan");
        assertEquals(MainScanActivity.class.getName(), scan.getIntent().getComponent().getClassName());
        assertEquals("action.from.shrotcut", scan.getIntent().getAction());
        assertEquals(MemoryBoosterActivity.class.getName(), shortcuts.get("task_killer").getIntent().getComponent().getClassName());
        assertEquals(BatteryModeActivity.class.getName(), shortcuts.get("battery").getIntent().getComponent().getClassName());

        ShortcutHelper.addTaskKillerShortcut("Booster", context, TaskOneKeyCleanActivity.class, R.mipmap.B7);
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(TaskOneKeyCleanActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }
}
