/*
 * Lets the user pick one of four call-blocking modes from a radio group and stores the choice in
 * BlockConfig as an integer from 0 to 3. onCreate attaches the listener first and then runs
 * checkCurrentMode. Checking the saved mode's button there fires the listener, which writes the
 * same mode back. On LG devices, or on devices without phone support, any selection is pushed back
 * to the disable button with a warning toast, and no mode is stored.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;

public class BlockModeSettingActivity extends BaseActivity{
    
   private BlockConfig blockerDao;
   private RadioButton blackListButton;
   private RadioButton contactsListButton;
   private RadioButton disableButton;
   private RadioButton whiteListButton;
   
    @Override
    protected Object getTitleData() {
        return getLocalizedString("block_mode_str");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.s0);
        blockerDao = new BlockConfig();
        initModeButtons();
        checkCurrentMode();
    }
    
    private void initModeButtons(){
    	RadioGroup group = (RadioGroup)findViewById(R.id.Lb);
    	blackListButton = (RadioButton)findViewById(R.id.Jb);
    	blackListButton.setText(getLocalizedString("anti_harass_block_black_list"));
    	whiteListButton = (RadioButton)findViewById(R.id.Hb);
    	whiteListButton.setText(getLocalizedString("anti_harass_accept_white_list"));
    	contactsListButton = (RadioButton)findViewById(R.id.Ib);
    	contactsListButton.setText(getLocalizedString("anti_harass_accept_white_list_contacts"));
    	disableButton = (RadioButton)findViewById(R.id.Kb);
    	disableButton.setText(getLocalizedString("disable"));
    	group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
	    		@Override
	    		public void onCheckedChanged(RadioGroup group,
	    				int checkedId) {
	    			// Checking the disable button here fires this listener once more for that
	    			// button. The nested call takes the same branch and then stops, because the
	    			// button is already checked, so nothing reaches blockerDao.
	    			if(DeviceUtils.isLgDevice()){
	    				showToast(getLocalizedString("msg_filter_lg_warning"));
	    				disableButton.setChecked(true);
	    			}else if(!DeviceUtils.hasPhoneFeature()){
	    				showToast(getLocalizedString("msg_filter_tablet_warning"));
	    				disableButton.setChecked(true);
	    			}else{
	    				// Button ids map to stored modes: black list 0, white list 1, contacts 2,
	    				// disabled 3. checkCurrentMode reads the same numbers back.
	    				if(checkedId == R.id.Jb){
	    					blockerDao.setMode(0);
	    				}else if(checkedId == R.id.Hb){
	    					blockerDao.setMode(1);
	    				}else if(checkedId == R.id.Ib){
	    					blockerDao.setMode(2);
	    				}else if(checkedId == R.id.Kb){
	    					blockerDao.setMode(3);
	    				}
	    			}
	    		}
    	});
    }
    
    public void checkCurrentMode(){
    	// A stored mode outside 0 to 3 matches no case and leaves every button unchecked. Because
    	// the group listener is already attached, checking a button here also runs that listener
    	// and stores the same mode again.
    	int mode = blockerDao.getMode();
		switch(mode){
		case 0:
			blackListButton.setChecked(true);
			break ;
		case 1:
			whiteListButton.setChecked(true);
			break ;
		case 2:
			contactsListButton.setChecked(true);
			break;
		case 3:
			disableButton.setChecked(true);
			break;
		}
    }
}
