package com.jalnerel.mobilecare.slidemenu.pl.activity;

import static com.jalnerel.mobilecare.Await.until;
import static com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport.createVault;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.taskkill.services.ProcessWatcher;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.settings.ui.PrivacyPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;
import com.jalnerel.mobilecare.slidemenu.pl.services.TelephonyTestProvider;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PhotoGridFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PrivacyFileListFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PrivacyPhotoFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PrivacyLockerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PrivacyFileDao dao = PrivacyFileDao.getInstance();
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
        // BackgroundTask.stop() interrupts the thread that stops a task (here the main thread)
        Thread.interrupted();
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
        until(() -> true);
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
        assertTrue(until(() -> shadowOf(locker).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult picker = shadowOf(locker).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getPath());
        shadowOf(locker).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_data_key", picked));
        assertTrue(until(() -> !file.exists()));
    }

    /** A row of the MediaStore (the test's media provider) for the file. */
    private void inMediaStore(Uri table, File file) {
        Robolectric.setupContentProvider(TelephonyTestProvider.class, MediaStore.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, 30000);
        row.put(MediaStore.Images.Media.BUCKET_ID, 7);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        context.getContentResolver().insert(table, row);
    }

    /** Adds media on a list page through its add button and the app's picker, tapping the picker's first row. */
    private void pick(PrivacyLockerActivity locker, View page, int taps, Uri table, File file) throws Exception {
        page.findViewById(R.id.V3).performClick();
        assertTrue(until(() -> shadowOf(locker).peekNextStartedActivityForResult() != null));
        PrivacyLoackerSelectorActivity picker = Robolectric.buildActivity(PrivacyLoackerSelectorActivity.class,
                shadowOf(locker).peekNextStartedActivityForResult().intent).setup().visible().get();
        RecyclerView rows = picker.findViewById(R.id.Vb);
        for (int i = 0; i < taps; i++) {
            pause();
            assertTrue(until(() -> rows.findViewHolderForAdapterPosition(0) != null));
            rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        }
        picker.findViewById(R.id.O4).performClick();
        shadowOf(locker).receiveResult(shadowOf(locker).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(until(() -> !file.exists()));
        // its MediaStore row goes with it
        try (Cursor left = context.getContentResolver().query(table, null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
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
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(0) != null));
        pause();
        page.findViewById(R.id.W3).performClick();
        assertTrue(until(() -> page.findViewById(R.id.Y3).getVisibility() == View.VISIBLE));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        pause();
        page.findViewById(R.id.ac).performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ((MessageDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();

        assertTrue(until(original::exists));
        assertTrue(until(() -> !vaultCopy.exists()));
        assertArrayEquals(content, Files.readAllBytes(original.toPath()));
        assertTrue(dao.queryPrivacyInfoOfType(info, 3).isEmpty());
    }

    @Test
    public void photoPickedFromItsAlbumShowsInTheImageViewer() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        byte[] content = Files.readAllBytes(photo.toPath());
        inMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_IMAGE);
        View page = page(locker, PrivacyPhotoFragment.class).getView();
        // the picker's album, then the photo in it
        pick(locker, page, 2, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);

        // the album of the photo's folder, then the photo in it
        RecyclerView list = page.findViewById(R.id.Vb);
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(0) != null));
        pause();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(0) != null));
        pause();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(locker).getNextStartedActivityForResult().intent;
        assertEquals(SeeImageActivity.class.getName(), viewer.getComponent().getClassName());

        SeeImageActivity see = Robolectric.buildActivity(SeeImageActivity.class, viewer).setup().visible().get();
        View shown = ((ViewSwitcher) see.findViewById(R.id.ej)).getCurrentView();
        ImageView image = shown.findViewById(R.id.zi);
        assertTrue(until(() -> image.getVisibility() == View.VISIBLE));
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // shown from a decrypted copy in the vault's temp folder
        File copy = dao.queryPrivacyInfoOfType(info, 1).get(0).getCacheFile();
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void deleteInTheFileViewerRemovesTheHiddenFile() throws Exception {
        File original = plainFile("Documents/plan.txt", randomBytes());
        PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_FILES);
        View page = page(locker, PrivacyFileListFragment.class).getView();
        hide(locker, page, original);
        File vaultCopy = new File(dao.queryPrivacyInfoOfType(info, 3).get(0).mDecodeFile);

        RecyclerView list = page.findViewById(R.id.Vb);
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(0) != null));
        pause();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(locker).getNextStartedActivityForResult().intent;
        SeeFilesActivity see = Robolectric.buildActivity(SeeFilesActivity.class, viewer).setup().visible().get();
        assertEquals("plan.txt", ((TextView) see.findViewById(R.id.rj)).getText().toString());

        see.findViewById(R.id.W3).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        assertTrue(until(see::isFinishing));
        assertFalse(vaultCopy.exists());
        assertFalse(original.exists());
        assertTrue(dao.queryPrivacyInfoOfType(info, 3).isEmpty());
    }

    @Test
    public void videoPickedFromTheMediaStorePlaysThroughTheFileProvider() throws Exception {
        byte[] content = randomBytes();
        File video = plainFile("Movies/clip.mp4", content);
        inMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_VIDEO);
        View page = page(locker, PhotoGridFragment.class).getView();
        pick(locker, page, 1, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);

        RecyclerView list = page.findViewById(R.id.Vb);
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(0) != null));
        pause();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(locker).getNextStartedActivityForResult().intent;
        assertEquals(SeeVideoActivity.class.getName(), viewer.getComponent().getClassName());

        SeeVideoActivity see = Robolectric.buildActivity(SeeVideoActivity.class, viewer).setup().visible().get();
        assertTrue(until(() -> see.findViewById(R.id.I8).getVisibility() == View.VISIBLE));
        TextView playWord = see.findViewById(R.id.privacy_video_play_word);
        assertEquals("Play", playWord.getText().toString());
        assertTrue(playWord.getWidth() > 0);
        see.findViewById(R.id.W6).performClick();
        assertTrue(until(() -> shadowOf(see).peekNextStartedActivity() != null));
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

    /** The system's list of foreground processes, top first. */
    private void foreground(String... packages) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : packages) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, processes.size() + 100, new String[]{name});
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            processes.add(process);
        }
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    @Test
    public void anotherAppOnTopLocksTheLockerAgain() {
        foreground(context.getPackageName(), "com.example.chat");
        List<String> tops = new ArrayList<>();
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_app_change_to_top",
                intent -> tops.add(intent.getBundleExtra("bundle_param").getString("param1")));
        // the running app watches which app is on top
        Robolectric.buildService(MobileCareService.class).create();
        try {
            PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_IMAGE);
            assertTrue(until(() -> tops.contains(context.getPackageName())));
            assertFalse(locker.isFinishing());

            foreground("com.example.chat", context.getPackageName());
            assertTrue(until(locker::isFinishing));
            assertEquals(Arrays.asList(context.getPackageName(), "com.example.chat"), tops);
            Intent pin = shadowOf(locker).getNextStartedActivity();
            assertEquals(PrivacyPasswordActivity.class.getName(), pin.getComponent().getClassName());
        } finally {
            ProcessWatcher.stopInstance();
        }
    }

    @Test
    public void headerIconsSayWhatTheyDoOnEachTab() {
        // a private number with nothing hidden for it yet
        PrivacyDao.getInstance().saveContactName(info, "5550150", "Ann");
        PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_IMAGE);
        TextView settings = locker.findViewById(R.id.fwui_left_word);
        TextView center = locker.findViewById(R.id.fwui_center_word);
        assertEquals("Settings", settings.getText().toString());
        assertEquals("Scan", center.getText().toString());
        // each word lies over its icon (a word of a gone icon has no size)
        assertTrue(settings.getWidth() > 0 && center.getWidth() > 0);

        ((ViewPager) locker.findViewById(R.id.Da)).setCurrentItem(PrivacyLockerActivity.TAB_CONTACTS);
        until(() -> true);
        assertEquals("Numbers", center.getText().toString());
        TextView add = locker.findViewById(R.id.fwui_right_word);
        assertEquals("Add", add.getText().toString());
        assertTrue(add.getWidth() > 0);

        // its row opens the page that offers to message or call it
        RecyclerView contacts = locker.findViewById(R.id.Tb);
        assertTrue(until(() -> contacts.findViewHolderForAdapterPosition(0) != null));
        contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.xc).performClick();
        PrivacyAddressBookNoContentActivity empty = Robolectric.buildActivity(PrivacyAddressBookNoContentActivity.class,
                shadowOf(locker).getNextStartedActivityForResult().intent).setup().visible().get();
        TextView message = empty.findViewById(R.id.fwui_left_word);
        TextView call = empty.findViewById(R.id.fwui_center_word);
        assertEquals("Message", message.getText().toString());
        assertEquals("Call", call.getText().toString());
        assertTrue(message.getWidth() > 0 && call.getWidth() > 0);
    }

    @Test
    public void leftIconOpensSettingsAndScreenOffLocksTheLockerAgain() {
        PrivacyLockerActivity locker = openTab(PrivacyLockerActivity.TAB_IMAGE);
        locker.findViewById(R.id.lg).performClick();
        assertEquals(PrivacyPreferenceActivity.class.getName(),
                shadowOf(locker).getNextStartedActivityForResult().intent.getComponent().getClassName());

        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_screen_off");
        assertTrue(until(locker::isFinishing));
        Intent pin = shadowOf(locker).getNextStartedActivity();
        assertEquals(PrivacyPasswordActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(6, pin.getIntExtra("param1", 0));
    }
}
