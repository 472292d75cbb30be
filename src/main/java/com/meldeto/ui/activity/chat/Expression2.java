/*
 * Fills one page of an expression grid from the shared ExpressionRes2 tables and reports taps back
 * through a callback. The constructor picks the row list and label array for its page, wraps them
 * in ExpressionAdapter and attaches ItemClickListener. The adapter draws each cell from an asset
 * bitmap and a label, and a tap hands that cell's bracketed code to IExpCallBack.onItemClicked.
 * ExpressionRes2 is a lazily built singleton that holds the page rows plus code-to-asset-path
 * maps, which also let callers test a code or resolve its image. destroy drops the grid and
 * activity and calls recycleAll on the ResourceManager.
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
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Expression2 {
    /**
     * Used to build the adapter and its LayoutInflater; set to null by destroy.
     */
    private Activity mContext;
    private Expression.IExpCallBack mCallBack;
    private GridView mGridView;
    /**
     * Selects the data set: 0 gives the 15-entry first page, 1 the 12-entry second page, and any
     * other value leaves both the rows and the labels null.
     */
    private int mPage;

    /**
     * Keys of every row map and of the SimpleAdapter from-array; the code key also holds the value
     * sent on a tap.
     */
    public static final String EXPRESSION_PATH_KEY = "expression_path";
    public static final String EXPRESSION_CODE_KEY = "expression_code";
    private ResourceManager mResourceManager;

    /**
     * The grid is bound at once through loadExpression, so the grid, activity, callback and page
     * must be stored before that call.
     */
    public Expression2(Activity context, GridView gridView, Expression.IExpCallBack callBack, int page) {
        mGridView = gridView;
        mContext = context;
        mCallBack = callBack;
        mPage = page;
        loadExpression();
        mResourceManager = new ResourceManager(context.getResources());
    }

    /**
     * The shared ExpressionRes2 tables are left intact here, so other pages built from them keep
     * their data.
     */
    public void destroy() {
        mGridView = null;
        mContext = null;
        mResourceManager.recycleAll();
    }

    private void loadExpression() {
        try {
            ArrayList<HashMap<String, Object>> mExpressionArray = null;
            String[] mExpName = null;
            // 加载表情
            switch (mPage) {
            // Page 0 pairs row list 0 with the 15 labels of EXP_STR_ARRAY1, and page 1 pairs row
            // list 1 with the 12 labels of EXP_STR_ARRAY2; each label sits at the same index as
            // its row.
            case 0:
                mExpressionArray = ExpressionRes2.getInstance()
                        .getExpressionArray0();
                mExpName = ExpressionRes2.EXP_STR_ARRAY1;
                break;
            case 1:
                mExpressionArray = ExpressionRes2.getInstance()
                        .getExpressionArray1();
                mExpName = ExpressionRes2.EXP_STR_ARRAY2;
                break;
            }
            // The from/to arrays map the path to the image view and the code to the text view, but
            // ExpressionAdapter.getView does its own binding, so the text shown is the label from
            // mExpName and not the bracketed code.
            ExpressionAdapter mSimpleAdapter0 = new ExpressionAdapter(mContext,
                    mExpressionArray, mExpName, R.layout.expression_item2,
                    new String[] { EXPRESSION_PATH_KEY, EXPRESSION_CODE_KEY },
                    new int[] { R.id.Expression_ImageView,
                            R.id.Expression_TextView });
            mGridView.setAdapter(mSimpleAdapter0);
            mGridView.setOnItemClickListener(new ItemClickListener());
        } catch (Exception e) {
            // Any exception while building or attaching the adapter is only logged; the
            // constructor still completes.
            CwLog.e(e);
        }
    }

    /**
     * Sends the tapped cell's bracketed code to the callback; for example, the first cell of page
     * 0 yields EXP_CODE_ARRAY1[0].
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            try {
                // getItemAtPosition returns one of the row maps built in ExpressionRes2, so the
                // cast holds for this adapter; a failing cast or a null callback is caught and
                // logged.
                HashMap<String, Object> items = (HashMap<String, Object>) parent
                        .getItemAtPosition(position);
                mCallBack.onItemClicked(items.get(EXPRESSION_CODE_KEY)
                        .toString());
            } catch (Exception e) {
                CwLog.e(e);
            }
        }
    };

    /**
     * Count and items come from the row list passed to super, while getView draws the asset bitmap
     * and the page label itself.
     */
    class ExpressionAdapter extends SimpleAdapter {
        /**
         * Labels indexed by position; the array must be at least as long as the row list, or
         * getView throws and that cell is left unbound.
         */
        String[] mExpName;
        private LayoutInflater mInflater;
        List<HashMap<String, Object>> mExpressionList;

        public ExpressionAdapter(Context context,
                List<HashMap<String, Object>> data, String[] expName,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mExpressionList = data;
            mExpName = expName;
            // Taken from the enclosing Expression2's activity rather than from the context
            // argument.
            mInflater = mContext.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Holder holder = null;
            int size = mExpressionList.size();
            try {
                // Positions at or past the list size return convertView untouched, which may be
                // null.
                if (position < size) {
                    // A recycled cell reuses the Holder stored in its tag; a recycled view with no
                    // Holder tag gives null and is returned unbound.
                    if (view != null) {
                        holder = (Holder) view.getTag();
                    } else {
                        view = mInflater.inflate(R.layout.expression_item2,
                                null);
                        holder = new Holder();
                    }
                    // The child views are looked up on every bind, even when the Holder was
                    // recycled.
                    if (holder != null) {
                        holder.imageView = (ImageView) view
                                .findViewById(R.id.Expression_ImageView);
                        holder.textView = (TextView) view
                                .findViewById(R.id.Expression_TextView);
                        // The path value, for example cw/101.png at position 0 on page 0, is
                        // turned into a string and loaded from the assets as a bitmap through
                        // ResourceManager.
                        String resId = String.valueOf(mExpressionList.get(
                                position).get(EXPRESSION_PATH_KEY));
                        holder.imageView.setImageBitmap(mResourceManager.getBitmapFromAssets(resId));
                        holder.textView.setText(mExpName[position]);
                        // Storing the Holder lets the next recycle of this view take the reuse
                        // branch.
                        view.setTag(holder);
                    }
                }
            } catch (Exception e) {
                CwLog.e(e);
            }
            return view;
        }

        class Holder {
            ImageView imageView = null;
            TextView textView = null;
        }
    };

    /**
     * Holds three index-aligned code and path tables: sets 1 and 2 feed the two grid pages, and
     * all three code maps serve lookups.
     */
    public static class ExpressionRes2 {
        /**
         * Labels shown under each cell, aligned by index with the code and path arrays of the same
         * set: 15 for set 1, 12 for set 2.
         */
        public static final String[] EXP_STR_ARRAY1 = { "干嘛呢", "求亲亲", "求爱爱",
                "骚扰你", "撒娇娇", "好累哦", "睡觉喽", "起床了", "努力中", "生病了", "有点忙",
                "不理你", "在等你", "表这样", "不说了" };
        public static final String[] EXP_STR_ARRAY2 = { "好开心", "好美啊", "对不起",
                "好生气", "气死了", "求关注", "伤心了", "讨厌你", "心里美", "晕死了", "送个礼",
                "问你呢" };
        private static ExpressionRes2 mExpressionRes2 = null;
        /**
         * Code-to-asset-path maps, one per code array, read by getExpressionImg and
         * containsExpCode.
         */
        private HashMap<String, String> EXPRESSION_STR2IMG0;
        private HashMap<String, String> EXPRESSION_STR2IMG1;
        private HashMap<String, String> EXPRESSION_STR2IMG2;
        /**
         * Each code is its label wrapped in square brackets; this bracketed form is what a tap
         * sends and what the maps are keyed by.
         */
        private final String[] EXP_CODE_ARRAY1 = { "[干嘛呢]", "[求亲亲]", "[求爱爱]",
                "[骚扰你]", "[撒娇娇]", "[好累哦]", "[睡觉喽]", "[起床了]", "[努力中]",
                "[生病了]", "[有点忙]", "[不理你]", "[在等你]", "[表这样]", "[不说了]" };
        private final String[] EXP_CODE_ARRAY2 = { "[好开心]", "[好美啊]", "[对不起]",
                "[好生气]", "[气死了]", "[求关注]", "[伤心了]", "[讨厌你]", "[心里美]",
                "[晕死了]", "[送个礼]", "[问你呢]" };
        /**
         * Third set: 10 codes paired with 10 date/ asset paths; it gets a map and a row list but
         * no getter for its rows.
         */
        private final String[] EXP_CODE_ARRAY3 = { "[电话]", "[视频]", "[游戏]",
                "[二人世界]", "[吃饭]", "[电影]", "[逛街]", "[运动]", "[户外]", "[爱爱]" };
        private final String[] EXP_PATH_ARRAY1 = { "cw/101.png", "cw/102.png",
                "cw/103.png", "cw/104.png", "cw/105.png", "cw/201.png",
                "cw/202.png", "cw/203.png", "cw/204.png", "cw/205.png",
                "cw/301.png", "cw/302.png", "cw/303.png", "cw/304.png",
                "cw/305.png" };
        private final String[] EXP_PATH_ARRAY2 = { "cw/401.png", "cw/402.png",
                "cw/403.png", "cw/404.png", "cw/405.png", "cw/501.png",
                "cw/502.png", "cw/503.png", "cw/504.png", "cw/505.png",
                "cw/601.png", "cw/602.png" };
        private final String[] EXP_PATH_ARRAY3 = { "date/date_1_1.png",
                "date/date_1_2.png", "date/date_1_3.png", "date/date_1_4.png",
                "date/date_2_1.png", "date/date_2_2.png", "date/date_2_3.png",
                "date/date_2_4.png", "date/date_2_5.png", "date/date_2_6.png" };
        /**
         * Row lists for the grids; each row map holds a path and a code under the Expression2
         * keys.
         */
        private ArrayList<HashMap<String, Object>> mExpressionArray0 = null;
        private ArrayList<HashMap<String, Object>> mExpressionArray1 = null;
        private ArrayList<HashMap<String, Object>> mExpressionArray2 = null;

        private ExpressionRes2() {
            initExpressionRes();
        }

        /**
         * 初始化表情资源
         */
        public void initExpressionRes() {
            // Builds each set only while its row list is null, so repeated calls add nothing and a
            // call after destroy rebuilds sets 0 and 1. Code i is paired with path i; arrays of
            // unequal length throw, and the exception is only logged, leaving later sets unbuilt.
            try {
                if (mExpressionArray0 == null) {
                    mExpressionArray0 = new ArrayList<HashMap<String, Object>>();
                    if (EXPRESSION_STR2IMG0 == null) {
                        EXPRESSION_STR2IMG0 = new HashMap<String, String>();
                        for (int i = 0; i < EXP_CODE_ARRAY1.length; i++) {
                            EXPRESSION_STR2IMG0.put(EXP_CODE_ARRAY1[i],
                                    EXP_PATH_ARRAY1[i]);
                        }
                    }

                    // Example: index 0 yields a row with expression_path cw/101.png and
                    // expression_code EXP_CODE_ARRAY1[0].
                    for (int index = 0; index < EXP_CODE_ARRAY1.length; index++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY1[index]);
                        map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY1[index]);
                        mExpressionArray0.add(map);
                    }
                }

                if (mExpressionArray1 == null) {
                    mExpressionArray1 = new ArrayList<HashMap<String, Object>>();
                    if (EXPRESSION_STR2IMG1 == null) {
                        EXPRESSION_STR2IMG1 = new HashMap<String, String>();
                        for (int i = 0; i < EXP_CODE_ARRAY2.length; i++) {
                            EXPRESSION_STR2IMG1.put(EXP_CODE_ARRAY2[i],
                                    EXP_PATH_ARRAY2[i]);
                        }
                    }

                    for (int index = 0; index < EXP_CODE_ARRAY2.length; index++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY2[index]);
                        map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY2[index]);
                        mExpressionArray1.add(map);
                    }
                }

                if (mExpressionArray2 == null) {
                    mExpressionArray2 = new ArrayList<HashMap<String, Object>>();
                    if (EXPRESSION_STR2IMG2 == null) {
                        EXPRESSION_STR2IMG2 = new HashMap<String, String>();
                        for (int i = 0; i < EXP_CODE_ARRAY3.length; i++) {
                            EXPRESSION_STR2IMG2.put(EXP_CODE_ARRAY3[i],
                                    EXP_PATH_ARRAY3[i]);
                        }
                    }

                    for (int index = 0; index < EXP_CODE_ARRAY3.length; index++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY3[index]);
                        map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY3[index]);
                        mExpressionArray2.add(map);
                    }
                }
            } catch (Exception e) {
                CwLog.e(e);
            }
        }

        /**
         * Creates and fills the tables on the first call and returns the same instance afterwards,
         * including after destroy.
         */
        public static ExpressionRes2 getInstance() {
            if (mExpressionRes2 == null) {
                mExpressionRes2 = new ExpressionRes2();
            }
            return mExpressionRes2;
        }

        /**
         * Searches the maps in order 0, 1, 2 and returns the first match, or an empty string for
         * an unknown code; for example, EXP_CODE_ARRAY2[0] gives cw/401.png. The maps must exist,
         * so after destroy initExpressionRes has to run first.
         */
        public String getExpressionImg(String expressionCode) {
            return EXPRESSION_STR2IMG0.containsKey(expressionCode) ? EXPRESSION_STR2IMG0
                    .get(expressionCode)
                    : EXPRESSION_STR2IMG1.containsKey(expressionCode) ? EXPRESSION_STR2IMG1
                            .get(expressionCode)
                            : EXPRESSION_STR2IMG2.containsKey(expressionCode) ? EXPRESSION_STR2IMG2
                                    .get(expressionCode)
                                    : "";
        }

        /**
         * Returns the live list, not a copy, so changes made by a caller reach every adapter that
         * holds it.
         */
        public ArrayList<HashMap<String, Object>> getExpressionArray0() {
            return mExpressionArray0;
        }

        public ArrayList<HashMap<String, Object>> getExpressionArray1() {
            return mExpressionArray1;
        }

        /**
         * 查询是否为已知的表情代码
         */
        public boolean containsExpCode(String expressionCode) {
            // True if any of the three maps holds the exact bracketed code; a bare label without
            // brackets is not found.
            return EXPRESSION_STR2IMG0.containsKey(expressionCode)
                    || EXPRESSION_STR2IMG1.containsKey(expressionCode)
                    || EXPRESSION_STR2IMG2.containsKey(expressionCode);
        }

        /**
         * Clears and drops all three maps and row lists 0 and 1 but keeps the singleton, so
         * getInstance then returns an emptied instance until initExpressionRes runs again;
         * clearing the lists also empties any adapter still holding them.
         */
        public void destroy() {
            mExpressionArray0.clear();
            mExpressionArray0 = null;
            EXPRESSION_STR2IMG0.clear();
            EXPRESSION_STR2IMG0 = null;
            EXPRESSION_STR2IMG2.clear();
            EXPRESSION_STR2IMG2 = null;
            mExpressionArray1.clear();
            mExpressionArray1 = null;
            EXPRESSION_STR2IMG1.clear();
            EXPRESSION_STR2IMG1 = null;
        }
    }
}
