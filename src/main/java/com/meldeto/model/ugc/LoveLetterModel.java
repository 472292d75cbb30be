/*
 * Letter record parsed from JSON by GsonWithTime and shown as a DynamicItem of type "type_letter".
 * toDynamicItem joins title and text with a "<LETTER>" marker and sets the picture URL. It then
 * adds flag values, chosen from open and ugcType, to the item's existing state.
 */
package com.meldeto.model.ugc;

import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.util.GsonWithTime;
import com.google.gson.Gson;

import java.util.Date;

public class LoveLetterModel extends UgcModel  {
    private String title;
    private String text;
    private int open;
    private String picUrl;
    private int type = 0;
    
    public LoveLetterModel(){
        
    }
    public LoveLetterModel(String title, String text){
        this.title = title;
        this.text = text;
    }
    public String getTitle() {
        return title;
    }
    
    @Override
    public Date getAddTime(){
        return (getUpdateTime() != null? getUpdateTime():super.getAddTime());
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
    }
    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
    
    /**
     * Any parse exception is printed and null is returned.
     */
    public static LoveLetterModel loveLetterModel(String jsonString){
        LoveLetterModel loveLetter = null;
        try{
            Gson gson = (new GsonWithTime()).gson;
                loveLetter =  gson.fromJson(jsonString,LoveLetterModel.class);
        }catch(Exception e){e.printStackTrace();}
        return loveLetter;
    }
    
    @Override
    public void toDynamicItem(DynamicItem di){
        if(di != null){
            try{
                super.toDynamicItem(di);
                // A null title or text appears as the literal word null in the joined string.
                di.setDynamicText(this.getTitle()+ "<LETTER>"+this.getText());
                di.setLargePicUrl(this.getPicUrl());
                di.setDynamicType("type_letter");
                int state = di.getState();
                
               
                // The values are added, not OR-ed, onto the state di holds after the superclass
                // call. Starting from 0, open 1 with ugcType 8 gives 64 + 32 = 96, and open 0 with
                // ugcType 14 gives 128 + 256 = 384. Other types add nothing more.
                if(this.open == 1){
                    state+=64;
                    }else{
                  state+=128;
                    }
                 switch(this.getUgcType()){
                 case 8:
                     state+=32;
                     break;
                 case 14:
                     state+=256;
                     break;
                 default:
                     break;
                 }
                    
                di.setState(state);
            }catch(Exception e){
                e.printStackTrace();
            }
            
        }
    }
}
