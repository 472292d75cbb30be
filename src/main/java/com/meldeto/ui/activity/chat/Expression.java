/*
 * Builds one page of a chat emoticon picker. A GridView is filled with icons from one of five
 * fixed code-to-image tables, and tapping a cell passes that entry's bracketed code to a callback.
 * ExpressionRes is a lazily created singleton that builds everything once: a list of path/code
 * maps per page for the grid, and a code-to-path lookup per page for other callers.
 * ExpressionAdapter draws each cell by loading its path's bitmap from assets through a
 * ResourceManager, and ItemClickListener reads the code back out of the same map. Pages 0 to 4 use
 * tables built from EXP_CODE_ARRAY1..5 and EXP_PATH_ARRAY1..5, so the index names are shifted by
 * one.
 */
package com.meldeto.ui.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.meldeto.R;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance binds one GridView to one page; destroy clears its grid and activity references,
 * so an instance is not reused after that.
 */
public class Expression {

	/**
	 * Keys shared by every row map built in ExpressionRes: the path key holds an asset-relative
	 * image path, and the code key holds the bracketed text code that the click callback receives.
	 */
	public static final String EXPRESSION_PATH_KEY = "expression_path";
    public static final String EXPRESSION_CODE_KEY = "expression_code";
    private ResourceManager mResourceManager;
	/**
	 * Receives the code string of a tapped cell, such as "[微笑]", and never the image path.
	 */
	public interface IExpCallBack {
		public void onItemClicked(String expressionCode);
	}
	private GridView mGridView;
	private Activity mContext;
	private IExpCallBack mCallBack;
	/**
	 * Page index 0 to 4, chosen by the caller; it selects which ExpressionRes list loadExpression
	 * shows.
	 */
	private int mPage;
    /**
     * loadExpression runs before mResourceManager is assigned; the adapter only uses the resource
     * manager inside getView, when cells are drawn.
     */
    public Expression(Activity context, GridView expressionGv, IExpCallBack callBack, int page) {
        mGridView = expressionGv;
        mContext = context;
        mCallBack = callBack;
        mPage = page;
        loadExpression();
        mResourceManager = new ResourceManager(context.getResources());
    }
    
    /**
     * Drops the grid and activity references and calls recycleAll on the ResourceManager that
     * loaded the cell bitmaps; mCallBack is kept.
     */
    public void destroy(){
    	mGridView = null;
    	mContext = null;
        mResourceManager.recycleAll();
    }
	/**
	 * 载入表情
	 */
	private void loadExpression() {
		try {
			ArrayList<HashMap<String, Object>> resultArray = null;
			// Page 0 maps to mExpressionArray0, built from EXP_CODE_ARRAY1 and EXP_PATH_ARRAY1,
			// and so on up to page 4 and the *5 arrays. The lists belong to the singleton, so
			// every Expression showing the same page shares one list.
			switch (mPage) {
			case 0:
				resultArray = ExpressionRes.getInstance().getExpressionArray0();
				break;
			case 1:
				resultArray = ExpressionRes.getInstance().getExpressionArray1();
				break;
			case 2:
				resultArray = ExpressionRes.getInstance().getExpressionArray2();
				break;
			case 3:
				resultArray = ExpressionRes.getInstance().getExpressionArray3();
				break;
			case 4:
				resultArray = ExpressionRes.getInstance().getExpressionArray4();
				break;
			}
			
			// 定义适配器
			ExpressionAdapter mSimpleAdapter0 = new ExpressionAdapter(mContext,
					resultArray,
					R.layout.expression_item, new String[] {
							EXPRESSION_PATH_KEY, EXPRESSION_CODE_KEY },
					new int[] { R.id.Expression_ImageView });
			// 加载适配器
			mGridView.setAdapter(mSimpleAdapter0);
					
			// The listener reads rows back through the adapter, so it relies on each row being one
			// of the maps above.
			mGridView.setOnItemClickListener(new ItemClickListener());
		}catch (Exception e) {
			CwLog.e(e);
		}
	}
	/**
	 * The from/to arrays are passed to SimpleAdapter, but getView below is overridden without
	 * calling super, so cells are bound here from mExpressionList instead.
	 */
	class ExpressionAdapter extends SimpleAdapter {
		List<HashMap<String, Object>> mExpressionList;

		class Holder{
			ImageView imageView;
		}
		private LayoutInflater mInflater;

