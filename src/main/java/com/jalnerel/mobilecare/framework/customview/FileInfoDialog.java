/*
 * Dialog showing one file's type icon, name, parent folder, last-modified time and size, all
 * filled once in the constructor from the File passed in.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.framework.util.StringUtils;

import java.io.File;

public class FileInfoDialog extends MessageDialog {

	public FileInfoDialog(Context context, File file) {
		super(context);
		
		View rootView = setMessageContent(R.layout.i1);
		
		ImageView icon = (ImageView) rootView.findViewById(R.id.c7);
		// Video is tested before image, so a file matching both gets the video icon; anything else
		// gets h3.
		if (FileUtils.isVideoFile(file)) {
			icon.setImageResource(R.mipmap.w3);
		} else if (FileUtils.isImageFile(file)) {
			icon.setImageResource(R.mipmap.j3);
		} else {
			icon.setImageResource(R.mipmap.h3);
		}
		
		TextView name = (TextView) rootView.findViewById(R.id.sf);
		name.setText(file.getName());
		
		TextView path = (TextView) rootView.findViewById(R.id.xf);
		path.setText(StringUtils.format(translate("file_path"), file.getParent()));
		
		TextView time = (TextView) rootView.findViewById(R.id.of);
		// The time shown is lastModified, formatted as year-month-day with 24-hour time.
		time.setText(StringUtils.format(translate("file_carete_date"),
						DateHelper.formatMillis(file.lastModified(), "yyyy-MM-dd HH:mm:ss")));
		
		TextView size = (TextView) rootView.findViewById(R.id.Af);
		// The byte length goes to SizeFormatter with 2 as its second argument.
		size.setText(StringUtils.format(translate("file_size"),
						SizeFormatter.formatSize(file.length(), 2)));
	}
}
