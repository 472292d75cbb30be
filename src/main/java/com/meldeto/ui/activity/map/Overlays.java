/*
 * A map overlay with one marker at a given point, titled "p1" for the user's own location or "p2"
 * otherwise. Its text is the given snippet, or a localized default when the snippet is empty. Each
 * draw moves the shared popup view to the item's point and fills it with the snippet and avatar.
 * The base class then draws the marker, and a tap focuses the item.
 */
package com.meldeto.ui.activity.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.meldeto.R;

import java.util.ArrayList;
import java.util.List;

class Overlays extends ItemizedOverlay<OverlayItem> {
   private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
   private GeoPoint mPoint =null;
   private Context mContext;
   private Bitmap mAvatar;
   private Drawable mMarker;
   private View mPopView;
	
public Overlays(Drawable marker,GeoPoint gp1,Context con,boolean isMyLocation,View popview,Bitmap avatar,String snippet) {
     // boundCenter anchors the marker image at its center on the point.
     super(boundCenter(marker));
     mMarker = marker;
     this.mAvatar = avatar;
     mContext=con;
     mPopView=popview;
     mPoint=gp1;
     if(isMyLocation){
    	 // Only an empty string gets the default text. A null snippet is stored as null and later
    	 // hides the popup text in draw.
    	 if("".equals(snippet)){
    		 GeoList.add(new OverlayItem(mPoint, "p1", mContext.getResources().getString(R.string.my_current_location)));
    	 } else {
    		 GeoList.add(new OverlayItem(mPoint, "p1", snippet));
    	 }
     }else{
    	 if("".equals(snippet)){
    		 GeoList.add(new OverlayItem(mPoint, "p2", mContext.getResources().getString(R.string.ta_current_location)));
    	 } else {
    		 GeoList.add(new OverlayItem(mPoint, "p2", snippet));
    	 }
     }
     // populate runs after the list is filled, so the base class reads size and createItem from a
     // complete list.
     populate();
}
@Override
public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    // With one item this runs once. The popup is hidden and then shown again at the item, so with
    // several items the last one drawn, index 0, would keep it.
    for (int index = size() - 1; index >= 0; index--) {
      OverlayItem overLayItem = getItem(index);
      //把所有pop隐藏起来 
      if(null != mPopView ){
    	  mPopView.setVisibility(View.GONE);
      }
      /* Places the popup at this overlay item's position on the map. */
      if(null != overLayItem){
    	  MapView.LayoutParams geoLP =(MapView.LayoutParams)mPopView.getLayoutParams();
    	  geoLP.point=overLayItem.getPoint();
      
    	  TextView popupText =(TextView) mPopView.findViewById(R.id.map_bubbleText);
    	  ImageView popImage =(ImageView) mPopView.findViewById(R.id.map_bubble_image);
		  // The bubble text is shown only for a non-empty snippet; otherwise it is hidden.
		  if (overLayItem.getSnippet() != null && overLayItem.getSnippet().length() != 0) {
		    popupText.setVisibility(View.VISIBLE);
		    popupText.setText(overLayItem.getSnippet());
		  }else{
			popupText.setVisibility(View.GONE);  
		  }
		  popImage.setImageBitmap(mAvatar); 
		  mapView.updateViewLayout(mPopView, geoLP);
		  mPopView.setVisibility(View.VISIBLE); 
		  }
      boundCenter(mMarker);
    }
    super.draw(canvas, mapView, shadow);
  }
@Override
protected OverlayItem createItem(int i) {
    return GeoList.get(i);
}
@Override
public int size() {
    return GeoList.size();
}
@Override
protected boolean onTap(int i) {
	    // Focuses the tapped item and reports the tap as handled.
	    setFocus(GeoList.get(i));
	    return true;
}
@Override
public boolean onTap(GeoPoint geoPoint, MapView mapView){
	return super.onTap(geoPoint,mapView);
}

  
}
