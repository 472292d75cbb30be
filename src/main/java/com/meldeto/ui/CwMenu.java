/*
 * Wires up the main-screen menu inside a HomeSpace view: it looks up the tile, icon and badge
 * views, sizes the icons from LayoutSettings and attaches click handlers. The handlers either ask
 * MainScreen to snap one of its panels in, or start a separate activity. Chat and calendar first
 * check pairing state in SystemInfos and show a fallback instead when it is missing. The owning
 * screen calls onResume so that changed theme backgrounds for the home and letter tiles are
 * reloaded and the theme's update flags are cleared.
 */
package com.meldeto.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.application.LayoutSettings;
import com.meldeto.data.SystemInfos;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.calendar.CalendarNoMatch;
import com.meldeto.ui.activity.chat.CwChat;
import com.meldeto.ui.activity.letter.LetterList;
import com.meldeto.ui.activity.note.NoteActivity;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.CwLog;

import java.io.File;

public class CwMenu {
    private LetterList   letterlist;
	private TextView mAlbumTv,mLetterTv,mHomeTv,
	                 mNoteTv,mChatTv,mSettingTv,
	                  mMapTv,mSignOutTv;
	
	private ViewGroup mLetterAlbumLL,mMapSettingLL,
	                  mMemoryDatingLL,
	                  mRootLL;
	private ViewGroup mLetterLL,mHomeRL,mAlbumLL,
					  mSettingLL,mChatLL,mCalendarRL,
					  mCalendarLL,mNoteLL;
	
	private ImageView mAlbumIv,mLetterIv,mHomeIv,
	                  mNoteIv,mChatIv,mSignoutIv,
	                    mSettingIv;
	
	private HomeSpace mMenuSpace;
	private MainScreen mMainScreen;

	/**
	 * Badge count views, left public so the owner can set the home, letter and chat counts
	 * directly.
	 */
	public TextView mMenuDynamicCountTv,mLetterCountTv,mChatCountTv;
	
	/**
	 * Exceptions during setup are only logged, so a failed init leaves later view fields null
	 * instead of aborting construction.
	 */
	public CwMenu(HomeSpace workSpace,MainScreen context){
		try{
			mMenuSpace = workSpace;
			mMainScreen = context;
			init();
		
		}catch(Exception e){
			CwLog.e(e);
		}

	}
	
	/**
	 * Everything runs inside one try block, so a missing view id stops all lookups and listener
	 * setup after it.
	 */
	private void init(){
		try{
			
			// Sizes come from the shared LayoutSettings for this screen, so padding and icon sizes
			// follow the device layout rather than fixed values.
			LayoutSettings.MenuLayoutParams menuLP = LayoutSettings.getInstance(mMainScreen).getMenuLayoutParams();
			mRootLL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_root_LL);
			mRootLL.setPadding(menuLP.HOME_PADDING, menuLP.HOME_PADDING, menuLP.HOME_PADDING, menuLP.HOME_PADDING);
	
			
			mLetterAlbumLL =(ViewGroup)mMenuSpace.findViewById(R.id.main_screen_letter_and_album);
			mMemoryDatingLL = (ViewGroup)mMenuSpace.findViewById(R.id.main_screen_memory_and_dating);
			mMapSettingLL  =(ViewGroup)mMenuSpace.findViewById(R.id.main_screen_map_and_setting);
			
		    // Kept in public fields so the owner can update the badges after construction.
		    mMenuDynamicCountTv = (TextView)mMenuSpace.findViewById(R.id.ms_menu_home_num);
			mLetterCountTv = (TextView)mMenuSpace.findViewById(R.id.ms_menu_letter_num);
			mChatCountTv = (TextView)mMenuSpace.findViewById(R.id.ms_menu_chat_num);
			
			mHomeRL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_home);
			mAlbumLL =(ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_album);
			
