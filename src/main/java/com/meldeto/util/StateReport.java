/*
 * Maps each state label to a picture, a message text and a group-wide selected background, taken
 * from parallel arrays in five groups plus a female set for group two. The arrays at each index
 * form one entry: NAME[i] pairs with CONTENT[i] and PIC[i]. Each getter builds its HashMap on
 * first call by walking every group in a fixed order. Unknown labels come back as 0 for drawables
 * and null for text. Callers reach a shared instance through getInstance.
 */
package com.meldeto.util;

import com.meldeto.R;

import java.util.HashMap;

public class StateReport {
	public static final String[] STATE_NAME_1 = { "爱你", "想你了", "极度想", "想亲亲抱抱",
			"担心你", "吃醋了", "生你气" };

	public static final String[] STATE_CONTENT_1 = { "亲爱的，好爱你好爱你",
			"总是出现在我的脑海里哎", "想你想到抓耳挠腮，想要立刻见到你", "怀念和你亲吻的感觉，想念你温暖的怀抱",
			"你还好么？有些担心你呢", "不想继续喝醋了，有些酸。。。", "真的有点不高兴呢" };
	/**
	 * Drawable ids for STATE_NAME_1, in the same order; lookup loops run over the name array, so
	 * this must be at least as long.
	 */
	public static int[] STATE_PIC_1 = { R.drawable.state_1_1,
			R.drawable.state_1_2, R.drawable.state_1_3, R.drawable.state_1_4,
			R.drawable.state_1_5, R.drawable.state_1_6, R.drawable.state_1_7, };

	public static final String[] STATE_NAME_2 = { "想要你", "就今晚", "新花样", "硬了",
			"爽了么" };

	public static final String[] STATE_CONTENT_2 = {
			"老婆，今天想要进入你的身体[色色]，嘿嘿",
			"老婆，就今天吧，要你！",
			"我们玩点新花样吧",
			"老婆，现在就有冲动，有反应的说",
			"上次觉得爽么？"
			 };
	public static int[] STATE_PIC_2 = { R.drawable.state_2_1,
			R.drawable.state_2_2, R.drawable.state_2_3,
			R.drawable.state_2_4, R.drawable.state_2_5 };
	
	/**
	 * Alternate labels for group two; they get their own pictures but share the same loading
	 * pattern as the other groups.
	 */
	public static final String[] STATE_FEMALE_NAME_2 = { "想爱爱", "姨妈到", "姨妈走", "色诱",
		"好能干" };

	public static final String[] STATE_FEMALE_CONTENT_2 = {
			"老公，想要那个那个了嘛，求抚慰",
			"大姨妈来了，是好是坏？",
			"大姨妈终于走了耶",
			"老公，看我的性感小内内，媚不？",
			"老公，好厉害呀，好多high" };
	public static int[] STATE_FEMALE_PIC_2 = { R.drawable.state_female_2_1,
		R.drawable.state_female_2_2, R.drawable.state_female_2_3,
		R.drawable.state_female_2_4, R.drawable.state_female_2_5};

	public static final String[] STATE_NAME_3 = { "开心呢", "兴奋中", "沮丧", "好累",
			"无聊", "生病了", "哭了", "火大" };

	public static final String[] STATE_CONTENT_3 = { "好高兴呀", "兴奋ing",
			"有点沮丧，需要安慰", "工作一天好累啊", "没事做呢，无聊发呆", "生病了，不舒服", "大哭一场啊",
			"真的很火大哎" };
	public static int[] STATE_PIC_3 = { R.drawable.state_3_1,
			R.drawable.state_3_2, R.drawable.state_3_3, R.drawable.state_3_4,
			R.drawable.state_3_5, R.drawable.state_3_6, R.drawable.state_3_7,
			R.drawable.state_3_8 };
	public static final String[] STATE_NAME_4 = { "在等你", "吃饭", "起床了", "睡觉喽",
			"失眠ing", "拉粑ing", "做梦了", "洗香香", "上班喽", "开会呢", "上课中", "自习ing",
			"上网呢", "在路上", "逛街啊", "运动中", "看电视", "听音乐","看片呢","打游戏"};

	public static final String[] STATE_CONTENT_4 = { "亲爱的，在等你呢",
			"我在吃饭哦", "刚刚起床了", "睡觉去啦", "失眠ing", "嘻嘻，拉耙ing",
			"猜我梦得啥？", "去洗香香啦", "去上班拉", "还在开会呢", "上课呢",
			"好好学习，天天向上", "在网上瞎逛呢", "在路上疾奔", "逛街买东西呢", "运动呢",
			"看电视，猜啥节目？","听音乐，猜谁的？","看片子呢，嘻嘻","打游戏"};
	public static int[] STATE_PIC_4 = { R.drawable.state_4_1,
			R.drawable.state_4_2, R.drawable.state_4_3, R.drawable.state_4_4,
			R.drawable.state_4_5, R.drawable.state_4_6, R.drawable.state_4_7,
			R.drawable.state_4_8, R.drawable.state_4_9, R.drawable.state_4_10,
			R.drawable.state_4_11, R.drawable.state_4_12, R.drawable.state_4_13,
			R.drawable.state_4_14, R.drawable.state_4_15, R.drawable.state_4_16,
			R.drawable.state_4_17, R.drawable.state_4_18, R.drawable.state_4_19,
			R.drawable.state_4_20};
	public static final String[] STATE_NAME_5 = { "阳光", "阴天", "下雨", "下雪",
			"好大风" };

	public static final String[] STATE_CONTENT_5 = { "今天阳光灿烂",
			"今天是阴天或者多云。。。", "下雨了", "下雪了", "外面好大的风呢" };
	public static int[] STATE_PIC_5 = { R.drawable.state_5_1,
			R.drawable.state_5_2, R.drawable.state_5_3, R.drawable.state_5_4,
			R.drawable.state_5_5 };

