/*
 * Note record with text content and an image URL, both starting empty. It serializes itself to
 * JSON with GsonUtil and appends those two fields to its superclass's toString output.
 */
package com.meldeto.model.ugc;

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
