/*
 * Measures the display once, on the first getInstance call, and derives width and height scale
 * factors against a 480 by 800 reference screen. Menu sizes and any other reference value are
 * multiplied by these factors to get pixel sizes for the real screen. Later getInstance calls
 * return the stored object and ignore their context, so the sizes stay those of the first
 * measurement.
 */
package com.meldeto.application;

import android.content.Context;
import android.view.WindowManager;

public class LayoutSettings {
    public static final int DEFAULT_WIDTH = 480;
    public static final int DEFAULT_HEIGHT = 800;
    
    private static LayoutSettings mLayoutSettings;
    public int mScreenWidth;
    public int mScreenHeight;
    
    private float mScaleWidth;
    private float mScaleHeight;
    
    private MenuLayoutParams mMenuLayoutParams;
    
    private LayoutSettings(Context context){
        init(context);
    }
    
    private void init(Context context){
        WindowManager manager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = manager.getDefaultDisplay().getWidth();
        mScreenHeight = manager.getDefaultDisplay().getHeight();
        // For example, a 720 by 1280 display gives a width scale of 1.5 and a height scale of 1.6;
        // the float casts keep the fraction that int division would drop.
        mScaleWidth = ((float)mScreenWidth) / DEFAULT_WIDTH;
        mScaleHeight = ((float)mScreenHeight) / DEFAULT_HEIGHT;
        
        // Must run after the scale factors are set, since every menu size is computed from them.
        initMenuLayoutParams();
    }
    
    private void initMenuLayoutParams(){
        mMenuLayoutParams = new MenuLayoutParams();
        // Each size is the reference value times the matching factor, truncated by the int cast.
        // At scale 1.5, padding 20 becomes 30; HOME_BTN_HEIGHT 130 at scale 1.6 becomes 208; at
        // width 540 (scale 1.125), padding 22.5 becomes 22.
        mMenuLayoutParams.HOME_PADDING = (int) (MenuLayoutParams.DEFAULT_PADDING * mScaleWidth);
        mMenuLayoutParams.HOME_BTN_HEIGHT =  (int) (MenuLayoutParams.DEFAULT_HOME_BTN_HEIGHT * mScaleHeight);
        mMenuLayoutParams.ONE_BTN_WIDTH =  (int) (MenuLayoutParams.DEFAULT_ONE_BTN_WIDTH * mScaleWidth);
        mMenuLayoutParams.ONE_BTN_HEIGHT =  (int) (MenuLayoutParams.DEFAULT_ONE_BTN_HEIGHT * mScaleHeight);
        mMenuLayoutParams.SNAP_LEFT_WIDTH = (int) (MenuLayoutParams.DEFAULT_SNAP_LEFT_WIDTH * mScaleWidth);
        mMenuLayoutParams.MARGIN_TOP = (int) (MenuLayoutParams.DEFAULT_MARGIN_TOP * mScaleHeight);
        mMenuLayoutParams.IV_WIDTH = (int) (MenuLayoutParams.DEFAULT_IV_WIDTH * mScaleWidth);
        // Text size follows the width factor, not the height factor.
        mMenuLayoutParams.TEXT_SIZE = (int) (MenuLayoutParams.DEFAULT_TEXT_SIZE * mScaleWidth);
        mMenuLayoutParams.SIGNOUT_HEIGHT = (int) (MenuLayoutParams.DEFAULT_SIGNOUT_HEIGHT * mScaleHeight);
    }
    
    public int computeByScaleWidth(int defaultValue){
        return (int) (defaultValue * mScaleWidth);
    }
    
    public int computeByScaleHeight(int defaultValuse){
        return (int) (defaultValuse * mScaleHeight);
    }
    
    public float getScaleWidth(){
        return mScaleWidth;
    }
    
    public float getScaleHeight(){
        return mScaleHeight;
    }
    
    public static LayoutSettings getInstance(Context context){
        if (mLayoutSettings==null){
            mLayoutSettings = new LayoutSettings(context);
        }
        return mLayoutSettings;
    }
    
    public MenuLayoutParams getMenuLayoutParams(){
        return mMenuLayoutParams;
    }
    
    /**
     * An inner non-static class, so each instance is tied to a LayoutSettings. The DEFAULT values
     * are allowed as static members because they are compile-time constants, and the public fields
     * hold their scaled results.
     */
    public class MenuLayoutParams {
        public static final int DEFAULT_PADDING = 20;
        public static final int DEFAULT_HOME_BTN_HEIGHT = 130;
        public static final int DEFAULT_ONE_BTN_WIDTH = 130;
        public static final int DEFAULT_ONE_BTN_HEIGHT = 150;
        public static final int DEFAULT_SNAP_LEFT_WIDTH = 80;
        public static final int DEFAULT_MARGIN_TOP = 20;
        public static final int DEFAULT_IV_WIDTH = 68;
        public static final int DEFAULT_TEXT_SIZE = 20;
        public static final int DEFAULT_SIGNOUT_HEIGHT = 40;
        
        public int HOME_PADDING;
        public int HOME_BTN_HEIGHT;
        public int ONE_BTN_WIDTH;
        public int ONE_BTN_HEIGHT;
        public int SNAP_LEFT_WIDTH;
        public int MARGIN_TOP;
        public int IV_WIDTH;
        public int TEXT_SIZE;
        public int SIGNOUT_HEIGHT;
        
    }
    
    /**
     * Holds only reference sizes that nothing in this class scales; computeByScaleWidth and
     * computeByScaleHeight apply the same truncating multiplication to any value passed in.
     */
    public class AlbumLayoutParams {
    	public static final int DEFAULT_ALBUM_MENU = 20;
    	public static final int DEFAULT_ALBUM_LIST_DESC = 20;
    	public static final int DEFAULT_ALBUM_LIST_COUNT = 14;
    }
    
    public class LetterLayoutParams {
    	public static final int DEFAULT_LETTER_MENU_TEXT_SIZE = 20;
    	public static final int DEFAULT_LETTER_DATE_TEXT_SIZE = 14;
    	public static final int DEFAULT_LETTER_CONTENT_TEXT_SIZE = 16;
    }
}
