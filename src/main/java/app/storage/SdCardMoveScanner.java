/*
 * Collects apps that can be moved, keeping only movable ones. start first checks that storage is
 * mounted and an external card is found, and caches the answer in sdAvailable. attachItem then
 * runs updateMoveState on each model, which sets the model's installed-on-card and can-move flags,
 * and adds the model to the inherited items list only when canMove is true.
 */
package app.storage;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.jalnerel.mobilecare.clean.scan.engnie.ItemScanner;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

public class SdCardMoveScanner extends ItemScanner {
    public static final String CAN_MOVE_APP_ENUM = "canmove_app_enum";
    /**
     * Starts false, so until checkSdMounted runs every model is marked unmovable and attachItem
     * rejects it.
     */
    private boolean sdAvailable = false;

    public SdCardMoveScanner() {
        enumType = CAN_MOVE_APP_ENUM;
    }


    public ModelItem updateMoveState(ModelItem model) {
        // A null model, or one with no ApplicationInfo, comes back unchanged with neither flag
        // touched.
        if (model == null)
            return model;

        ApplicationInfo info = model.getAppInfo();
        if (info == null)
            return model;

        if (!sdAvailable) {
            model.setCanMove(false);
            return model;
        }

        // FLAG_EXTERNAL_STORAGE is set in ApplicationInfo.flags when the app is installed on
        // external storage.
        boolean sdApp = (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        model.setInstallSd(sdApp);

        // Apps already installed on external storage are always movable
        boolean canMove;
        if (sdApp) {
            canMove = true;
        } else {
            canMove = PackageUtils.isInstalledOnSdCard(model.getAppInfo());
        }

        model.setCanMove(canMove);
        return model;
    }

    public boolean checkSdMounted(){
        // Availability needs all three: storage state MEDIA_MOUNTED, DeviceUtils not reporting the
        // card unavailable, and an external card found.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || DeviceUtils.isSdCardUnavailable()
                || DeviceUtils.getExternalSdCard()==null){
            sdAvailable = false;
        } else {
            sdAvailable = true;
        }
        return sdAvailable;
    }

    @Override
    public boolean start() {
        // Without a card the parent's start is never called, so no scan setup happens.
        if(!checkSdMounted()){
            return false;
        }
        return super.start();

    }

    @Override
    public boolean attachItem(ModelItem model) {
        if (model != null) {
            // updateMoveState changes the model in place, so its flags are set even when the model
            // is rejected.
            if(updateMoveState(model).canMove()) {
                items.add(model);
                return true;
            }
        }
        return false;
    }
}
