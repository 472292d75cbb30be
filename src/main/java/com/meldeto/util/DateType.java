package com.meldeto.util;

import com.meldeto.R;

/**
 * 此类，用来定义一个约会时，不同项目的名称、代号和图片资源
 */
public class DateType {

	// 第一个项目的名称
	public static final String[] DATE_TYPE_1 = new String[] { "电话", "视频", "游戏", "二人世界" };

	// 第一个项目的代号
	public static final String[] DATA_CODE_1 = new String[] { "101", "102", "103", "104" };

	// 第二个项目的代号
	public static final String[] DATA_CODE_2 = new String[] { "201", "202", "203", "204", "205", "206" };

	// 第一个项目中的图片资源
	public static int[] DATE_PIC_1 = new int[] { R.drawable.date_1_1,
			R.drawable.date_1_2, R.drawable.date_1_3, R.drawable.date_1_4 };

	// 第二个项目的名称
	public static final String[] DATE_TYPE_2 = new String[] { "吃饭", "电影", "逛街", "运动", "户外", "爱爱" };

	// 第二个项目中的图片资源
	public static int[] DATE_PIC_2 = new int[] { R.drawable.date_2_1,
			R.drawable.date_2_2, R.drawable.date_2_3, R.drawable.date_2_4,
			R.drawable.date_2_5, R.drawable.date_2_6 };
}
