/*
 * Lets the user pick files from storage and returns the chosen paths to the caller. onCreate reads
 * the file type and radio flag from the intent, collects storage roots that can't be written, and
 * builds a FileBrowser only for TYPE_CUSTOM. The add button returns the browser's items as
 * RESULT_OK together with the file type, or shows a toast when nothing is picked. Back is
 * swallowed while a selection exists, and onDestroy clears that selection.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.FileBrowser;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.SelectionSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FreeRockFileBrowseActivity extends BasePrivacyActivity {

    public static final String RESULT_DATA_KEY="result_data_key";
    public static final String IS_RADIO_EXTRA="isRaido";
    public static final String FILE_TYPE_EXTRA="file_type";
    public static final int TYPE_FILES=1;
    public static final int TYPE_FOLDERS=2;
    /**
     * TYPE_CUSTOM = 1 + max(1, 2) = 3, and TYPE_EXTRA = 4, so neither can collide with the first
     * two types.
     */
    public static final int TYPE_CUSTOM=1+Math.max(TYPE_FILES, TYPE_FOLDERS);
    public static final int TYPE_EXTRA=1+TYPE_CUSTOM;
    private int fileType;

    /**
     * Lists every storage root from DeviceUtils that MediaHelper.canWriteDir rejects; the list is
     * empty when there are no roots or all are writable.
     */
    private List<String> getMissingFiles(){
        final List<String> list=new ArrayList<String>();
        final List<String> rootPath=DeviceUtils.getStoragePaths();
        if(rootPath!=null&&!rootPath.isEmpty()){
            for(String path:rootPath){
                final File dir=new File(path);
                if(!MediaHelper.canWriteDir(dir)){
                    list.add(path);
                }
            }
        }
        return list;
    }

    private SelectionSource browseHelper;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("select_files");
    }

    @Override
    public void showToast(String msg){
        final CustomToast toast = new CustomToast(this);
        toast.setMessageText(msg);
        toast.setDuration(Toast.LENGTH_LONG);
        // Long toast drawn at the bottom with offset 50, unlike the base toast.
        toast.showBottom(50);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the browser reports a selection.
        if(browseHelper!=null&&browseHelper.hasSelection()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent=getIntent();
        // With the default TYPE_FILES no browser is created, so pressing add always ends in the
        // no-choice toast.
        fileType=intent.getIntExtra(FILE_TYPE_EXTRA, TYPE_FILES);
        initViews(R.layout.o1);
        final boolean isRadio=intent.getBooleanExtra(IS_RADIO_EXTRA, false);
        final LoadingIndicator loader=new LoadingIndicator(this);
        final Button addBtn=(Button) this.findClickableView(R.id.O4);
        addBtn.setBackgroundResource(R.drawable.Q);
        addBtn.setText(getLocalizedString("add"));
        final View mAlbumButton=findViewById(R.id.ac);
        mAlbumButton.setVisibility(View.GONE);

        List<String> missingFiles=getMissingFiles();
        final ListView lv=(ListView) this.findViewById(R.id.Oi);
        if(fileType==TYPE_CUSTOM){
            this.findViewById(R.id.N8).setVisibility(View.VISIBLE);
            // Only TYPE_CUSTOM shows the N8 view and builds a browser; the unwritable roots are
            // passed to it.
            browseHelper=new FileBrowser(this,lv,isRadio,loader,missingFiles);
        }
    }

    @Override
    protected void onDestroy() {
        if(browseHelper!=null)browseHelper.clearSelection();
        super.onDestroy();
    }

    @Override
    public void viewOnClick(View v) {
        final int id=v.getId();
        if(id==R.id.O4){
            // A missing browser gives null, which takes the toast branch just like an empty
            // selection.
            final ArrayList<String> pathArray=browseHelper!=null?browseHelper.getItems():null;
            if(pathArray!=null
                    &&pathArray.size()!=0){
                final Intent intent=new Intent();
                intent.putExtra(RESULT_DATA_KEY, pathArray);
                intent.putExtra(FILE_TYPE_EXTRA, fileType);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }else{
                showToast(getLocalizedString("privacy_no_choice_file_tip"));
            }
        }
    }

}
