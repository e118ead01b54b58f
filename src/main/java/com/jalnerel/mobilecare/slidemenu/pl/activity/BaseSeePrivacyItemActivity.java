/*
 * Shows one privacy item from a list and lets the user restore (unlock) or delete it after a
 * confirmation dialog. onCreate takes the list either from the intent's "itemList" extra (type 1)
 * or from PrivacyFileDao's cache, then checks the clicked index; an empty list or a bad index
 * finishes the screen. Confirming a dialog starts a PrivacyRestoreTask, and its listener reports
 * back. On success, removeCurrentInfo drops the item from the cache and the list, clamps
 * currentIndex and calls the onInfoListChanged hook for subclasses. onExit is ignored while a task
 * runs, and onDataRefresh cancels a running task before the base class shows its tip.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PrivacyPhotoFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyRestoreTask;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseSeePrivacyItemActivity extends BasePrivacyActivity {
	/**
	 * Intent extra that picks the list source: 1 reads a parcelable list from "itemList", and any
	 * other value, including the default -1, reads the DAO cache for that type.
	 */
	public static final String INFO_TYPE_EXTRA="info_type";
	/**
	 * Intent extra with the index of the item to show; it defaults to 0 and must lie inside the
	 * list, or the activity finishes.
	 */
	public static final String CLICK_INDEX_EXTRA="clickinfo_index";
	
	protected PrivacyProtectionInfo currentInfo;
	protected List<PrivacyProtectionInfo> infoList;
	protected int currentIndex=0;
	/**
	 * Set to true by the listener after each successful delete or decode.
	 */
	protected boolean dataChanged=false;
	/**
	 * Latest started task; it stays null until a dialog is confirmed, and its running flag gates
	 * onExit and onDataRefresh.
	 */
	private PrivacyRestoreTask task;
	/**
	 * Confirmation dialog; a displayed one is dismissed before a new one is built.
	 */
	private LollipopDialog dialog;
	protected LoadingIndicator loader;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		if(intent!=null){
			infoType=intent.getIntExtra(INFO_TYPE_EXTRA, -1);
			if(infoType==1){
				infoList=intent.getParcelableArrayListExtra("itemList");
			}else{
				infoList=PrivacyFileDao.getInstance()
					.getCachedPrivacyInfo(infoType);
			}
			// An empty or missing list leaves nothing to show, so the screen closes before any
			// view is built.
			if(infoList==null||infoList.size()==0){
				finish();
				return;
			}
			
			currentIndex=intent.getIntExtra(CLICK_INDEX_EXTRA, 0);
			// Example: with 3 items, index 3 or -1 finishes; indexes 0 to 2 pass.
			if(currentIndex<0||currentIndex>=infoList.size()){
				finish();
				return;
			}
			currentInfo=infoList.get(currentIndex);
		}
		
		initViews(R.layout.g4);
		
		loader=new LoadingIndicator(this);
		
		// ANDing with 0x46000000 clears every RGB bit of the theme color and caps alpha at 0x46,
		// so an opaque theme color gives translucent black with alpha 0x46.
		backgroundView.setBackgroundColor(Color.argb(0x46, 0x0, 0x0, 0x0)
				& getThemeColor(R.color.j));
		
		findViewById(R.id.Q8).setBackgroundColor(
				Color.argb(0x46, 0x0, 0x0, 0x0) & getThemeColor(R.color.F));

		Button unlockBtn = ((Button) findClickableView(R.id.V3));
		unlockBtn.setText(getLocalizedString("privacy_unlock"));
		Button deleteBtn = ((Button) findClickableView(R.id.W3));
		deleteBtn.setText(getLocalizedString("privacy_delete"));

		firstAnimation = AnimationUtils.loadAnimation(this,
				R.anim.q);
		secondAnimation = AnimationUtils.loadAnimation(this,
				R.anim.r);
		thirdAnimation = AnimationUtils.loadAnimation(this,
				R.anim.s);
		fourthAnimation = AnimationUtils.loadAnimation(this,
				R.anim.t);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Repeats the onCreate checks because a null intent skips them there and still builds the
		// views; a null list is caught here.
		if(infoList==null||infoList.size()==0){
			finish();
			return;
		}
		if(currentIndex<0||currentIndex>=infoList.size()){
			finish();
			return;
		}
	}

	@Override
	protected void onBackClick() {
		onBackPressed();
	}

	@Override
	protected void viewOnClick(View v) {
		int id = v.getId();
		// V3 is the unlock button and leads to restore; W3 leads to delete.
		if (id == R.id.V3) {
			showRestoreConfirm();
		}else if(id==R.id.W3){
			showDeleteConfirm();
		}
	}

	/**
	 * Empty hook, called after each removal once currentIndex has been clamped; currentInfo is
	 * null at that point.
	 */
	protected void onInfoListChanged() {
		
	}

	/**
	 * Example: with 3 items and index 2, removing leaves 2 items and the index clamps to 1;
	 * removing the only item sets it to -1. currentInfo stays null, so both confirm methods return
	 * early until a subclass sets it again.
	 */
	private void removeCurrentInfo() {
		PrivacyFileDao.getInstance().removeFromCache(currentInfo);
		infoList.remove(currentInfo);
		currentInfo=null;
		if(infoList.size()==0){
			currentIndex=-1;
		}else if(currentIndex>=infoList.size()){
			currentIndex=infoList.size()-1;
		}else if(currentIndex<0){
			currentIndex=0;
		}
		onInfoListChanged();
	}

	/**
	 * Ignores the code and simply finishes.
	 */
	protected void onFinishRequested(int code) {
		finish();
	}

	PrivacyRestoreTask.RestoreListener listener=new PrivacyRestoreTask.RestoreListener() {

		@Override
		public void onDeleted(PrivacyProtectionInfo info) {
			// Removes the reported info from the cache; removeCurrentInfo then also drops
			// currentInfo from the cache and the list.
			PrivacyFileDao.getInstance().removeFromCache(info);
			showShortToast(getLocalizedString("delete_ok"));
			dataChanged=true;
			removeCurrentInfo();
		}

		@Override
		public void onRestoredFiles(ArrayList<File> definedFiles,
				ArrayList<Integer> typeArray) {
		}

		@Override
		public void onDecoded(PrivacyProtectionInfo info) {
			//remove the info
			showShortToast(getLocalizedString("decoder_success"));
			dataChanged=true;
			// Sets a static flag on PrivacyPhotoFragment that is shared across instances.
			PrivacyPhotoFragment.isSelectionActive=true;
			removeCurrentInfo();
		}

		@Override
		public void onDecodeFailed(PrivacyProtectionInfo info,String msg) {
			showShortToast(msg);
		}

		@Override
		public void onDeleteFailed(PrivacyProtectionInfo info,String msg) {
			showShortToast(msg);
		}

		@Override
		public void onFinished(String decodeParentPath) {
			// The dialog appears only for a non-empty path; its OK button runs removeCurrentInfo.
			if (!TextUtils.isEmpty(decodeParentPath)) {
				showDialog(
						formatLocalizedString(
								"privacy_decode_path_changed_tips",
								decodeParentPath));
			}
		}
	};

	@Override
	protected void onExit(){
		// Exit goes through when no task has been started or the last one has stopped. While it
		// runs, the request is ignored.
		if(task==null||!task.running){
			super.onExit();
		}
	}

	@Override
	protected void onDataRefresh(){
		// Cancels a running task before the base class shows its SD card removed tip.
		if(task!=null&&task.running){
			task.cancel();
		}
		super.onDataRefresh();
	}

	protected void showDeleteConfirm() {
		// Delete needs the item and its mDecodeFile path; restore checks the same.
		if (currentInfo==null
				||currentInfo.mDecodeFile==null) {
			return;
		}
		// A dialog already on screen is closed first, so confirmations never stack.
		if(dialog!=null&& dialog .isDisplayed()){
			dialog .dismiss();
		}
		dialog =new LollipopDialog(this);
		dialog .setMessageContent(formatLocalizedString(
				"delete_privacy_msg", currentInfo.getFileName()));
		dialog .setPositiveButton(getLocalizedString("yes"),
				new MessageDialog.OnButtonClickListener() {

					@Override
					public void onButtonClick(Button btn) {
						// delete selected
						ArrayList<PrivacyProtectionInfo> list = new ArrayList<PrivacyProtectionInfo>();
						// The task always gets a one-item list holding the item shown when the
						// dialog was built.
						list.add(currentInfo);
						// The third argument is false here and true in showRestoreConfirm; the
						// outcome arrives through the listener.
						task = new PrivacyRestoreTask(
								BaseSeePrivacyItemActivity.this,
								listener, list, false, false);
						task.start();
					}
				});
		dialog .setNegativeButton(getLocalizedString("no"), null);
		dialog .display();
	}
		
	protected void showRestoreConfirm() {
		if (currentInfo==null
				||currentInfo.mDecodeFile==null) {
			return;
		}
		if(dialog!=null&& dialog .isDisplayed()){
			dialog .dismiss();
		}
		// Unlike delete, restore also requires the mDecodeFile path to exist on disk; if it
		// doesn't, the user gets a damaged-file toast and no dialog.
		final File originalFile = new File(currentInfo.mDecodeFile);
		if (!originalFile.exists()) {
			showShortToast(getLocalizedString("privacy_file_damaged"));
			return;
		}
		dialog =new LollipopDialog(this);
		dialog .setMessageContent(formatLocalizedString("restore_privacy_msg",
				currentInfo.getFileName()));
		dialog .setPositiveButton(getLocalizedString("yes"),
				new MessageDialog.OnButtonClickListener() {

					@Override
					public void onButtonClick(Button btn) {
						ArrayList<PrivacyProtectionInfo> list = new ArrayList<PrivacyProtectionInfo>();
						list.add(currentInfo);
						// Replacing task means onExit and onDataRefresh track only the newest
						// task.
						task = new PrivacyRestoreTask(
								BaseSeePrivacyItemActivity.this,
								listener, list, true, false);
						task.start();
					}
				});
		dialog .setNegativeButton(getLocalizedString("no"), null);
		dialog .display();
	}

	protected void showShortToast(String msg){
		// Listener callbacks can arrive after finish(); no toast is shown then.
		if(isFinishing()){
			return;
		}
		CustomToast toast=new CustomToast(this);
		toast.setMessageText(msg);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	protected Animation firstAnimation;
	protected Animation secondAnimation;
	protected Animation thirdAnimation;
	protected Animation fourthAnimation;
	
	private int infoType;
	/**
	 * Not cancelable, so only OK closes it, and OK also runs removeCurrentInfo. The argument is
	 * used as the message, not as a title.
	 */
	private void showDialog(Object title) {
		LollipopDialog dialog2=new LollipopDialog(BaseSeePrivacyItemActivity.this);
		dialog2.setCancelable(false);
		dialog2.setMessageContent(title);
		dialog2.setPositiveButton(getLocalizedString("ok"),
						new MessageDialog.OnButtonClickListener() {

							@Override
							public void onButtonClick(Button btn) {										
								removeCurrentInfo();
							}
						});
		dialog2.display();
	}
}
