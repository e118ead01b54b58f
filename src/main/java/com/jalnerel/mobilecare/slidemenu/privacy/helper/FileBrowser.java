/*
 * Lets the user browse storage folders in a ListView and either pick one file, which is handed
 * back to the calling activity, or tick several files whose paths are collected. Opening a
 * directory starts a background DirectoryScanner thread that lists, filters, classifies and sorts
 * its entries. The scanner then posts them to the Handler, which replaces the adapter's items on
 * the main thread and resets the selection. Opening another directory flags the previous scanner
 * as cancelled. hasSelection steps up to the parent folder until the browse root is reached.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowser extends SelectionSource
{
	/**
	 * Values of Message.what that DirectoryScanner sends to the handler; because they are constant
	 * finals they can serve as switch case labels.
	 */
	private final int firstType = 1;
	private final int secondType = 2;
	
    /**
     * Directory whose listing is shown or being scanned; hasSelection compares it with rootPath to
     * decide whether it can go up.
     */
    private File currentDir;
    /**
     * Entry name from PrivacyFileDao that the scanner drops from every listing; it is matched
     * against bare child names, not full paths.
     */
    private String defaultPath;
    /**
     * Starts as the external storage path and may be replaced by resolveRootPath; upward
     * navigation in hasSelection stops here.
     */
    private String rootPath;
    
    private ListView listView;
    private LoadingIndicator loader;
    private Activity activity;
    private LayoutInflater inflater;
    private FileListAdapter adapter; 
    
    /**
     * Type codes stored as strings in each ModelItem and mapped to icons in getView: 1 image, 2
     * video, 3 directory, 4 anything else.
     */
    private final int firstCode = 1;
    private final int secondCode = 2;
    private final int thirdCode = 3;
    private final int fourthCode = 4;
    
    /**
     * Listing that backs the adapter and the click listener; the handler replaces the whole list
     * when a scan finishes.
     */
    private ArrayList<ModelItem> items = new ArrayList<ModelItem>();
    
    /**
     * When true, tapping a file finishes the activity with its path and row checkboxes are hidden.
     */
    private boolean pickMode = false;
    
    /**
     * Most recent scan thread, kept so the next openDirectory or clearSelection can set its
     * cancelled flag.
     */
    private DirectoryScanner scanner = null;
    
    private Button addButton;
    
    /**
     * Full paths of ticked files; cleared whenever a new listing arrives.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    
    /**
     * Its first entry names a storage path to skip when the device reports exactly two; it must
     * not be null, because resolveRootPath calls isEmpty on it.
     */
    private List<String> preferredRoots;
    
    public FileBrowser(Activity activity, ListView listView, boolean pickMode, LoadingIndicator loader, List<String> preferredRoots)
    {
        this.activity = activity;
        this.pickMode = pickMode;
        this.listView = listView;
        this.loader = loader;
        this.preferredRoots = preferredRoots;
        
        inflater = LayoutInflater.from(this.activity);
        
        // The adapter and the handler are field initializers, so they already exist when the first
        // scan below starts.
        adapter = new FileListAdapter();
        
        rootPath = Environment.getExternalStorageDirectory().getPath();
        
        defaultPath = PrivacyFileDao.getInstance().getDbDirName();
        
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        
        addButton = (Button)this.activity.findViewById(R.id.O4);
        // Collapses the view with id ad to zero width and no left margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)activity.findViewById(R.id.ad).getLayoutParams();
        layoutParams.width = 0;
        layoutParams.leftMargin = 0;
        activity.findViewById(R.id.ad).setLayoutParams(layoutParams);
        
        // Starts the first background scan from the resolved root.
        openDirectory(resolveRootPath());
    }
    
    /**
     * Hides directories named "android" (any case) or starting with "." and zero-byte files. It
     * also hides anything that is not both readable and writable. For example, ".thumbnails" and
     * an empty notes.txt are both skipped.
     */
    private boolean isAccessible( File f )
    {
        String name = f.getName();

        if( f.isDirectory() == true ) {
            if( name.startsWith(".") == true
                || name.equalsIgnoreCase("android") == true ) {
                return false;
            }
        } else {
            if (f.length() == 0) {
				return false;
			}
        }

        if ( f.canRead() == false || f.canWrite() == false ) {
            return false;
        }
        return true;
    }

    /**
     * With exactly two storage paths, one of which is preferredRoots' first entry, the other
     * becomes the root. For example, roots [A, B] and preferred [A] give rootPath B. Otherwise,
     * /mnt becomes the root if it holds a readable, writable, non-hidden directory whose path
     * lacks "legacy". Failing both, rootPath keeps its earlier value.
     */
    private String resolveRootPath()
    {
        List<String> roots = DeviceUtils.getStoragePaths();
        if (roots.size() == 2 && !preferredRoots.isEmpty() && roots.contains(preferredRoots.get(0))) {
            roots.remove(preferredRoots.get(0));
            rootPath = roots.get(0);
            return rootPath;
        }

        File mnt = new File("/mnt");
        
        if( mnt.exists() && mnt.isDirectory() ) 
        {
            File[] files = mnt.listFiles();
            if( files != null )
            {
                // any usable mount point makes /mnt itself the browse root
                for( File f : files ) 
                {
                    if( f.exists() && f.canRead()
                        && f.canWrite() 
                        && f.isDirectory() == true ) 
                    {
                    	if( f.getName().startsWith(".") == false
                                && f.getPath().indexOf("legacy") == -1)
                        {
                            rootPath = mnt.getPath();
                            break;
                    	}
                    }
                }
            }
            return rootPath;
        }
        
        return rootPath;
    }
    
    private String getLocalizedString(String key)
    {
        return LanguageResourceLoader.getString(key);
    }
    
    /**
     * With three files ticked, the button is enabled and reads the localized "add" followed by
     * "(3)"; with none it is disabled and shows the plain label.
     */
    private void updateAddButton()
    {
        if (selectedPaths.size() > 0)
        {
            addButton.setEnabled(true);
            addButton.setText(getLocalizedString("add") + "(" + selectedPaths.size() + ")");
        }
        else
        {
           addButton.setEnabled(false);
           addButton.setText(getLocalizedString("add"));
        }
    }

    @Override
    public ArrayList<String> getItems()
    {
        // Returns the live list itself, so later ticks and the clearing on each new listing show
        // through to the caller.
        return selectedPaths;
    }

    /**
     * Despite its name, this navigates up one level. If the current folder is not the root and its
     * parent exists and opens, it starts scanning the parent and returns true. At the root, or
     * when the parent cannot be opened, it returns false.
     */
    @Override
    public boolean hasSelection() 
    {
        if (currentDir != null && ! rootPath.equals(currentDir.getPath())) {
            File parent = currentDir.getParentFile();
            if (parent != null && parent.exists()) {
                if (openDirectory(parent.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void clearSelection() 
    {
        // Stops the running scan at its next check and empties the listing; selectedPaths is left
        // as it is.
        if (scanner != null) {
            scanner.cancelled = true;
        }
        items.clear();
    }
    
    /**
     * Returns false without changing any state when the path is not a directory. Otherwise it
     * returns true as soon as the new scan thread starts, before any results exist.
     */
    public boolean openDirectory(String path) 
    {
        File dir = new File(path);
        if (dir.isDirectory() == false) {
            return false;
        }
        
        if (scanner != null) {
            scanner.cancelled = true;
        }

        currentDir = dir;
        scanner = new DirectoryScanner(currentDir.getPath());
        scanner.start();
        return true;
    }

    /**
     * Runs off the main thread and reports to the UI only through messages to the handler.
     */
    class DirectoryScanner extends Thread
    {
        private File directory;
        public boolean cancelled = false;

        public DirectoryScanner(String directory)
        {
            this.directory = new File(directory);
        }

        @Override
        public void run() 
        {
            cancelled = false;
            // Tells the handler to show the loader and hide the list while the directory is read.
            handler.sendEmptyMessage(secondType);
            
            ArrayList<ModelItem> lists = new ArrayList<ModelItem>();
            // list() returns null for an unreadable directory; the scan then delivers an empty
            // list.
            String[] entries = directory.list();
            if (entries != null) 
            {
                for (String child : entries) 
                {
                    // Checked once per entry so that a cancelled scan over a large folder stops
                    // early.
                    if(cancelled == true) 
                    {
                        return;
                    }
                    
                    if(child.equals(defaultPath) == true) 
                    {
                        continue;
                    }
                    
                    File f = new File(directory, child);
                    
                    if (isAccessible(f) == false) 
                    {
                        continue;
                    }
                    
                    // Files that FileUtils reports as system files are skipped; directories are
                    // not tested.
                    if(f.isFile() == true 
                        && FileUtils.isSystemFile(f) == true) 
                    {
                        continue;
                    }
                    
                    // The package-name field carries the full path; the comparator, adapter and
                    // click listener rebuild a File from it.
                    ModelItem modelitem = new ModelItem();
                    modelitem.setItemName(f.getName());
                    modelitem.setPackageName(f.getPath());
                    
                    // Checks run directory, then image, then video, so a file matching both image
                    // and video tests gets the image code.
                    if(f.isDirectory() == true) 
                    {
                        modelitem.setEnumType(String.valueOf(thirdCode));
                    }
                    else if(FileUtils.isImageFile(f) == true)
                    {
                        modelitem.setEnumType(String.valueOf(firstCode));
                    }
                    else if(FileUtils.isVideoFile(f) == true)
                    {
                        modelitem.setEnumType(String.valueOf(secondCode));
                    }
                    else
                    {
                        modelitem.setEnumType(String.valueOf(fourthCode));
                    }
                    
                    lists.add(modelitem);
                }
            }
            
            // The cancel checks before sorting and before posting keep a superseded scan from
            // replacing a newer listing with an older folder's contents.
            if(cancelled == true) 
            {
                return;
            }
            
            Collections.sort(lists, new FileItemComparator());
            
            if(cancelled == true) 
            {
                return;
            }
            
            handler.sendMessage(handler.obtainMessage(firstType, lists));
        }

    }
    
    /**
     * Orders directories before files and compares names case-insensitively within each group. For
     * example, dir "Music", "b.txt" and "A.jpg" sort as Music, A.jpg, b.txt. A null item sorts
     * first. Each comparison queries the file system again through isDirectory.
     */
    class FileItemComparator implements Comparator<ModelItem> 
    {
        public int compare(ModelItem a, ModelItem b) 
        {
            if (a != null && b != null) 
            {
                File file1 = new File(a.getPackageName());
                File file2 = new File(b.getPackageName());
                
                if(file1.isDirectory() == true
                    && file2.isDirectory() == true)
                {
                    return file1.getName().compareToIgnoreCase(file2.getName());
                }
                else
                {
                    boolean isDir1 = (file1.isDirectory() == true && file2.isDirectory() == false);
                    boolean isDir2 = (file2.isDirectory() == true && file1.isDirectory() == false);
                    
                    if(isDir1 == true)
                    {
                        return -1;
                    }
                    else if(isDir2 == true)
                    {
                        return 1;
                    }
                    else
                    {
                        return file1.getName().compareToIgnoreCase(file2.getName());
                    }
                }
            }
            else
            {
                if(a == null)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    }
    
    // secondType: a scan has started; firstType: scan finished, obj holds the sorted items
    Handler handler = new Handler(new Handler.Callback() 
    {
        public boolean handleMessage(Message msg) 
        {
            // Messages arriving after the activity has started finishing are consumed without
            // touching views.
            if(activity == null 
                || activity.isFinishing() == true)    
            {
                return true;
            }
            
            switch (msg.what) 
            {
                case secondType:
                    loader.show();
                    listView.setVisibility(View.GONE);
                    break;
                    
                case firstType:
                    loader.hide();
                    items.clear();
                    
                    // Selections are dropped because paths from the previous folder are no longer
                    // listed; the button is updated to match.
                    selectedPaths.clear();
                    updateAddButton();
                    
                    listView.setVisibility(View.VISIBLE);
                    
                    // With a null payload, the just-cleared list stays in place, so an empty
                    // folder is shown.
                    if(msg.obj != null)
                    {
                        items = (ArrayList<ModelItem>) msg.obj;
                    }
                    
                    adapter.notifyDataSetChanged();
                    // Scrolls back to the first row so the new folder does not open at the old
                    // scroll position.
                    listView.setSelection(0);
                    break;
            }
            
            return true;
        }
    });
    
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {

            // The row position indexes items directly, matching the adapter's getItem.
            ModelItem modelItem = items.get(position);
            File file = new File(modelItem.getPackageName());
            if(file.isDirectory() == true) 
            {
                openDirectory(file.getPath());
            } 
            else 
            {
                // In pick mode the path goes back under "result_data_key" with RESULT_OK, and the
                // browser's activity closes.
                if(pickMode == true) 
                {
                    Intent data = new Intent();
                    data.putExtra("result_data_key", file.getPath());
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                } 
                else 
                {
                	// Tapping a file row toggles the same selection state as the row's own
                	// checkbox listener.
                	final CheckBox checkBox = (CheckBox)view.findViewById(R.id.Zh);
                	if(selectedPaths.contains(file.getPath()))
                    {
                        selectedPaths.remove(file.getPath());
                        checkBox.setChecked(false);
                    }
                    else
                    {
                        selectedPaths.add(file.getPath());
                        checkBox.setChecked(true);
                    }
                	
                	updateAddButton();
                }
            }
        }
    };
    
    /**
     * Reads items and selectedPaths directly, so notifyDataSetChanged after the handler swaps the
     * list is enough to refresh it.
     */
    class FileListAdapter extends BaseAdapter 
    {
        @Override
        public int getCount() 
        {
           return items.size();
        }

        @Override
        public Object getItem(int position) 
        {
           return items.get(position);
        }

        @Override
        public long getItemId(int position) 
        {
           return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
            // Rows are recycled, so every branch below sets the checkbox's visibility and checked
            // state explicitly rather than inheriting them from a previous item.
            if (convertView == null) 
            {
                convertView = inflater.inflate(R.layout.F0, parent, false);
            }

        	final ModelItem item = items.get(position);
            File file = new File(item.getPackageName());
            
            ImageView iconView = (ImageView)convertView.findViewById(R.id.yi);
            TextView nameView = (TextView)convertView.findViewById(R.id.Qi);
            final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.Zh);
            // Directories and pick-mode rows keep their checkbox hidden and disabled; directories
            // are entered by tapping instead.
            if(file.isDirectory() == true
                || pickMode == true) 
            {
            	checkBox.setEnabled(false);
            	checkBox.setVisibility(View.INVISIBLE);
            } 
            else 
            {
            	checkBox.setEnabled(true);
            	checkBox.setVisibility(View.VISIBLE);
                if (selectedPaths.contains(item.getPackageName())) 
                {
                    checkBox.setChecked(true);
                } 
                else 
                {
                    checkBox.setChecked(false);
                }
            }
            
            // A new listener is attached on every bind so that it captures this row's item, not
            // the one a recycled view last showed.
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(selectedPaths.contains(item.getPackageName()))
                    {
                        selectedPaths.remove(item.getPackageName());
                        checkBox.setChecked(false);
                    }
                    else
                    {
                        selectedPaths.add(item.getPackageName());
                        checkBox.setChecked(true);
                    }
                    
                    updateAddButton();
                }
            });
            
            nameView.setText(item.getItemName());
            
            // The stored string is parsed back to an int; any code other than 1, 2 or 3 gets the
            // same default icon as code 4.
            switch(Integer.valueOf(item.getEnumType()))
            {
                case firstCode:
                    iconView.setImageResource(R.mipmap.j3);
                    break;
                    
                case secondCode:
                    iconView.setImageResource(R.mipmap.w3);
                    break;
                    
                case thirdCode:
                    iconView.setImageResource(R.mipmap.i3);
                    break;
                    
                default:
                    iconView.setImageResource(R.mipmap.h3);
                    break;
            }
            return convertView;
        }

    }
}
