/*
 * A collapsible search bar. It inflates its own layout and starts with the edit field hidden.
 * Tapping rightView opens the field, focuses it, toggles the soft keyboard and calls
 * onSearchOpened; tapping it while open clears the text. Typing reports the text to the listener,
 * and the IME search action hides the keyboard and submits the trimmed text. handleBackPressed
 * closes the bar again. hideKeyboard reads the activity's window, so setActivityAndListener must
 * be called before a submit or back press.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.LogUtils;

public class SearchView extends RelativeLayout {
	private ImageView searchIcon;
	private EditText searchEdit;
	private AppCompatActivity activity;
	private boolean searchActive = false;
	private LinearLayout rightView;
	private SearchView.SearchListener listener;
	private Context context;
	
	public SearchView(Context context) {
		super(context);
	}
	
	public SearchView(final Context context, AttributeSet set) {
		super(context, set);
		this.context = context;
		// Inflated without attaching and then added, so the layout becomes the only child of this
		// RelativeLayout.
		View view = LayoutInflater.from(context).inflate(R.layout.U0, this, false);
		addView(view);
		rightView = (LinearLayout) view.findViewById(R.id.hc);
		searchIcon = (ImageView) view.findViewById(R.id.Vc);
		searchEdit = (EditText) view.findViewById(R.id.q5);
		searchEdit.setHint(LanguageResourceLoader.getString("search"));
		rightView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LogUtils.logInfoTagged("rightView", "onClick");
				if(!searchActive) {
					searchActive = true;
					searchIcon.setImageResource(R.mipmap.e3);
					rightView.setVisibility(View.GONE);
					searchEdit.setVisibility(View.VISIBLE);
					searchEdit.setFocusable(true);
		            searchEdit.requestFocus();
					toggleKeyboard();
					if(listener != null) {
						listener.onSearchOpened();
					}
				} else {
					searchEdit.setText("");
				}
			}
		});
		
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            hideKeyboard();
		            if(listener != null) {
		            	listener.onSearchSubmitted(v.getText().toString().trim());
		            }
		        }
		        // Returning false lets the editor's default action handling run after the submit.
		        return false;
		    }
		});
		
		searchEdit.addTextChangedListener(new TextWatcher(){
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		        
				// INVISIBLE rather than GONE keeps rightView's space in the layout while the text
				// is empty.
				if(s.length() > 0) {
					rightView.setVisibility(View.VISIBLE);
				} else {
					rightView.setVisibility(View.INVISIBLE);
				}
		    	
		    	// count is the number of characters just inserted, not the total length. Example:
		    	// pasting 25 characters at once shows the toast and skips the listener, while
		    	// typing them one at a time reports each change.
		    	if (count <= 20) {
		    		if(listener != null) {
		    			listener.onSearchTextChanged(s.toString());
		    		}
		    	} else {
		    		Toast.makeText(activity, LanguageResourceLoader.getString("search_max_length"), Toast.LENGTH_SHORT).show();
		    	}
		    }

		    
		    @Override
		    public void afterTextChanged(Editable s) {
		        
		    }
		});
	}
	
	public void setActivityAndListener(AppCompatActivity activity, SearchListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	/**
	 * Returns false when the back press was used to close the search, and true when the caller
	 * should handle it.
	 */
	public boolean handleBackPressed() {
		if(searchActive) {
			searchActive = false;
			hideKeyboard();
			// Clearing fires onTextChanged, which reports an empty string and makes rightView
			// INVISIBLE. The VISIBLE call must come after it, and onSearchClosed arrives after
			// that empty-text report.
			searchEdit.setText("");
			rightView.setVisibility(View.VISIBLE);
			searchIcon.setImageResource(R.mipmap.o7);
			searchEdit.setVisibility(View.GONE);
			if(listener != null) {
				listener.onSearchClosed();
			}
			return false;
		} else {
			return true;
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Compares the whole softInputMode field, so the keyboard is hidden unless the mode is
		// exactly SOFT_INPUT_STATE_HIDDEN.
		if(((activity).getWindow().getAttributes().softInputMode) != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
		    if(activity.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow((activity).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		}
	}
	
	private void toggleKeyboard() {
	    ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public interface SearchListener {
		void onSearchTextChanged(String s);
		void onSearchSubmitted(String s);
		void onSearchClosed();
		void onSearchOpened();
	}
}
