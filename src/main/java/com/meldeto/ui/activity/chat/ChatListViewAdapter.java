/*
 * Renders the activity's chat message list as rows in a list view, each row either a text bubble
 * or a voice bubble, placed on the left for received messages and on the right for sent ones.
 * getView reuses inflated rows through Holder. init resets the row's check box, visibility,
 * alignment, background and send-state marker, and then getView fills in the time header and the
 * body text or voice controls. A long press opens one popup shared by every row, offering copy,
 * resend and delete for that row's message, and edit mode shows check boxes that report to the
 * activity. Voice taps play, stop or re-download audio through the activity, which keeps the
 * callbacks that are playing, keyed by message id. The adapter keeps no list of its own and reads
 * the activity's list on every call.
 */
package com.meldeto.ui.activity.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.DownloadCallBack;
import com.meldeto.events.ICallBack;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class ChatListViewAdapter extends BaseAdapter
{
	protected static final String TAG = "ChatListViewAdapter";
	private static boolean isLog = true;
	private static String LOGTAG = "ChattingAdapter";

	private CwChat mChatActivity = null;
	private LayoutInflater mInflater = null;
	private ResourceManager mResManager = null;
	/**
	 * Read by init on every bind, so a row shows or hides its check box only when it is next
	 * bound.
	 */
	private boolean mIsEditMode = false;
	/**
	 * One popup shared by all rows, built once by the LongClickPopWindow constructor along with
	 * the item views below; show rewires those items for each long press.
	 */
	private PopupWindow mPopUpWindow = null;
	/**
	 * A single Animation instance is started on every row whose message is still sending.
	 */
	private Animation mSendingAnim = null;
	/**
	 * Bound to the main looper so the popup is shown on the UI thread in a later pass, not inside
	 * the long-click callback.
	 */
	private Handler mHandler = null;
	private TextView mPasteTv = null;
	private TextView mResendTv = null;
	private TextView mDeleteTv = null;
	private View mSplitView0 = null;
	private LongClickPopWindow mLongClickPopWindow = null;
	
	/**
	 * These six parameter sets are filled once by initLayoutParams and shared by every voice row.
	 * The sent set is anchored to the right and chains leftward, the received set to the left and
	 * chains rightward, so changing one instance changes every row that uses it.
	 */
	RelativeLayout.LayoutParams mSendVoiceImgLp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mSendVoiceVolumeImgLp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mSendVoiceTxtLp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

	RelativeLayout.LayoutParams mReceiveVoiceImgLp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
	RelativeLayout.LayoutParams mReceiveVoiceVolumeImgLp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	RelativeLayout.LayoutParams mReceiveVoiceTxtLp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

	/**
	 * Resolves each image source in an expression's HTML from the assets through ResourceManager
	 * and gives it a fixed 40 by 40 pixel bound.
	 */
	private Html.ImageGetter mImageGetter = new Html.ImageGetter() 
	{
		public Drawable getDrawable(String source) 
		{
			Drawable d = ChatListViewAdapter.this.mResManager.getDrawableFromAssets(source);
			d.setBounds(0, 0, 40, 40);
			return d;
		}
	};
	
	/**
	 * mChatActivity must be assigned before LongClickPopWindow is built, because that constructor
	 * inflates the popup through the activity's inflater.
	 */
	public ChatListViewAdapter(CwChat context) 
	{
		mChatActivity = context;
		mInflater = mChatActivity.getLayoutInflater();
		mResManager = mChatActivity.getResourceManager();
		mSendingAnim = AnimationUtils.loadAnimation(mChatActivity, R.anim.rotate_and_scale);
		mHandler = new Handler(Looper.getMainLooper());
		
		initLayoutParams();
		mLongClickPopWindow = new LongClickPopWindow();
	}
	
	/**
	 * After this call, getCount dereferences the null activity, so the adapter must already be
	 * detached from its list view.
	 */
	public void destroy() 
	{
		mInflater = null;
		mChatActivity = null;
		mResManager = null;
	}
	
	public void setIsEditMode(boolean isEditMode) 
	{
		mIsEditMode = isEditMode;
	}

	/**
	 * A null message list is shown as zero rows.
	 */
	public int getCount() 
	{
		return mChatActivity.getMessageList() != null ? mChatActivity.getMessageList().size() : 0;
	}

	public Object getItem(int position) 
	{
		return mChatActivity.getMessageList() != null ? mChatActivity.getMessageList().get(position) : null;
	}

	/**
	 * The id is just the position, so ids shift when messages are inserted or removed.
	 */
	public long getItemId(int position) 
	{
		return position;
	}

	public void dismissPopUpWindow()
	{
		try
		{
			if(mPopUpWindow != null && mPopUpWindow.isShowing())
			{ 
				CwLog.d(isLog, LOGTAG,"[mPopUpWindow.dismiss();]");
				mPopUpWindow.dismiss();
			}
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
	}
	
	/**
	 * Builds or recycles a row, runs init for layout and state, then fills the time header and the
	 * body. Any exception is logged and the view as it stands is returned.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		Holder holder = null;
		try
		{
			CwMessage message = mChatActivity.getMessageList().get(position);
			// Only MSG_RECEIVED counts as received; any other value is drawn as a sent message.
			boolean isReceive = message.getIsReceive() == CwMessage.MSG_RECEIVED ? true : false;
			if (convertView == null) 
			{
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.talk_box_item, null);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.talk_box_time_text);
				holder.content = (LinearLayout) convertView.findViewById(R.id.talk_box_content);
				holder.msgVoicePlayImg = (ImageView) convertView.findViewById(R.id.talk_box_voice_play_image);
				holder.msgText = (TextView) convertView.findViewById(R.id.talk_box_msg_text);
				holder.sendState = (TextView) convertView.findViewById(R.id.talk_box_send_state);
				holder.wholeContent = (LinearLayout) convertView.findViewById(R.id.talk_box_whole_content);
				holder.voiceContent = (RelativeLayout) convertView.findViewById(R.id.talk_box_voice_content);
				holder.msgVolumeImg = (ImageView) convertView.findViewById(R.id.talk_box_voice_volume_image);
				holder.voiceText = (TextView) convertView.findViewById(R.id.talk_box_voice_tv);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.talk_box_delete_cb);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (Holder) convertView.getTag();
			}
			
			// init must run before the body is filled, because setVisibilityByParams inside it
			// clears msgText.
			convertView = init(isReceive, convertView, holder, message);
			convertView.setFocusableInTouchMode(true);
			String body = message.getBody();
			// The first row always gets a time header, and later rows get one when the message's
			// flag is 1. The separator tag and newlines are stripped only in that case, so
			// "<QBYSEP/>hi\nthere" shows as "hithere".
			boolean hasSep = (message.getHasSep() == 1 || position == 0) ? true:false;
			if (hasSep == true)
			{
				body = body.replace("<QBYSEP/>", "").replace("\n", "");
			}
			
			//时间
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
			if(holder.timeTextView != null  && hasSep)
			{
				long time = message.getTime();
				Date date = new Date(time);
				holder.timeTextView.setVisibility(View.VISIBLE);
				holder.timeTextView.setText(df.format(date));
			}
			else if(hasSep == false)
			{
				holder.timeTextView.setVisibility(View.GONE);
			}
			
			if(holder.content != null)
			{
				holder.content.setLongClickable(true);
				holder.content.setFocusable(true);
				// A fresh listener on every bind captures this row's message, so a recycled row
				// never acts on the message it showed before.
				holder.content.setOnLongClickListener(new ChatRowLongClickListener(message));
			}
			
			// Type 2 is text and type 3 is voice; rows of any other type get no body content here.
			int msgType = message.getType();
			switch (msgType) 
			{
				//文本消息显示处理一下
				case 2:
					body = UtilFuncs.decodeTextMsg(body);
					//QBY表情处理
					if( body.contains("[") && body.contains("]") == true)
					{
						String htmlStr = UtilFuncs.convertToHtml(body);
						CwLog.d(isLog, LOGTAG,"is a expression = " + htmlStr);
						
						holder.msgText.setText(Html.fromHtml(htmlStr, mImageGetter, null));
					}
					else
					{
						holder.msgText.setText(body);
					}
					break;
				case 3:
					holder = setVoiceMsgView(holder, message, isReceive, convertView);
					break;
			}
			// setVoiceMsgView returns the same holder, so this only restates the tag.
			convertView.setTag(holder);
		} 
		catch (Exception e) 
		{
			CwLog.e(e);
		}

		return convertView;
	}
	
	/**
	 * Received voice rows place the play image at the parent's left, the volume image to its right
	 * and the duration text right of that. Sent rows mirror this from the parent's right. Each
	 * margin is 10 pixels on the left and right.
	 */
	private void initLayoutParams()
	{
		//addRule(position)表示相对于某位置right位 left左  center中
		mReceiveVoiceImgLp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mReceiveVoiceImgLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		mReceiveVoiceImgLp.setMargins(10, 0, 10, 0);

		mReceiveVoiceVolumeImgLp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mReceiveVoiceVolumeImgLp.addRule(RelativeLayout.RIGHT_OF,R.id.talk_box_voice_play_image);
		mReceiveVoiceVolumeImgLp.setMargins(10, 0, 10, 0);

		mReceiveVoiceTxtLp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mReceiveVoiceTxtLp.addRule(RelativeLayout.RIGHT_OF,R.id.talk_box_voice_volume_image);
		mReceiveVoiceTxtLp.setMargins(10, 0, 10, 0);

		mSendVoiceImgLp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mSendVoiceImgLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		mSendVoiceImgLp.setMargins(10, 0, 10, 0);

		mSendVoiceVolumeImgLp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mSendVoiceVolumeImgLp.addRule(RelativeLayout.LEFT_OF,R.id.talk_box_voice_play_image);
		mSendVoiceVolumeImgLp.setMargins(10, 0, 10, 0);

		mSendVoiceTxtLp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mSendVoiceTxtLp.addRule(RelativeLayout.LEFT_OF,R.id.talk_box_voice_volume_image);
		mSendVoiceTxtLp.setMargins(10, 0, 10, 0);
	}
	
	/**
	 * The params flags are indexed as 0 for the send state, 1 for the text and 2 for the voice
	 * block. Exceptions are logged, and the layout requests and tag still run afterwards.
	 */
	private View init(boolean isReceive,View v, Holder holder, CwMessage msg) 
	{
		try
		{
			Boolean[] params = {false,false,false};
			
			// Clears any click listener left on a recycled row.
			holder.content.setOnClickListener(null);
		
			if (mIsEditMode == true) 
			{
				// The listener is removed before unchecking, so resetting a recycled box does not
				// report "unchecked" for the previous message. Checks are always cleared on
				// rebind.
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setOnCheckedChangeListener(new ChatCheckBoxChangeListener(msg));
			}
			else
			{
				holder.checkBox.setVisibility(View.GONE);
			}
			
			int msgType = msg.getType();
			if(isReceive)
			{
				holder.content.setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
				holder.wholeContent.setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
				// For a type other than 2 or 3, setVisibilityByParams is not called, so the row
				// keeps whatever visibility it had before.
				switch(msgType)
				{
				case 2:
					params[1] = true;
					holder.setVisibilityByParams(params);
					break;
				case 3:
					params[2] = true;
					holder.setVisibilityByParams(params);
					holder.voiceText.setLayoutParams(mReceiveVoiceTxtLp);
					holder.msgVoicePlayImg.setLayoutParams(mReceiveVoiceImgLp);
					holder.msgVolumeImg.setLayoutParams(mReceiveVoiceVolumeImgLp);
					break;
				default:
					CwLog.e(new Exception("Illegal message type:" + msgType));
				}
				
				SystemInfos sysInfo = SystemInfos.getInstance();	
				if(sysInfo.isMeBoy())
				{
					holder.content.setBackgroundResource(R.drawable.chat_talk_receive_girl_bg);
				}
				else
				{
					holder.content.setBackgroundResource(R.drawable.chat_talk_receive_boy_bg);
				}
			}
			else
			{
				params[0] = true;
				holder.content.setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
				holder.wholeContent.setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
				switch(msgType)
				{
				case 2:
					params[1] = true;
					holder.setVisibilityByParams(params);
					break;
				case 3:
					params[2] = true;
					holder.setVisibilityByParams(params);
					holder.msgVoicePlayImg.setLayoutParams(mSendVoiceImgLp);
					holder.voiceText.setLayoutParams(mSendVoiceTxtLp);
					holder.msgVolumeImg.setLayoutParams(mSendVoiceVolumeImgLp);
					break;
				}
				
				int sendState = msg.getSendState();
				// Clears the text, background and spinner left over from a recycled row before the
				// state below is applied.
				holder.sendState.setText("");
				holder.sendState.setBackgroundDrawable(null);
				holder.sendState.clearAnimation();
				CwLog.d(isLog, LOGTAG,"init::sendState=" + sendState);
				// Sending shows a spinner, unsent a tap to resend, and sent, delivered and read a
				// word. Any other value leaves the state blank.
				if (sendState == CwMessage.MessageState.SENDED) 
				{
					holder.sendState.setClickable(false);
					holder.sendState.setText(mChatActivity.getResources().getString(R.string.sent));
				}
				else if (sendState == CwMessage.MessageState.SENDING) 
				{
					holder.sendState.setBackgroundResource(R.drawable.resend_nor);
					holder.sendState.startAnimation(mSendingAnim);
					holder.sendState.setClickable(false);
				} 
				else if (sendState == CwMessage.MessageState.UNSEND) 
				{
					holder.sendState.setBackgroundResource(R.drawable.chat_send_unsend);
					holder.sendState.setOnClickListener(new ResendClickListener(msg));
					holder.sendState.setClickable(true);
				}
				else if (sendState == CwMessage.MessageState.DELIVERED)
				{
					holder.sendState.setClickable(false);
					holder.sendState.setText(mChatActivity.getResources().getString(R.string.arrive));
				}
				else if (sendState == CwMessage.MessageState.READ)
				{
					holder.sendState.setClickable(false);
					holder.sendState.setText(mChatActivity.getResources().getString(R.string.read));
				}
				SystemInfos sysInfo = SystemInfos.getInstance();	
				if(sysInfo.isMeBoy())
				{
					holder.content.setBackgroundResource(R.drawable.chat_talk_send_boy_bg);
				}
				else
				{
					holder.content.setBackgroundResource(R.drawable.chat_talk_send_girl_bg);
				}
			}
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
		
		// Layout is requested after the layout params and visibility have changed, even when an
		// exception cut the setup short.
		holder.msgVoicePlayImg.requestLayout();
		holder.content.requestLayout();
		holder.msgText.requestLayout();
		holder.msgVolumeImg.requestLayout();
		v.setTag(holder);
		
		return v;
	}
	
	/**
	 * Chooses the girl animation for a received message when the user is a boy, or a sent one when
	 * the user is not; otherwise it chooses the boy animation. The initial value is always
	 * overwritten.
	 */
	public static int getVolumeImgResId(boolean isReceive) 
	{
		int resId = R.anim.chat_girl_voice_play_anim;
		SystemInfos sysInfos = SystemInfos.getInstance();
		boolean isMeBoy = sysInfos.isMeBoy();

		if ((isReceive && isMeBoy) || (!isReceive && !isMeBoy)) 
		{
			resId = R.anim.chat_girl_voice_play_anim;
		} 
		else 
		{
			resId = R.anim.chat_boy_voice_play_anim;
		}
		return resId;
	}


	/**
	 * The gender choice matches getVolumeImgResId, and canPlay picks the play or pause icon.
	 * Example: sent, isMeBoy true, canPlay false gives chat_voice_pause_boy.
	 */
	public static int getVoiceImgResId(boolean isReceive, boolean canPlay) 
	{
		int resId = R.drawable.chat_voice_play_girl;
		SystemInfos sysInfos = SystemInfos.getInstance();
		boolean isMeBoy = sysInfos.isMeBoy();
		CwLog.d(isLog,LOGTAG, "getVoiceImgResId::isMeBoy=" + isMeBoy + ",isReceive=" + isReceive + ",isPlay=" + canPlay);
		if ((isReceive && isMeBoy) || (!isReceive && !isMeBoy)) 
		{
			if(canPlay) 
			{
				resId = R.drawable.chat_voice_play_girl;
			} 
			else 
			{
				resId = R.drawable.chat_voice_pause_girl;
			}
		} else 
		{
			if(canPlay) 
			{
				resId = R.drawable.chat_voice_play_boy;
			} 
			else 
			{
				resId = R.drawable.chat_voice_pause_boy;
			}
		}
		return resId;
	}
	
	/**
	 * Resets the row to the play icon and a blank duration before binding. The listener built at
	 * the end switches the icon to pause when that message is already playing.
	 */
	private Holder setVoiceMsgView(Holder holder,CwMessage message, boolean isReceive, View parentView)
	{
		try
		{
			int resId = getVoiceImgResId(isReceive,true);
			holder.msgVoicePlayImg.setBackgroundResource(resId);
			resId = getVolumeImgResId(isReceive);
			holder.msgVolumeImg.setBackgroundResource(resId);
			holder.voiceText.setText("");
			// Stays "0" when the body has no time tag, which the listener parses as a zero
			// duration.
			String voiceTimeStr = "0";
			String msgBody = message.getBody();
			if (msgBody.contains("<VOICETIME>"))
			{
				voiceTimeStr = UtilFuncs.decodeVoiceTimeStr(msgBody);
				// Shows the decoded duration followed by a space and a double-quote mark.
				holder.voiceText.setText(voiceTimeStr + " \"");

			} else 
			{
				CwLog.e(isLog, LOGTAG, "[ChattingAdapter][getView][msgBody doesn't contain VOICE_TIME_START_TAG]");
			}
			// The extension holds the local audio path; reDownloadVoiceFile replaces it after a
			// new download.
			String	audioFilePath = message.getExtension();
			
			CwLog.d(isLog,LOGTAG, "audioFile = " + audioFilePath);
			VoiceOnClickListener voiceOnClickListener = new VoiceOnClickListener(isReceive,holder,audioFilePath,voiceTimeStr,message);
			holder.msgVoicePlayImg.setOnClickListener(voiceOnClickListener);

		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
		
		return holder;
	}
	
	/**
	 * Wraps the shared popup. The constructor builds it only while mPopUpWindow is null, and show
	 * rewires the shared items for one message at a time.
	 */
	private class LongClickPopWindow
	{
		LongClickPopWindow()
		{
			try
			{
				if(mPopUpWindow == null)
				{
					View popUpView = mChatActivity.getLayoutInflater().inflate(R.layout.chat_long_click_popupwindows, null);
					mPasteTv = (TextView) popUpView.findViewById(R.id.chat_long_click_paste);
					mResendTv = (TextView) popUpView.findViewById(R.id.chat_long_click_resend);
					mDeleteTv = (TextView) popUpView.findViewById(R.id.chat_long_click_delete);
					mSplitView0 = popUpView.findViewById(R.id.chat_long_click_popup_split0);
					mPopUpWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
			catch (Exception e)
			{
				CwLog.e(e);
			}
		}
		
		void show(final View view, final CwMessage cwMsg) 
		{
			try
			{
				// A null message opens nothing.
				if (cwMsg != null) 
				{
					view.requestFocus();
					// The separator ends up visible only for sent text messages, because both the
					// received branch and the non-text branch hide it.
					mSplitView0.setVisibility(View.VISIBLE);
					// A popup already open for another row is closed before this one is set up.
					dismissPopUpWindow();
					
					//接受的消息直接删除
					if (cwMsg.getIsReceive() == CwMessage.MSG_RECEIVED)
					{
						mResendTv.setVisibility(View.GONE);
						mSplitView0.setVisibility(View.GONE);
					}
					else
					{
						mResendTv.setVisibility(View.VISIBLE);
						mResendTv.setOnClickListener(new View.OnClickListener() 
						{
							
							@Override
							public void onClick(View v) 
							{
								mChatActivity.resendMsg(cwMsg);
								dismissPopUpWindow();
							}
						});
					}
					
					//语音不显示复制
					int type = cwMsg.getType();
					if(type == 2)
					{
						mPasteTv.setVisibility(View.VISIBLE);
						mPasteTv.setOnClickListener(new View.OnClickListener() 
						{
							
							@Override
							public void onClick(View v) 
							{
								ClipboardManager cm = (ClipboardManager) mChatActivity.getSystemService(Context.CLIPBOARD_SERVICE);
								// Copies the decoded text rather than the raw body; the log line
								// records the raw body.
								cm.setText(UtilFuncs.decodeTextMsg(cwMsg.getBody()));
								CwLog.d(isLog, LOGTAG,"[Paste:]" + cwMsg.getBody());
								dismissPopUpWindow();
							}
						});
					}
					else
					{
						mPasteTv.setVisibility(View.GONE);
						mSplitView0.setVisibility(View.GONE);
					}
					// Delete is offered for every message type and direction.
					mDeleteTv.setOnClickListener(new View.OnClickListener() 
					{
						
						@Override
						public void onClick(View v) 
						{
							mChatActivity.deleteCwMsg(cwMsg);
							dismissPopUpWindow();
						}
					});
					
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{	
							// The y offset of minus 1.5 times the height lifts the popup above the
							// row. For an 80 pixel row, yoff is -120, so the popup's top sits 40
							// pixels above the row's top. Integer division truncates, so 81 pixels
							// gives -121.
							mPopUpWindow.showAsDropDown(view, 0 , -3 * view.getHeight() / 2);
							CwLog.d(isLog, LOGTAG,"[mPopUpWindow.showAsDropDown]");
						}
					});
				}
			}
			catch (Exception e)
			{
				CwLog.e(e);
			}
		}
	}

	/**
	 * Caches one row's views so that recycled rows skip findViewById.
	 */
	public class Holder
	{
		public TextView timeTextView;
		public LinearLayout content;
		public TextView msgText;
		public TextView sendState;
		public LinearLayout wholeContent;
		public RelativeLayout voiceContent;
		public ImageView msgVoicePlayImg;
		public ImageView msgVolumeImg;
		public TextView voiceText;
		public CheckBox checkBox;
		
		/**
		 * Acts only on an array of exactly three flags. It always clears the send state and
		 * message text, so callers set those afterwards.
		 */
		protected void setVisibilityByParams(Boolean[] params)
		{
			try
			{
				if (params!=null && params.length == 3)
				{
					sendState.setBackgroundDrawable(null);
					sendState.setText("");
					sendState.clearAnimation();
					if (params[0])
					{
						sendState.setVisibility(View.VISIBLE);
					}
					else
					{
						sendState.setVisibility(View.GONE);
					}
					msgText.setText("");
					if (params[1])
					{
						msgText.setVisibility(View.VISIBLE);
					}
					else
					{
						msgText.setVisibility(View.GONE);
					}
					if (params[2])
					{
						voiceContent.setVisibility(View.VISIBLE);
					}
					else
					{
						voiceContent.setVisibility(View.GONE);
					}
				}
			}
			catch (Exception e)
			{
				CwLog.e(e);
			}
		}
	}
	
	/**
	 * Bound to the unsent marker of one sent row, and resends the captured message through the
	 * activity.
	 */
	class ResendClickListener implements View.OnClickListener 
	{
		private CwMessage mMsg = null;
		ResendClickListener(CwMessage msg) 
		{
			mMsg = msg;
		}
		public void onClick(View arg0) 
		{
			try 
			{
				if (mMsg != null) 
				{
					mChatActivity.resendMsg(mMsg);
				}
			} 
			catch (Exception e) 
			{				
				CwLog.e(e);
			}
		}
	}
	
	class ChatRowLongClickListener implements View.OnLongClickListener 
	{
		private CwMessage mChatMsg = null;
		ChatRowLongClickListener(CwMessage chatMsg)
		{
			mChatMsg = chatMsg;
		}

		/**
		 * Returning true consumes the long press so it does not fall through as a click.
		 */
		public boolean onLongClick(View v)
		{
			mLongClickPopWindow.show(v, mChatMsg);
			return true;
		}
	}
	
	/**
	 * Forwards each check change with its captured message, so the activity tracks the selection.
	 */
	class ChatCheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener 
	{
		private CwMessage mCwMsg = null;
		ChatCheckBoxChangeListener(CwMessage cwMsg) 
		{
			mCwMsg = cwMsg;
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			mChatActivity.onCheckBoxCheckedChanged(mCwMsg, isChecked);
		}
	}


	/**
	 * Bound to a voice row's play image. It links that row to a playing callback the activity
	 * already holds, or to a new one, then plays, stops or re-downloads on tap.
	 */
	class VoiceOnClickListener implements View.OnClickListener 
	{
		private String mAudioFile = null;
		boolean mIsReceive = true;
		private VoicePlayCallBack mVoiceCallBack = null;
		private int mVoiceTime = 0;
		private CwMessage mMsg = null;

		VoiceOnClickListener(boolean isReceive,Holder holder, String audioFile, String voiceTime, CwMessage cwMsg) 
		{
			mAudioFile = audioFile;
			mIsReceive = isReceive;

			try
			{
				// The duration is parsed as a double and truncated, so "12.7" becomes 12; a parse
				// failure leaves it at 0.
				mVoiceTime = (int)Double.parseDouble(voiceTime);
			}
			catch (Exception e)
			{
				CwLog.e(e);
			}
			
			mMsg = cwMsg;
			// A callback found here was registered by playVoice for this message id. It is pointed
			// at this row's views so the playback display follows the message when rows are
			// recycled.
			mVoiceCallBack = mChatActivity.getVoicePlayCallBack(cwMsg.getId());
			if (mVoiceCallBack != null) 
			{
				mVoiceCallBack.setPlayImage(holder.msgVoicePlayImg);
				mVoiceCallBack.setVolumeImg(holder.msgVolumeImg);
				mVoiceCallBack.setVoiceTimeTv(holder.voiceText);
				if (mVoiceCallBack.isPlaying())
				{
					int resId = getVoiceImgResId(mIsReceive,false);
					holder.msgVoicePlayImg.setBackgroundResource(resId);
				}
			}
			else
			{
				// A new callback stays unregistered until playVoice adds it to the activity.
				mVoiceCallBack = new VoiceCallBack(mAudioFile,holder.msgVoicePlayImg, holder.msgVolumeImg, holder.voiceText, mVoiceTime, mIsReceive,cwMsg.getId());
			}
		}
	
		public void onClick(View v)
		{
			try 
			{
				// A null or empty path does nothing. A path whose file is missing triggers a
				// download, and a present file toggles playback.
				if (UtilFuncs.isStrNullOrEmpty(mAudioFile) == false) 
				{
					File noCacheFile = new File(mAudioFile);
					if (noCacheFile.exists() == false) 
					{							
						reDownloadVoiceFile();
					}
					else
					{
						playVoice();
					}						
				}				
			}
			catch (Exception e) 
			{
				CwLog.e(e);
			}
		}
		
		private void reDownloadVoiceFile()
		{
			try
			{
				ICallBack callBack = new ICallBack()
				{

					public void onPostExecute(Object obj)
					{
						// The download result is treated as a path string, and only a non-empty
						// path leads to playback.
						String fileFullPath = String.valueOf(obj);
						if (fileFullPath != null && "".equals(fileFullPath) == false) 
						{
							// The new path is stored on the message so later binds pass it to new
							// listeners, and on the callback so this playback uses it.
							mMsg.setExtension(fileFullPath);
							CwLog.d(isLog, LOGTAG,"[reDownloadVoiceFile][filePath=" + fileFullPath + "]");
							mVoiceCallBack.setAudioFile(fileFullPath);
							playVoice();
						}							
					}
				};

				DownloadCallBack dcb = new DownloadCallBack(callBack);
				mChatActivity.reDownloadFile(mMsg, dcb);
				CwLog.d(isLog, LOGTAG,"[mChatActivity.reDownloadFile] + body=" + mMsg.getBody());
			} 
			catch (Exception e) 
			{
				CwLog.e(e);
			}
		}
		
		/**
		 * Toggles playback. The callback is registered before playing so rebinds can find it by
		 * message id; VoiceCallBack.onStop removes it again.
		 */
		private void playVoice()
		{
			try {
				//play voice
				if (mVoiceCallBack.isPlaying() == false)
				{
					mChatActivity.addPlayingAudio(mMsg.getId(), mVoiceCallBack);
					mChatActivity.playAudio(mVoiceCallBack);
				}
				else 
				{
					mChatActivity.stopAudio(mVoiceCallBack);
				}	
			} 
			catch (Exception e)
			{
				CwLog.e(e);
			}
		}
	}
	
	
	
	//--------------------------------------------VoiceCallBack------------------------------------//
	class VoiceCallBack extends VoicePlayCallBack {
		/**
		 * The message id under which playVoice registered this callback with the activity.
		 */
		private String mMsgIdString = null;

		public VoiceCallBack(String audioFilePath, ImageView playVoiceImg, ImageView volumeImg, TextView voiceTimeTv, int voiceTime,
				boolean isReceive, String msgId) {
			super(mChatActivity, audioFilePath, playVoiceImg, volumeImg, voiceTimeTv, voiceTime, isReceive);
			mMsgIdString = msgId;
		}

		/**
		 * Lets the parent stop handling run first, then removes this callback from the activity's
		 * playing set by the same id used in addPlayingAudio.
		 */
		protected void onStop(boolean isCompletion) {
			CwLog.d(isLog,LOGTAG, "VoiceCallBack::onStop");
			super.onStop(isCompletion);
			mChatActivity.removePlayingAudio(mMsgIdString);
		}
	}
}