		public ExpressionAdapter(Context context,
				List<HashMap<String, Object>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mExpressionList = data;
			// Takes the inflater from the outer activity rather than from the context argument.
			mInflater = Expression.this.mContext.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position at or past the list size skips binding and returns convertView as it was
			// passed in.
			int count = mExpressionList.size();
			Holder holder = null;
			try{
				if (position < count) {
					// A recycled view carries the Holder set by an earlier call; a fresh view is
					// inflated without a parent and gets a new Holder.
					if (convertView != null) {
						holder = (Holder) convertView.getTag();
					}else
					{
						convertView = mInflater.inflate(R.layout.expression_item,null);
						holder = new Holder();
					}
					if(holder != null)
					{
						// The image view is looked up again on every call, so a Holder from a
						// recycled view is refreshed rather than relied on.
						holder.imageView = (ImageView)convertView.findViewById(R.id.Expression_ImageView);
						
						// String.valueOf turns a missing path into the text "null" instead of
						// throwing. For example, position 11 on page 0 loads "emoji/emoji_1.png",
						// whose code is "[闭口笑]".
						String expressionPath = String.valueOf(mExpressionList.get(position).get(EXPRESSION_PATH_KEY));
						holder.imageView.setImageBitmap(mResourceManager.getBitmapFromAssets(expressionPath));
						convertView.setTag(holder);
					}
				}
			}catch (Exception e) {
				// Any failure while binding is logged, and whatever convertView holds at that
				// point is returned.
				CwLog.e(e);
			}
			
			return convertView;
		}

	}
	/**
	 * Holds all five pages. The private constructor builds everything, so after getInstance the
	 * getters return filled lists until destroy runs.
	 */
	public static class ExpressionRes {
		private static ExpressionRes mExpressionRes = null;
		/**
		 * Code and path arrays are paired by index: EXP_CODE_ARRAYn[i] is shown with
		 * EXP_PATH_ARRAYn[i]. Each pair must keep the same length and order; the five pairs have
		 * 24, 24, 24, 24 and 22 entries.
		 */
		private final String[] EXP_CODE_ARRAY1 = { "[亲吻]", "[钻石]", "[爱情]",
				"[爱心]", "[心碎]", "[心动]", "[一见钟情]", "[18禁]", "[情侣]", "[跳舞]",
				"[比基尼]", "[闭口笑]", "[大笑]", "[微笑]", "[开心]", "[眨眼]", "[高兴]",
				"[沉醉]", "[爱你]", "[假笑]", "[不高兴]", "[冷汗]", "[忧郁]", "[困惑]", };

		private final String[] EXP_CODE_ARRAY2 = { "[飞吻]", "[亲吻]", "[鬼脸]",
				"[吐舌]", "[失望]", "[撇嘴]", "[撅嘴]", "[哭泣]", "[疲惫]", "[滴汗]",
				"[害怕]", "[睡觉]", "[大哭]", "[糟糕]", "[恐惧]", "[吃惊]", "[害羞]",
				"[口罩]", "[不行]", "[可以]", "[求你]", "[鼓掌]", "[拜佛]", "[洗澡]" };
		
		private final String[] EXP_CODE_ARRAY3 = { "[炸弹]", "[睡着了]", "[粑粑]",
				"[秀肌肉]", "[钱]", "[火车]", "[船]", "[马桶]", "[电话]", "[温泉]",
				"[足球]", "[飞机]", "[唱歌]", "[录像]", "[音乐]", "[网球]", "[滑雪]",
				"[跑步]", "[OK]", "[好]", "[不好]", "[鼓掌]", "[石头]", "[布]" };
		
		private final String[] EXP_CODE_ARRAY4 = { "[剪刀]", "[不对]", "[问号]",
				"[感叹]", "[西瓜]", "[草莓]", "[饭]", "[面条]", "[冰淇淋]", "[蛋糕]",
				"[茶]", "[啤酒]", "[礼物]", "[生日蛋糕]", "[圣诞]", "[烟火]", "[庆祝]",
				"[高跟鞋]", "[恶魔]", "[口红]", "[指甲]", "[按摩]", "[理发]", "[打针]" };
		
		private final String[] EXP_CODE_ARRAY5 = { "[红唇]", "[钻戒]", "[情书]",
				"[照相]", "[火]", "[太阳]", "[多云]", "[雨伞]", "[咖啡]", "[手指]",
				"[闪电]", "[雪人]", "[星星]", "[红心]", "[红圈]", "[月亮]", "[亮星]",
				"[桃花]", "[玫瑰]", "[向日葵]", "[四叶草]", "[枫叶]" };

		

