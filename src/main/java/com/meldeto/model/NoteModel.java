/*
 * Adds text content and an image URL to the UgcModel fields and serializes itself to JSON through
 * GsonUtil. It extends the parent's toString, which needs addTime and updateTime set in order to
 * format them.
 */
package com.meldeto.model;

import com.meldeto.util.GsonUtil;

public class NoteModel extends UgcModel{

    private String contentText ="";
    private String imageUrl="" ;

    public String getContent() {
        return contentText;
    }

    public void setContent(String text) {
        this.contentText = text; 
    }	
    
    public void setImageUrl(String url) {
        this.imageUrl = url; 
    }
    
    public String getImageUrl() {
        return imageUrl; 
    }

    @Override
    public String toString() {
        return super.toString()+", NoteModel [contentText=" + contentText + ", imageUrl="
                + imageUrl + "]";
    }
	
	public String toJson(){
		GsonUtil gu = new GsonUtil();
		return gu.toJson(this);
	}
}
