/*
 * Shows protected photos in a grid with two modes. Album mode lists one entry per parent folder in
 * two columns; folder mode lists the photos of currentParentPath in three columns. Mode, column
 * count, folder path and the full loaded list are static fields shared by all instances, and
 * newInstance resets only the column count. showItems filters each loaded list for the current
 * mode, and onItemClick and onBackPressed switch modes. A folder-mode click opens SeeImageActivity
 * with request code 3, and the list it returns replaces the shown items.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.slidemenu.pl.activity.SeeImageActivity;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PrivacyPhotoFragment extends BasePrivacyListFragment<PrivacyPhotoFragment.PhotoViewHolder> {

	public static boolean isAlbumMode = true;//是否是相册模式
	public static boolean isSelectionActive = false;
	public static String currentParentPath;//相册模式下的文件夹path
	private static int spanCount = 2;
	private List<PrivacyProtectionInfo> selectedItems = new ArrayList<PrivacyProtectionInfo>();
	/**
	 * Last full list passed to showItems, kept so a folder can be filled without reloading.
	 */
	static List<PrivacyProtectionInfo> allItems;
	/**
	 * Set by onActivityResult so that the following onResume keeps the list returned by the viewer
	 * instead of reloading.
	 */
	private boolean skipNextReload = false;
	private GridLayoutManager layoutManager;
	private Bitmap placeholderBitmap;
	private ImageView headerIcon;

	static int getSpanCount() {
		return spanCount;
	}

	public static PrivacyPhotoFragment newInstance(PasswordInfo passwordInfo) {
		spanCount = 2;
		PrivacyPhotoFragment fragment = new PrivacyPhotoFragment();
		fragment.setArguments(PasswordFragmentBase.createArguments(passwordInfo, 1));
		return fragment;
	}

	public void onRefresh() {
		if (isAlbumMode) {
			reloadList(false, false);
		}
	}

	@Override
	protected void showItems(List<PrivacyProtectionInfo> items) {
		allItems = items;
		if (isAlbumMode) {

			// Keeps the first item of each parent folder as that album's entry: for items in
			// folders A, A, B, only the first A item and the B item remain.
			if (items != null) {
				List<PrivacyProtectionInfo> alibumContent = new ArrayList<>();
				List<String> folderPaths = new ArrayList<String>();
				for (PrivacyProtectionInfo info : items) {
					String path = info.getParentPath();
					if (!folderPaths.contains(path)) {
						folderPaths.add(path);
						alibumContent.add(info);
					}
				}
				items = alibumContent;
			}


			adapter.clear();
		} else {
			// With an empty folder path, items are shown unfiltered and the adapter is not
			// cleared.
			if (!currentParentPath.equals("")) {
				if (selectedItems == null) {
					selectedItems = new ArrayList<PrivacyProtectionInfo>();
				} else {
					selectedItems.clear();
				}

				if (items != null) {

					for (PrivacyProtectionInfo info : items) {
						if (currentParentPath.equals(info.getParentPath())) {
							selectedItems.add(info);
						}
					}
					items = selectedItems;
				}
				adapter.clear();
			}

		}

		super.showItems(items);
	}

	@Override
	public void onDeleted(PrivacyProtectionInfo info) {
		// Removing the item from selectedItems keeps the list passed to the viewer in step with
		// the grid.
		selectedItems.remove(info);
		super.onDeleted(info);
	}

	@Override
	public void onDecoded(PrivacyProtectionInfo info) {
		selectedItems.remove(info);
		super.onDecoded(info);
	}

	@Override
	protected int getFirstVisiblePosition() {
		return layoutManager.findFirstVisibleItemPosition();
	}

	@Override
	protected int getLastVisiblePosition() {
		return layoutManager.findLastVisibleItemPosition();
	}

	@Override
	public void onItemClick(FreeRockRecyclerView parent, View view, int position, long id) {
		if (selectMode) {
			adapter.selectItem(position);
		} else {
			if (isAlbumMode) {
				//相册模式
				isAlbumMode = false;
				// The folder's photos are gathered from allItems rather than reloaded, then shown
				// in three columns.
				selectedItems.clear();
				if (adapter.getItem(position) != null) {
					currentParentPath = adapter.getItem(position).getParentPath();

					if (allItems != null) {
						for (PrivacyProtectionInfo info : allItems) {
							if (info.getParentPath().equals(currentParentPath)) {
								selectedItems.add(info);
							}
						}

					}
				}
				spanCount = 3;
				layoutManager.setSpanCount(3);
				adapter.clear();
				adapter.setItems(selectedItems);
				adapter.notifyDataSetChanged();
				recyclerView.setAdapter(adapter);
			} else {
				//详情模式
				PrivacyProtectionInfo info = adapter.getItem(position);
				Intent intent = new Intent();
				intent.setClass(getActivity(), SeeImageActivity.class);

				if (info == null) {
					return;
				}
				// The viewer gets the whole folder list and the clicked index; the cast requires
				// selectedItems to be an ArrayList.
				intent.putParcelableArrayListExtra("itemList", (ArrayList<? extends Parcelable>) selectedItems);
				intent.putExtra("clickinfo_index", position);
				intent.putExtra("info_type", info.mFiletype);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 3);
				getActivity().overridePendingTransition(R.anim.J, R.anim.K);

			}
		}
	}

	@Override
	protected int[] getThumbnailSize() {
		Point point = DeviceUtils.getScreenSize(getContext());
		// Thumbnails are requested as squares a third of the screen width, for example 360 by 360
		// pixels on a screen 1080 pixels wide.
		return new int[]{point.x / 3, point.x / 3};
	}

	@Override
	protected void scrollToLastItem() {
		// Only scroll when the new item starts a new row.
		if (adapter.getItemCount() % spanCount == 1) {
			super.scrollToLastItem();
		}
	}

	@Override
	protected void bindItem(PhotoViewHolder viewHolder, int position, PrivacyProtectionInfo info, boolean checked) {
		// A missing or recycled thumbnail shows the placeholder in the current mode's image view
		// and calls resizeThumbnailCache for this position.
		if (info.mThumbnailBitmap == null || info.mThumbnailBitmap.isRecycled()) {
			if (isAlbumMode) {
				viewHolder.thumbnailView.setImageBitmap(placeholderBitmap);
			} else {
				viewHolder.listThumbnail.setImageBitmap(placeholderBitmap);
			}

			resizeThumbnailCache(position);
		} else {

			if (isAlbumMode) {
				viewHolder.thumbnailView.setImageBitmap(info.mThumbnailBitmap);
				viewHolder.bucketLabel.setText(info.getBucketName());

			} else {
				viewHolder.listThumbnail.setImageBitmap(info.mThumbnailBitmap);
			}
		}
		if (checked) {
			viewHolder.selectedOverlay.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selectedOverlay.setVisibility(View.GONE);
		}
		// Insets each cell by 2 dp toward its neighbours: no left gap in the first column, no top
		// gap in the first row, no right gap in the last column, and always a bottom gap. With
		// three columns, position 4 sits in the middle of the second row and gets all four gaps.
		int padding = DeviceUtils.dpToPx(2);
		int left = 0, top = 0, right = 0, bottom = 0;
		if (position % spanCount != 0) {
			left = padding;
		}
		if (position >= spanCount) {
			top = padding;
		}

		if (position % spanCount != spanCount - 1) {
			right = padding;
		}
		bottom = padding;
		viewHolder.itemView.setPadding(left, top, right, bottom);
	}

	static class PhotoViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

		ImageView thumbnailView;
		ImageView listThumbnail;
		ImageView selectedOverlay;
		FrameLayout bottomBar;
		public TextView bucketLabel;

		/**
		 * The holder's size, and which image view it shows, are fixed here from isAlbumMode and
		 * the column count, so a holder fits only the mode it was built in.
		 */
		public PhotoViewHolder(View itemView, BasePrivacyListFragment<PhotoViewHolder>.PrivacyItemAdapter adapter) {
			super(itemView, adapter);
			findView(itemView, R.id.ia).setVisibility(View.GONE);
			thumbnailView = findView(itemView, R.id.j5);
			listThumbnail = findView(itemView, R.id.b0);
			selectedOverlay = findView(itemView, R.id.Nd);
			bottomBar = findView(itemView, R.id.ia);
			bucketLabel = findView(itemView, R.id.ha);
			Point point = DeviceUtils.getScreenSize(itemView.getContext());
			int width = 0;
			if (isAlbumMode) {
				width = point.x / getSpanCount();
				thumbnailView.setVisibility(View.VISIBLE);
				listThumbnail.setVisibility(View.GONE);
				bottomBar.setVisibility(View.VISIBLE);

			} else {
				// Folder cells subtract four 2 dp gaps from the screen width before dividing and
				// are square. Album cells take an equal share of the width and add the bottom
				// bar's height for the label.
				width = (point.x - 4 * DeviceUtils.dpToPx(2)) / getSpanCount();
				thumbnailView.setVisibility(View.GONE);
				listThumbnail.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.GONE);
			}

			ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
			layoutParams.width = width;
			if (!isAlbumMode) {
				layoutParams.height = width;
				bottomBar.setVisibility(View.GONE);
			} else {
				layoutParams.height = width + bottomBar.getLayoutParams().height;
			}
			itemView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void startScan() {
		reloadList(false, true);
	}

	@Override
	protected PhotoViewHolder createItemHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
		View itemView = inflater.inflate(R.layout.t3, parent, false);

		return new PhotoViewHolder(itemView, adapter);
	}

	@Override
	public void onFinished(String reason) {
		// When nothing is left to show, album mode shows the empty texts, while folder mode leaves
		// select mode, calls onBackPressed and ends in album mode. The list is reloaded in both
		// cases.
		if (adapter.getItemCount() <= 0) {
			if (isAlbumMode) {
				emptyText.setVisibility(View.VISIBLE);
				scanTipText.setVisibility(View.VISIBLE);
				toggleSelectMode();
			} else {
				toggleSelectMode();
				onBackPressed();
				isAlbumMode = true;
			}
		}
		reloadList(false, false);

	}

	@Override
	public void onFileEncoded(PrivacyProtectionInfo info) {
		// The encoded item is cached and, in folder mode, added to selectedItems before the
		// activity check, so the data is kept even when the views are gone.
		passwordDao.addToCache(pageType, info);
		if (!isAlbumMode) {
			selectedItems.add(info);
		}

		if (isActivityGone()) {
			return;
		}

		if (!isAlbumMode) {
			adapter.add(info);
		}
		scrollToLastItem();
		emptyText.setVisibility(View.GONE);
		scanTipText.setVisibility(View.GONE);
		editButton.setEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3) {
			if (data == null) {
				return;
			}
			skipNextReload = true;
			selectedItems = data.getParcelableArrayListExtra("itemList");
			adapter.setItems(selectedItems);
			adapter.notifyDataSetChanged();

		}
	}

	@Override
	public boolean onBackPressed() {

		// In folder mode Back is always consumed: it first leaves select mode, and the next Back
		// returns to the two-column album view.
		if (!isAlbumMode) {
			if (selectMode) {
				toggleSelectMode();
				reloadList(false, false);
			} else {
				isAlbumMode = true;
				spanCount = 2;
				layoutManager.setSpanCount(spanCount);
				adapter.clear();
				adapter.notifyDataSetChanged();
				recyclerView.setAdapter(adapter);
				reloadList(false, false);
			}
			return true;
		} else {

			return super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		headerIcon.setImageResource(R.mipmap.f6);
		if (!isAlbumMode) {
			// An empty folder view is left for the album view when the fragment comes back.
			if (adapter.getItemCount() <= 0) {
				onBackPressed();
			}

		}

		if (!skipNextReload) {
			reloadList(false, false);
		}
		skipNextReload = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		layoutManager = new GridLayoutManager(getActivity(), spanCount);
		recyclerView.setLayoutManager(layoutManager);
		placeholderBitmap = decodeBitmap(R.mipmap.g5);
		headerIcon = (ImageView)getActivity().findViewById(R.id.ng);


	}

}