		private final String[] EXP_PATH_ARRAY1 = { "emoji/emoji_317.png", "emoji/emoji_375.png",
				"emoji/emoji_376.png", "emoji/emoji_378.png", "emoji/emoji_381.png",
				"emoji/emoji_380.png", "emoji/emoji_383.png", "emoji/emoji_432.png",
				"emoji/emoji_346.png", "emoji/emoji_365.png", "emoji/emoji_335.png",
				"emoji/emoji_1.png", "emoji/emoji_2.png", "emoji/emoji_3.png",
				"emoji/emoji_4.png", "emoji/emoji_5.png", "emoji/emoji_6.png", 
				"emoji/emoji_7.png", "emoji/emoji_8.png", "emoji/emoji_9.png",
				"emoji/emoji_10.png", "emoji/emoji_11.png", "emoji/emoji_12.png",
				"emoji/emoji_13.png", };

		private final String[] EXP_PATH_ARRAY2 = { "emoji/emoji_14.png", "emoji/emoji_15.png",
				"emoji/emoji_16.png", "emoji/emoji_17.png", "emoji/emoji_18.png",
				"emoji/emoji_19.png", "emoji/emoji_20.png", "emoji/emoji_21.png",
				"emoji/emoji_22.png", "emoji/emoji_23.png", "emoji/emoji_24.png",
				"emoji/emoji_25.png", "emoji/emoji_26.png", "emoji/emoji_27.png",
				"emoji/emoji_28.png", "emoji/emoji_29.png", "emoji/emoji_30.png",
				"emoji/emoji_31.png", "emoji/emoji_32.png", "emoji/emoji_33.png",
				"emoji/emoji_34.png", "emoji/emoji_35.png", "emoji/emoji_36.png",
				"emoji/emoji_66.png", };


		private final String[] EXP_PATH_ARRAY3 = { "emoji/emoji_392.png",
				"emoji/emoji_393.png", "emoji/emoji_396.png", "emoji/emoji_397.png",
				"emoji/emoji_398.png", "emoji/emoji_40.png", "emoji/emoji_52.png",
				"emoji/emoji_64.png", "emoji/emoji_77.png", "emoji/emoji_98.png",
				"emoji/emoji_102.png", "emoji/emoji_113.png", "emoji/emoji_243.png",
				"emoji/emoji_244.png", "emoji/emoji_255.png", "emoji/emoji_259.png",
				"emoji/emoji_260.png", "emoji/emoji_263.png", "emoji/emoji_324.png",
				"emoji/emoji_325.png", "emoji/emoji_326.png", "emoji/emoji_327.png",
				"emoji/emoji_114.png", "emoji/emoji_115.png" };


		
		private final String[] EXP_PATH_ARRAY4 = {"emoji/emoji_116.png", "emoji/emoji_120.png",
				"emoji/emoji_121.png", "emoji/emoji_124.png", "emoji/emoji_195.png",
				"emoji/emoji_198.png", "emoji/emoji_202.png", "emoji/emoji_204.png",
				"emoji/emoji_211.png", "emoji/emoji_213.png", "emoji/emoji_218.png",
				"emoji/emoji_222.png", "emoji/emoji_224.png", "emoji/emoji_225.png",
				"emoji/emoji_228.png", "emoji/emoji_229.png", "emoji/emoji_232.png",
				"emoji/emoji_338.png", "emoji/emoji_361.png", "emoji/emoji_366.png",
				"emoji/emoji_367.png", "emoji/emoji_368.png", "emoji/emoji_369.png",
				"emoji/emoji_371.png",};
		
		private final String[] EXP_PATH_ARRAY5 = {"emoji/emoji_373.png",
				"emoji/emoji_374.png", "emoji/emoji_413.png", "emoji/emoji_421.png",
				"emoji/emoji_433.png", "emoji/emoji_75.png", "emoji/emoji_76.png",
				"emoji/emoji_78.png", "emoji/emoji_79.png", "emoji/emoji_80.png",
				"emoji/emoji_101.png", "emoji/emoji_104.png", "emoji/emoji_117.png",
				"emoji/emoji_125.png", "emoji/emoji_132.png", "emoji/emoji_179.png", 
				"emoji/emoji_180.png", "emoji/emoji_184.png", "emoji/emoji_185.png", 
				"emoji/emoji_187.png", "emoji/emoji_189.png", "emoji/emoji_190.png",};


