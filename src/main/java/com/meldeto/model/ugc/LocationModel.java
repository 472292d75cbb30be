/*
 * Location record parsed from JSON by GsonWithTime, with null returned on a failed parse. It is
 * rendered into a DynamicItem carrying its image URL and landmark text.
 */
package com.meldeto.model.ugc;

import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.util.GsonWithTime;
import com.google.gson.Gson;

public class LocationModel extends UgcModel {

    private String imgUrl ;
    
    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String url) {
        imgUrl = url;
    }

    @Override
    public  void toDynamicItem (DynamicItem di){
        if(di!=null){
            // The superclass runs first, so the image URL and landmark set below are the values
            // left on di.
            super.toDynamicItem(di);
            di.setLargePicUrl(imgUrl);
            di.setDynamicText(getLandmark());
        }
    }
    
    public static LocationModel buildFromJson(String jsonString) {
        LocationModel location = null;
        try {
            Gson gson = (new GsonWithTime()).gson;
            location = gson.fromJson(jsonString, LocationModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }
    
    
}
