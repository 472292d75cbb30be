/*
 * Builds the sound settings screen: toggles for message sound, vibration and background-online
 * status, plus two rows that open the system notification-sound picker. Each toggle writes its own
 * boolean to LocalData as soon as its checked state changes, and initSetting reads those same keys
 * back when the screen opens. A picked sound comes back through onActivityResult, which stores its
 * URI and file name and shows the name without its extension. getRealPathFromURI turns the picked
 * URI into that file name by querying its data column, or falls back to the last URI segment. The
 * title bar color comes from the shared ThemeResource instance.
 */
package com.meldeto.ui.activity.setting;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.ui.activity.ICwActivity;
import com.meldeto.util.CwLog;

/**
 * 设置通知铃声等
 */
public class SettingSound extends ICwActivity {
    private static final boolean isLog = true;

    private static final String LOGTAG = "SettingTheme";

    private ImageView mCancelBtn;

    private TextView mTitleText;

    private ToggleButton mMessageSoundBtn;
    
    private TextView mMessageSoundName;
    
    private TextView mOtherSoundName;

    private ToggleButton mMessageVibrationBtn;

    private LocalData mLocalData;
    
    private TableRow mMessageSoundTR;
    
    private TableRow mOtherSoundTR;
    
    public static final int TYPE_MESSAGE = 301;
    
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell whether
     * the result belongs to the message sound or the other sound.
     */
    private static final int RINGTONE = 0;
    
    private static final int OTHER_RINGTONE = 1;
    
    //背景颜色
    private ViewGroup mTitleBarGroup;
    
    //后台是否在线
    private ToggleButton mBackgroundOnlineBtn;