	/**
	 * Lazily created shared instance, so the three maps below are built once and then reused.
	 */
	public static StateReport mStateReport = null;

	public static StateReport getInstance() {
		if (mStateReport == null)
			mStateReport = new StateReport();
		return mStateReport;
	}

	/**
	 * Builds the picture map on first use. An unknown or null label makes get return null, and
	 * unboxing that to int throws; the catch logs it and 0 is returned.
	 */
	public int getPic(String state) {
		int pic = 0;
		try {
			if(null == mapOfPic)
				initPicMap();
			pic = mapOfPic.get(state);
		} catch (Exception e) {
			CwLog.e(e);
		}
		return pic;
	}

	/**
	 * Every label in a group maps to that group's single selected drawable, e.g. any STATE_NAME_3
	 * label gives state_3_selected. A missing label yields 0 after the same unboxing failure as
	 * getPic.
	 */
	public int getBackground(String state) {
		int pic = 0;
		try {
			if(null == mapOfBackground)
				initPicBackground();
			pic = mapOfBackground.get(state);
		} catch (Exception e) {
			CwLog.e(e);
		}
		return pic;
	}

	/**
	 * Unlike the int getters, a missing label gives null here, not "", because get returns null
	 * without throwing.
	 */
	public String getContent(String state) {
		String content = "";
		try {
			if (null == mapOfContent)
				initContentMap();
			content = mapOfContent.get(state);
		} catch (Exception e) {
			CwLog.e(e);
		}
		return content;
	}

	/**
	 * Each map is null until its getter first runs; a non-null map is never rebuilt.
	 */
	HashMap<String, Integer> mapOfPic = null;
	HashMap<String, String> mapOfContent = null;
	HashMap<String, Integer> mapOfBackground = null;
	
	/**
	 * The map is assigned before filling, so if a loop throws partway the map keeps only the
	 * entries added so far. Groups load in order, and put replaces, so a label repeated in a later
	 * group takes the later picture.
	 */
	private void initPicMap() {
		try {
			mapOfPic = new HashMap<String, Integer>();
			int i = 0;
			for (i = 0; i < STATE_NAME_1.length; i++) {
				mapOfPic.put(STATE_NAME_1[i], STATE_PIC_1[i]);
			}
			for (i = 0; i < STATE_NAME_2.length; i++) {
				mapOfPic.put(STATE_NAME_2[i], STATE_PIC_2[i]);
			}
			for (i = 0; i < STATE_FEMALE_NAME_2.length; i++) {
				mapOfPic.put(STATE_FEMALE_NAME_2[i], STATE_FEMALE_PIC_2[i]);
			}
			for (i = 0; i < STATE_NAME_3.length; i++) {
				mapOfPic.put(STATE_NAME_3[i], STATE_PIC_3[i]);
			}
			for (i = 0; i < STATE_NAME_4.length; i++) {
				mapOfPic.put(STATE_NAME_4[i], STATE_PIC_4[i]);
			}
			for (i = 0; i < STATE_NAME_5.length; i++) {
				mapOfPic.put(STATE_NAME_5[i], STATE_PIC_5[i]);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Uses the same group order and overwrite rule as initPicMap, but every label in a group gets
	 * one shared value.
	 */
	private void initPicBackground() {
		try {
			mapOfBackground = new HashMap<String, Integer>();
			int i = 0;
			for (i = 0; i < STATE_NAME_1.length; i++) {
				mapOfBackground.put(STATE_NAME_1[i], R.drawable.state_1_selected);
			}
			for (i = 0; i < STATE_NAME_2.length; i++) {
				mapOfBackground.put(STATE_NAME_2[i], R.drawable.state_2_selected);
			}
			for (i = 0; i < STATE_FEMALE_NAME_2.length; i++) {
				mapOfBackground.put(STATE_FEMALE_NAME_2[i], R.drawable.state_female_2_selected);
			}
			for (i = 0; i < STATE_NAME_3.length; i++) {
				mapOfBackground.put(STATE_NAME_3[i], R.drawable.state_3_selected);
			}
			for (i = 0; i < STATE_NAME_4.length; i++) {
				mapOfBackground.put(STATE_NAME_4[i], R.drawable.state_4_selected);
			}
			for (i = 0; i < STATE_NAME_5.length; i++) {
				mapOfBackground.put(STATE_NAME_5[i], R.drawable.state_5_selected);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Text counterpart of initPicMap. Each name array indexes its content array, so the two
	 * lengths must match.
	 */
	private void initContentMap() {
		try {
			mapOfContent = new HashMap<String, String>();
			int i = 0;
			for (i = 0; i < STATE_NAME_1.length; i++) {
				mapOfContent.put(STATE_NAME_1[i], STATE_CONTENT_1[i]);
			}
			for (i = 0; i < STATE_NAME_2.length; i++) {
				mapOfContent.put(STATE_NAME_2[i], STATE_CONTENT_2[i]);
			}
			for (i = 0; i < STATE_FEMALE_NAME_2.length; i++) {
				mapOfContent.put(STATE_FEMALE_NAME_2[i], STATE_FEMALE_CONTENT_2[i]);
			}
			for (i = 0; i < STATE_NAME_3.length; i++) {
				mapOfContent.put(STATE_NAME_3[i], STATE_CONTENT_3[i]);
			}
			for (i = 0; i < STATE_NAME_4.length; i++) {
				mapOfContent.put(STATE_NAME_4[i], STATE_CONTENT_4[i]);
			}
			for (i = 0; i < STATE_NAME_5.length; i++) {
				mapOfContent.put(STATE_NAME_5[i], STATE_CONTENT_5[i]);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
