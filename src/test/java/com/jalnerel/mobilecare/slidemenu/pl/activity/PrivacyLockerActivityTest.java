package com.jalnerel.mobilecare.slidemenu.pl.activity;

import static com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport.createVault;
import static com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.settings.ui.PrivacyPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PhotoGridFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PrivacyFileListFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PrivacyLockerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PrivacyDao2 dao = PrivacyDao2.getInstance();
    private PasswordInfo info;
    private ActivityController<PrivacyLockerActivity> lockerScreen;

    @Before
    public void vault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the user has given the app all-files access
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        info = createVault("1234");
    }

    private static File plainFile(String name, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] randomBytes() {
        byte[] content = new byte[20000];
        new Random(5).nextBytes(content);
        return content;
    }

    /** The user's clicks on a list page are at least half a second apart (BaseFragment.isFastClick). */
    private static void pause() throws InterruptedException {
        Thread.sleep(600);
    }

    @After
    public void closeLocker() {
        // a locker left open keeps listening for the screen-off event
        lockerScreen.pause().stop().destroy();
    }

    private PrivacyLockerActivity openTab(int tab) {
        lockerScreen = Robolectric.buildActivity(PrivacyLockerActivity.class,
                PrivacyLockerActivity.createIntent(context, info)).setup().visible();
        PrivacyLockerActivity locker = lockerScreen.get();
        ((ViewPager) locker.findViewById(R.id.Da)).setCurrentItem(tab);
        waitFor(() -> true);
        return locker;
    }

    private static <T extends Fragment> T page(Activity locker, Class<T> type) {
        for (Fragment fragment : ((PrivacyLockerActivity) locker).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type);
    }

    /** Adds a file on a list page: its add button, then the picker's answer. */
    private void hide(PrivacyLockerActivity locker, View page, File file) {
        page.findViewById(R.id.V3).performClick();
        waitFor(() -> shadowOf(locker).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(locker).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getPath());
        shadowOf(locker).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_data_key", picked));
        waitFor(() -> !file.exists());
    }

    @Test
    public void hiddenFileUnlocksToItsOldPathWithTheSameBytes() throws Exception {
        byte[] content = randomBytes();
        File original = plainFile("Documents/notes.txt", content);
        PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_FILES);
        View page = page(locker, PrivacyFileListFragment.class).getView();

        hide(locker, page, original);
        List<PrivacyProtectionInfo> hidden = dao.queryPrivacyInfoOfType(info, 3);
        assertEquals(1, hidden.size());
        File vaultCopy = new File(hidden.get(0).mDecodeFile);
        assertNotNull(PrivacyFileCrypter.readPrivacyHeader(vaultCopy));
        assertEquals(original.getPath(), hidden.get(0).mOldFile);
        assertFalse(new String(Files.readAllBytes(vaultCopy.toPath()), "ISO-8859-1")
                .contains(new String(content, 0, 64, "ISO-8859-1")));

        RecyclerView list = page.findViewById(R.id.Vb);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        pause();
        page.findViewById(R.id.W3).performClick();
        waitFor(() -> page.findViewById(R.id.Y3).getVisibility() == View.VISIBLE);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        pause();
        page.findViewById(R.id.ac).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((MessageDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();

        waitFor(original::exists);
        waitFor(() -> !vaultCopy.exists());
        assertArrayEquals(content, Files.readAllBytes(original.toPath()));
        assertTrue(dao.queryPrivacyInfoOfType(info, 3).isEmpty());
    }

    @Test
    public void hiddenVideoPlaysThroughTheFileProvider() throws Exception {
        byte[] content = randomBytes();
        File video = plainFile("Movies/clip.mp4", content);
        PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_VIDEO);
        View page = page(locker, PhotoGridFragment.class).getView();
        hide(locker, page, video);

        RecyclerView list = page.findViewById(R.id.Vb);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        pause();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(locker).getNextStartedActivityForResult().intent;
        assertEquals(SeeVideoActivity.class.getName(), viewer.getComponent().getClassName());

        SeeVideoActivity see = Robolectric.buildActivity(SeeVideoActivity.class, viewer).setup().get();
        waitFor(() -> see.findViewById(R.id.I8).getVisibility() == View.VISIBLE);
        see.findViewById(R.id.W6).performClick();
        waitFor(() -> shadowOf(see).peekNextStartedActivity() != null);
        Intent play = shadowOf(see).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        Uri uri = play.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.jalnerel.mobilecare.fileprovider", uri.getAuthority());
        // the uri names the decrypted copy in the vault's temp folder, which holds the original bytes
        File copy = dao.queryPrivacyInfoOfType(info, 2).get(0).getCacheFile();
        assertTrue(uri.getPath().endsWith(copy.getName()));
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void leftIconOpensSettingsAndScreenOffLocksTheLockerAgain() {
        PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_IMAGE);
        locker.findViewById(R.id.lg).performClick();
        assertEquals(PrivacyPreferenceActivity.class.getName(),
                shadowOf(locker).getNextStartedActivityForResult().intent.getComponent().getClassName());

        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_screen_off");
        waitFor(locker::isFinishing);
        Intent pin = shadowOf(locker).getNextStartedActivity();
        assertEquals(PrivacyPasswordActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(6, pin.getIntExtra("param1", 0));
    }
}