    /**
     * initView must run first, because initSetting and initTheme use the views and the mLocalData
     * it looks up.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_sound);
        initView();
        initSetting();

        // 初始化主题
        initTheme();
    }

    private void initTheme() {
        // Only a color resource id is stored in ThemeResource, so it is turned into a color value
        // here before being applied.
        int id = ThemeResource.geThemeResource(SettingSound.this)
                .getTitleBarColorId();
        int color = this.getResources().getColor(id);
        mTitleBarGroup.setBackgroundColor(color);
    }

    /** listening the check changed event */
    public CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // The id chooses the LocalData key, and the button field rather than isChecked is
            // read, so each case must use the same view as its id.
            switch (view.getId()) {
            case R.id.setting_message_sound_toggle:
                mLocalData.putBoolean("message_sound",
                        mMessageSoundBtn.isChecked());
                break;
            case R.id.setting_message_vibration_toggle:
                mLocalData.putBoolean("message_vibration",
                        mMessageVibrationBtn.isChecked());
                break;
            // 后台在线
            case R.id.setting_background_online_toggle:
                mLocalData.putBoolean("background_online",
                        mBackgroundOnlineBtn.isChecked());
                break;
            default:
                break;
            }
        }
    };

    /** listen view click event */
    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The sound and vibration toggles have both listeners, so one tap stores the boolean
            // and also sends the "message_action" broadcast. The background-online toggle has only
            // the checked listener, so it sends no broadcast.
            switch (view.getId()) {
            case R.id.setting_cancel_btn:
                finish();
                break;
            case R.id.setting_message_sound_toggle:
            case R.id.setting_message_vibration_toggle:
                Intent broadcastIntent = new Intent("message_action");
                sendBroadcast(broadcastIntent);
                break;
            case R.id.setting_message_sound_tablerow:
                // The picker shows only notification sounds. Its title is set here, and the answer
                // comes back to onActivityResult with the RINGTONE code.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER); 
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION); 
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置消息音乐");
                startActivityForResult(intent, RINGTONE);
                break;
            case R.id.setting_other_sound_tablerow:
                Intent otherSoundIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER); 
                otherSoundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION); 
                otherSoundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置其他铃声");
                startActivityForResult(otherSoundIntent, OTHER_RINGTONE);
                break;
            default:
                break;
            }
        }
    };

    /** init the settings */
    private void initSetting() {
        try {
            // Defaults apply when a key was never written: sound on, vibration off, background
            // online off, and no sound names.
            boolean isSound = mLocalData.getBoolean("message_sound", true);
            mMessageSoundBtn.setChecked(isSound);
            isSound = mLocalData.getBoolean("message_vibration", false);
            mMessageVibrationBtn.setChecked(isSound);
            isSound = mLocalData.getBoolean("background_online", false);
            mBackgroundOnlineBtn.setChecked(isSound);
            String uriStr = mLocalData.getString("message_sound_name", "");
            mMessageSoundName.setText(uriStr);
            
            String otherSound = mLocalData.getString("other_sound_name", "");
            mOtherSoundName.setText(otherSound);
        } catch (Exception e) {
            // On any failure the exception is only logged, and controls not yet set keep their
            // layout state.
            CwLog.e(e);
        }
    }

    /** init the view components */
    private void initView() {
        try {
            // mLocalData is taken first because both listeners and initSetting write to or read
            // from it.
            mLocalData = LocalData.getLocalData(this);

            mCancelBtn = (ImageView) findViewById(R.id.setting_cancel_btn);
            mTitleText = (TextView) findViewById(R.id.setting_title_textview);
            mTitleText.setText(this.getResources().getString(
                    R.string.setting_sound));
            
            //设置消息提示音
            mMessageSoundBtn = (ToggleButton) findViewById(R.id.setting_message_sound_toggle);
            mMessageVibrationBtn = (ToggleButton) findViewById(R.id.setting_message_vibration_toggle);
            mBackgroundOnlineBtn = (ToggleButton) findViewById(R.id.setting_background_online_toggle);
            mMessageSoundTR = (TableRow) findViewById(R.id.setting_message_sound_tablerow);
            //设置其他铃声
            mOtherSoundTR = (TableRow) findViewById(R.id.setting_other_sound_tablerow);
            
            // 主题
            mTitleBarGroup = (ViewGroup) findViewById(R.id.setting_sound_titlebar);
            
            //声音名称
            mMessageSoundName = (TextView) findViewById(R.id.setting_message_sound_name);
            mOtherSoundName = (TextView) findViewById(R.id.setting_other_sound_name);

            // 加入监听器
            mCancelBtn.setOnClickListener(mViewClickListener);
            mMessageSoundBtn.setOnCheckedChangeListener(mCheckedChangeListener);
            mMessageVibrationBtn
                    .setOnCheckedChangeListener(mCheckedChangeListener);
            mMessageSoundBtn.setOnClickListener(mViewClickListener);
            mMessageVibrationBtn.setOnClickListener(mViewClickListener);
            // This toggle gets no click listener, so changing it never sends the "message_action"
            // broadcast.
            mBackgroundOnlineBtn
            .setOnCheckedChangeListener(mCheckedChangeListener);
            mMessageSoundTR.setOnClickListener(mViewClickListener);
            mOtherSoundTR.setOnClickListener(mViewClickListener);
        } catch (Exception ex) {
            CwLog.e(ex);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns something other than RESULT_OK, and then nothing changes.
		if(resultCode == RESULT_OK){
			Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// The ringtone picker returns a null URI when the user picks the silent entry, which
			// leads to the else branch below.
			if(pickedUri != null){
				
				switch (requestCode) {
				case RINGTONE:
					// setChecked(true) fires mCheckedChangeListener if the toggle was off, so
					// message_sound is stored as true as well.
					mMessageSoundBtn.setChecked(true);
					//保存到本地
					String uriString = pickedUri.toString();
						String fileName = getRealPathFromURI(pickedUri);
						// Only the text before the first dot is displayed, but the full name is
						// stored. For example, "my.tone.ogg" shows "my" and saves "my.tone.ogg".
						if (fileName.contains(".")) {
							mMessageSoundName.setText(fileName.substring(0, fileName.indexOf(".")));
						} else {
							mMessageSoundName.setText(fileName);
						}
						
						mLocalData.putString("message_sound_path", uriString);
						mLocalData.putString("message_sound_name", fileName);
					break;
				case OTHER_RINGTONE:
					String otherSound =  pickedUri.toString();
					String otherSoundName = getRealPathFromURI(pickedUri);
					//保存到本地
					mLocalData.putString("other_sound_path", otherSound);
					mLocalData.putString("other_sound_name", otherSoundName);
					// This uses the same first-dot cutting as the message sound, so "bell.mp3"
					// shows as "bell".
					if (otherSoundName.contains(".")) {
						mOtherSoundName.setText(otherSoundName.substring(0, otherSoundName.indexOf(".")));
					} else {
						mOtherSoundName.setText(otherSoundName);
					}
					break;
				default:
					break;
				}
				
			} else if(requestCode == RINGTONE){
				// Choosing silence for the message sound turns the toggle off, shows and saves
				// "无", and clears the saved path. Choosing silence for the other sound changes
				// nothing.
				mMessageSoundBtn.setChecked(false);
				mMessageSoundName.setText("无");
				mLocalData.putString("message_sound_path", "");
				mLocalData.putString("message_sound_name", "无");
			}
		}
	}

    /**
     * Asks the content resolver for the URI's data column and returns the last path segment of
     * that file path. For example, "/sdcard/Notifications/ding.ogg" gives "ding.ogg".
     */
    public String getRealPathFromURI(Uri contentUri) {
    	String fileName = "unknown";
    	try{
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            // An empty cursor skips this block, so the result stays "unknown".
            if(cursor.moveToFirst()){
            	int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
            	fileName = Uri.parse(cursor.getString(column_index)).getLastPathSegment().toString();
            }
        }catch (Exception ex){
        	CwLog.e(ex);
        	
        	//查询失败时取uri最后一段作为名称
        	String uri = contentUri.toString();
        	// Any exception, including a null cursor, lands here and uses the text after the last
        	// slash. For example, ".../audio/media/12" gives "12".
        	fileName = uri.substring(uri.lastIndexOf("/") + 1);
        }
    	return fileName;
    }
}