		/**
		 * Per-page code-to-path lookups: map 0 is filled from the *1 arrays, up to map 4 from the
		 * *5 arrays.
		 */
		private HashMap<String, String> EXPRESSION_STR2IMG0;
		private HashMap<String, String> EXPRESSION_STR2IMG1;
		private HashMap<String, String> EXPRESSION_STR2IMG2;
		private HashMap<String, String> EXPRESSION_STR2IMG3;
		private HashMap<String, String> EXPRESSION_STR2IMG4;

		/**
		 * Per-page row lists handed to the grid; each row is a map holding EXPRESSION_PATH_KEY and
		 * EXPRESSION_CODE_KEY.
		 */
		private ArrayList<HashMap<String, Object>> mExpressionArray0 = null;
		private ArrayList<HashMap<String, Object>> mExpressionArray1 = null;
		private ArrayList<HashMap<String, Object>> mExpressionArray2 = null;
		private ArrayList<HashMap<String, Object>> mExpressionArray3 = null;
		private ArrayList<HashMap<String, Object>> mExpressionArray4 = null;
		private ExpressionRes() {
			initExpressionRes();
		}

		/**
		 * Each page block runs only while its list is null. Calling this again after a full build
		 * does nothing, and after destroy it rebuilds every page. A lookup map is only rebuilt
		 * together with its list.
		 */
		public void initExpressionRes() {
			try{
				if (mExpressionArray0 == null) {
					mExpressionArray0 = new ArrayList<HashMap<String, Object>>();
					if (EXPRESSION_STR2IMG0 == null) {
						EXPRESSION_STR2IMG0 = new HashMap<String, String>();

						// The same index i reads both arrays, so a path array shorter than its
						// code array would throw here.
						for (int i = 0; i < EXP_CODE_ARRAY1.length; i++) {
							EXPRESSION_STR2IMG0.put(EXP_CODE_ARRAY1[i], EXP_PATH_ARRAY1[i]);
						}
					}
					for (int i = 0; i < EXP_CODE_ARRAY1.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY1[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY1[i]);
						mExpressionArray0.add(map);
					}
				}
				if (mExpressionArray1 == null) {
					mExpressionArray1 = new ArrayList<HashMap<String, Object>>();
					if (EXPRESSION_STR2IMG1 == null) {
						EXPRESSION_STR2IMG1 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY2.length; i++) {
							EXPRESSION_STR2IMG1.put(EXP_CODE_ARRAY2[i], EXP_PATH_ARRAY2[i]);
						}
					}
					for (int i = 0; i < EXP_CODE_ARRAY2.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY2[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY2[i]);
						mExpressionArray1.add(map);
					}
				}
				if (mExpressionArray2 == null) {
					mExpressionArray2 = new ArrayList<HashMap<String, Object>>();
					if (EXPRESSION_STR2IMG2 == null) {
						EXPRESSION_STR2IMG2 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY3.length; i++) {
							EXPRESSION_STR2IMG2.put(EXP_CODE_ARRAY3[i], EXP_PATH_ARRAY3[i]);
						}
					}
					for (int i = 0; i < EXP_CODE_ARRAY3.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY3[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY3[i]);
						mExpressionArray2.add(map);
					}
				}
				if (mExpressionArray3 == null) {
					mExpressionArray3 = new ArrayList<HashMap<String, Object>>();
					if (EXPRESSION_STR2IMG3 == null) {
						EXPRESSION_STR2IMG3 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY4.length; i++) {
							EXPRESSION_STR2IMG3.put(EXP_CODE_ARRAY4[i], EXP_PATH_ARRAY4[i]);
						}
					}
					for (int i = 0; i < EXP_CODE_ARRAY4.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY4[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY4[i]);
						mExpressionArray3.add(map);
					}
				}
				if (mExpressionArray4 == null) {
					mExpressionArray4 = new ArrayList<HashMap<String, Object>>();
					if (EXPRESSION_STR2IMG4 == null) {
						EXPRESSION_STR2IMG4 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY5.length; i++) {
							EXPRESSION_STR2IMG4.put(EXP_CODE_ARRAY5[i],EXP_PATH_ARRAY5[i]);
						}
					}
					for (int i = 0; i < EXP_CODE_ARRAY5.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY5[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY5[i]);
						mExpressionArray4.add(map);
					}
				}
			}catch (Exception e) {
				// A failure in one page block skips all later blocks, and those pages stay null.
				CwLog.e(e);
			}
			
		}

		/**
		 * Creates the instance on the first call and returns that same one afterwards, so all
		 * Expression pages share its lists and maps.
		 */
		public static ExpressionRes getInstance() {
			if (mExpressionRes == null) {
				mExpressionRes = new ExpressionRes();
			}
			return mExpressionRes;
		}

		/**
		 * Searches pages 0 to 4 in order and returns the first hit, so a code listed on two pages
		 * resolves to the earlier one. "[亲吻]" gives "emoji/emoji_317.png" from page 0, not
		 * "emoji/emoji_15.png" from page 1, and "[鼓掌]" gives "emoji/emoji_35.png" rather than page
		 * 2's "emoji/emoji_327.png". An unknown code returns an empty string.
		 */
		public String getExpressionImg(String str) {
			if (EXPRESSION_STR2IMG0.containsKey(str)) {
				return EXPRESSION_STR2IMG0.get(str);
			} else if (EXPRESSION_STR2IMG1.containsKey(str)) {
				return EXPRESSION_STR2IMG1.get(str);
			} else if (EXPRESSION_STR2IMG2.containsKey(str)) {
				return EXPRESSION_STR2IMG2.get(str);
			} else if (EXPRESSION_STR2IMG3.containsKey(str)) {
				return EXPRESSION_STR2IMG3.get(str);
			} else if (EXPRESSION_STR2IMG4.containsKey(str)) {
				return EXPRESSION_STR2IMG4.get(str);
			}
			return "";
		}

		public ArrayList<HashMap<String, Object>> getExpressionArray0() {
			return mExpressionArray0;
		}
		public ArrayList<HashMap<String, Object>> getExpressionArray1() {
			return mExpressionArray1;
		}
		public ArrayList<HashMap<String, Object>> getExpressionArray2() {
			return mExpressionArray2;
		}
		public ArrayList<HashMap<String, Object>> getExpressionArray3() {
			return mExpressionArray3;
		}
		public ArrayList<HashMap<String, Object>> getExpressionArray4() {
			return mExpressionArray4;
		}
		/**
		 * True when any page's lookup holds the exact code, brackets included: "[OK]" matches but
		 * "OK" does not.
		 */
		public boolean containsExpCode(String code) {
			if (EXPRESSION_STR2IMG0.containsKey(code)
					|| EXPRESSION_STR2IMG1.containsKey(code)
					|| EXPRESSION_STR2IMG2.containsKey(code)
					|| EXPRESSION_STR2IMG3.containsKey(code)
					|| EXPRESSION_STR2IMG4.containsKey(code)) {
				return true;
			}
			return false;
		}

		/**
		 * Clears and nulls every list and map but keeps the singleton, so getInstance afterwards
		 * returns an instance whose lookups are null until initExpressionRes runs again.
		 */
		public void destroy() {
			mExpressionArray0.clear();
			mExpressionArray0 = null;
			EXPRESSION_STR2IMG0.clear();
			EXPRESSION_STR2IMG0 = null;
			mExpressionArray1.clear();
			mExpressionArray1 = null;
			mExpressionArray2.clear();
			mExpressionArray2 = null;
			mExpressionArray3.clear();
			mExpressionArray3 = null;
			mExpressionArray4.clear();
			mExpressionArray4 = null;
			EXPRESSION_STR2IMG1.clear();
			EXPRESSION_STR2IMG1 = null;
			EXPRESSION_STR2IMG2.clear();
			EXPRESSION_STR2IMG2 = null;
			EXPRESSION_STR2IMG3.clear();
			EXPRESSION_STR2IMG3 = null;
			EXPRESSION_STR2IMG4.clear();
			EXPRESSION_STR2IMG4 = null;
		}
	}
	/**
	 * Attached to the grid in loadExpression.
	 */
	class ItemClickListener implements  AdapterView.OnItemClickListener {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try{
				// For a SimpleAdapter, getItemAtPosition returns the row map from its data list,
				// hence the cast to HashMap.
				HashMap<String, Object> item = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				
				// Passes the code, not the path, to the callback. A failure, such as a row without
				// a code, is logged and no callback fires.
				mCallBack.onItemClicked(item.get(EXPRESSION_CODE_KEY).toString());
			}catch (Exception e) {
				CwLog.e(e);
			}
		}
	}
}
