package com.jalnerel.mobilecare.account.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.main.helper.SlideMenuController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.account.AccountConfig;

@RunWith(RobolectricTestRunner.class)
public class LicenseCodeDialogTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theSlideMenuLicenceRowSendsATypedCodeAndShowsTheRefusal() {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home.setContentView(R.layout.c2); // MainActivity's screen, which holds the drawer
        new SlideMenuController(home, new ImageView(home));

        home.findViewById(R.id.F5).performClick(); // "Enter licence code"
        Await.until("the licence dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.li) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.li);
        View ok = dialog.findViewById(R.id.L3);
        assertFalse(ok.isEnabled()); // empty
        code.setText("ABCD1234");
        assertFalse(ok.isEnabled()); // too short for a code
        code.setText("ABCD1234EFGH5678");
        ok.performClick();

        TextView error = dialog.findViewById(R.id.ij);
        Await.until("the refusal", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(LanguageResourceLoader.getString("license_invalid"), error.getText().toString());
        assertEquals("ABCD1234EFGH5678",
                server.store().list("api/activelicensecode").get(0).get("licensecode").getAsString());
        assertFalse(AccountConfig.getInstance().isTypeOne());
    }
}
