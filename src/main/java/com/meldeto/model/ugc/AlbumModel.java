/*
 * Album record that copies its fields into an AlbumBean for display: gid becomes the string album
 * id, name the subject, length the photo count, and addTime the creation text.
 */
package com.meldeto.model.ugc;

import com.meldeto.ui.activity.album.AlbumBean;
import com.meldeto.util.DateUtil;

//相册
public class AlbumModel extends UgcModel{

    private String name="" ;
    private String desc = "";
    private String cover = "";
    private int length = 0 ;
    
    
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}



    public void toAlbumBean(AlbumBean alb){
    	if(alb != null){
    		// The setters run in order, so if date formatting throws, the earlier values stay on
    		// alb; the exception is only printed.
    		try{
    			alb.setmAlbumId(String.valueOf(getGid()));
    			alb.setmCover(cover);
                alb.setmDescription(desc);
                alb.setmSubject(name);
                alb.setmPhotoCount(length);
                alb.setmCreatetime(new DateUtil().formateDate(getAddTime())); 
            }catch(Exception e){
            	e.printStackTrace();
            }
    	}
    }

    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCovert() {
        return cover;
    }

    public void setCovert(String covert) {
        this.cover = covert;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