			mLetterLL =(ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_letter);
			mNoteLL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_note);
			mChatLL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_chat);
			mSettingLL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_setting);
			mCalendarRL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_calendar);
			
			// Home, setting, letter and album tiles just delegate to MainScreen, which switches
			// its own panels.
			mHomeRL.setOnClickListener(
					new View.OnClickListener() {
						
							public void onClick(View v) {
								mMainScreen.snapHomeIn();

							}
							
					});
			
			mSettingLL.setOnClickListener(
					new View.OnClickListener() {
						
						public void onClick(View v) {
							mMainScreen.snapSettingIn();

						}
						
				});
			
			mChatLL.setOnClickListener(
          
					new View.OnClickListener() {
						
						// Checks both the partner object and a non-empty partner id; a partner
						// whose id is an empty string still counts as not paired.
						public void onClick(View v) {
							// Chat is only available once the partner has joined
							if(SystemInfos.getInstance().getUserTa()!=null && 
									SystemInfos.getInstance().getTaId().length()>0)
							{
								Intent chatIntent = new Intent();
								chatIntent.setClass(mMainScreen,CwChat.class);
								// REORDER_TO_FRONT brings an existing chat activity forward
								// instead of stacking a new one, and SINGLE_TOP avoids a duplicate
								// when it is already on top.
								chatIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
										              |Intent.FLAG_ACTIVITY_SINGLE_TOP);
								mMainScreen.startActivity(chatIntent);
								mMainScreen.overridePendingTransition(R.anim.chat_enter, 0);
							}else
							{
							
								// Not cancelable, so the dialog can only be closed with its single
								// button; the empty handler relies on AlertDialog dismissing
								// itself on button click.
								AlertDialog.Builder builder = new AlertDialog.Builder(mMainScreen);
								builder.setCancelable(false)
										.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												
											}
										});
								builder.setMessage("这个功能要和对方配对才能用呢，赶紧让对方加入吧！");
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
						
				});

	        mLetterLL.setOnClickListener(
	        		 new View.OnClickListener() {
	        			 public void onClick(View v) {
	        				 mMainScreen.snapLetterListIn();
	        			 }
	        			 
	        		 });
	        mAlbumLL.setOnClickListener(
	        		new View.OnClickListener() {
	        			 public void onClick(View v) {
	       				mMainScreen.snapAlbumIn();
	        			 }
	        		});
	        mCalendarRL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Errors from the pairing check or activity start are caught here so a click
					// never crashes the menu.
					try{
							// A matched couple gets the in-screen calendar panel; otherwise a
							// separate CalendarNoMatch activity is opened.
							if(SystemInfos.getInstance().isMatched()){
							mMainScreen.snapCalendarIn();
						}
						else{
							Intent intent = new Intent(mMainScreen,CalendarNoMatch.class);
							mMainScreen.startActivity(intent);
						}
						
					}catch(Exception e){
						CwLog.e(e);
					}
				}
			});
	        
	        mNoteLL.setOnClickListener(
	        		new View.OnClickListener() {
	        			
	        			public void onClick(View v) {
	        				// Uses the same flags and enter animation as chat, but opens the note
	        				// screen with no pairing check.
	        				Intent chatIntent = new Intent();
							chatIntent.setClass(mMainScreen,NoteActivity.class);
							chatIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									              |Intent.FLAG_ACTIVITY_SINGLE_TOP);
							mMainScreen.startActivity(chatIntent);
							mMainScreen.overridePendingTransition(R.anim.chat_enter, 0);
	        			}
	        		});
	        
	 	mHomeIv = (ImageView)mMenuSpace.findViewById(R.id.ms_menu_home_iv);
			
			// Every icon gets the same box, one pixel pair shorter than it is wide: with IV_WIDTH
			// 60 the icon becomes 60 by 58.
			ViewGroup.LayoutParams rlp = mHomeIv.getLayoutParams();
			rlp.width = menuLP.IV_WIDTH;
			rlp.height = menuLP.IV_WIDTH - 2;
			// Reassigning the modified params is what makes the view apply the new size.
			mHomeIv.setLayoutParams(rlp);
			
			
			
			
			mHomeTv =(TextView)mMenuSpace.findViewById(R.id.ms_menu_home_tv);
			
			mAlbumIv  = (ImageView)mMenuSpace.findViewById(R.id.ms_menu_album_iv);
			
			// The same params pattern repeats for each icon; rlp is reused only as a local
			// reference to each view's own params.
			rlp = mAlbumIv.getLayoutParams();
			rlp.width = menuLP.IV_WIDTH;
			rlp.height = menuLP.IV_WIDTH - 2;
			
			
			mAlbumIv.setLayoutParams(rlp);
			
			mAlbumTv =(TextView)mMenuSpace.findViewById(R.id.ms_menu_album_tv);
			
			mLetterIv  = (ImageView)mMenuSpace.findViewById(R.id.ms_menu_letter_iv);
			rlp = mLetterIv.getLayoutParams();
			rlp.width = menuLP.IV_WIDTH;
			rlp.height = menuLP.IV_WIDTH - 2;
			mLetterIv.setLayoutParams(rlp);
			
			mLetterTv =(TextView)mMenuSpace.findViewById(R.id.ms_menu_letter_tv);
			
			mNoteIv  = (ImageView)mMenuSpace.findViewById(R.id.ms_menu_note_iv);
			rlp = mNoteIv.getLayoutParams();
			rlp.width = menuLP.IV_WIDTH;
			rlp.height = menuLP.IV_WIDTH - 2;
			mNoteIv.setLayoutParams(rlp);
			
			mNoteTv =(TextView)mMenuSpace.findViewById(R.id.ms_menu_note_tv);
			
			mChatIv = (ImageView)mMenuSpace.findViewById(R.id.ms_menu_chat_iv);
			rlp = mChatIv.getLayoutParams();
			rlp.width = menuLP.IV_WIDTH;
			rlp.height = menuLP.IV_WIDTH - 2;
			mChatIv.setLayoutParams(rlp);
			
			mChatTv =(TextView)mMenuSpace.findViewById(R.id.ms_menu_chat_tv);
			
			// The sign-out icon is sized like the others here, but this method attaches no click
			// listener to it.
			mSignoutIv  = (ImageView)mMenuSpace.findViewById(R.id.ms_menu_signout_iv);
			rlp = mSignoutIv.getLayoutParams();
			rlp.width = menuLP.IV_WIDTH;
			rlp.height = menuLP.IV_WIDTH - 2;
			mSignoutIv.setLayoutParams(rlp);
			mSettingIv  = (ImageView)mMenuSpace.findViewById(R.id.ms_menu_setting_iv);
			rlp = mSettingIv.getLayoutParams();
			rlp.width = menuLP.IV_WIDTH;
			rlp.height = menuLP.IV_WIDTH - 2;	
			mSettingIv.setLayoutParams(rlp);
			
			mSettingTv =(TextView)mMenuSpace.findViewById(R.id.ms_menu_setting_tv);
			mSignOutTv =(TextView)mMenuSpace.findViewById(R.id.ms_menu_signout_tv);

		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
	/**
	 * Loads the theme's home background from a file path; if the file does not exist the current
	 * background is kept, and any decode error is only logged.
	 */
	private void setHomeBg(){
		try{
			ThemeResource themeResource = ThemeResource.geThemeResource(mMainScreen);
			String filePath = themeResource.getHomeBgFilePath();
			File file = new File(filePath);
			if(file.exists()){
				mHomeRL.setBackgroundDrawable(new BitmapDrawable(mMainScreen.getResourceManager().getBitmapByFile(file, 2)));
			}
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
	/**
	 * Same as setHomeBg but for the letter tile, using the theme's letter background file.
	 */
	private void setLetterBg(){
		try{
			ThemeResource themeResource = ThemeResource.geThemeResource(mMainScreen);
			String filePath = themeResource.getLetterBgFilePath();
			File file = new File(filePath);
			if(file.exists()){
				mLetterLL.setBackgroundDrawable(new BitmapDrawable(mMainScreen.getResourceManager().getBitmapByFile(file, 2)));
			}
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
	/**
	 * Call from the owning screen's resume so that theme changes made elsewhere show up when the
	 * menu becomes visible again.
	 */
	public void onResume(){
		try{
			ThemeResource themeResource = ThemeResource.geThemeResource(mMainScreen);
			// Uses non-short-circuit | so all three update checks always run; a title bar update
			// alone also triggers reloading both backgrounds.
			boolean isThemeUpdate = themeResource.isHomeBgUpdate()|
	                themeResource.isLetterBgUpdate()|
	                themeResource.isTitleBarUpdate();
			
			if(isThemeUpdate ){
				setHomeBg();
				setLetterBg();
				// Cleared only after both backgrounds are reapplied, so the next resume does not
				// decode the bitmaps again unless the theme changes once more.
				themeResource.clearUpdate();
			}
			
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
}
