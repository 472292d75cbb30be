/*
 * Holds the fields shared by user-generated content records: ids, owner, page, type, status, and
 * creation and update timestamps, each with a plain getter and setter. The class is abstract, so
 * only subclasses, which add their own content, are built. toString renders every field, with both
 * timestamps formatted as date-time text.
 */
package com.meldeto.model;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public abstract class UgcModel {
    /**
     * The codes are not contiguous: 4, 6, 7 and 10 have no constant, and 8 is declared after 11.
     */
    public static final int UGC_TYPE_DATE = 0;
    public static final int UGC_TYPE_PIC = 1;
    public static final int UGC_TYPE_NEWS = 2;
    public static final int UGC_TYPE_LOVELETTER = 3;
    public static final int UGC_TYPE_MOOD = 5;
    public static final int UGC_TYPE_LOCATION = 11;
    public static final int UGC_TYPE_LOVELETTER_TMP = 8;
    public static final int UGC_TYPE_TAG = 9;

    
    // 实体Id
    private long gid;
    private Timestamp addTime;
    private Timestamp updateTime;
    private long uid;
    private long pageId;
    
    private int ugcType;
    private long id;
    private int status;
    
    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public Timestamp getAddTime() {
        return addTime;
    }

    public void setAddTime(Timestamp addTime) {
        this.addTime = addTime;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public int getUgcType() {
        return ugcType;
    }

    public void setUgcType(int ugcType) {
        this.ugcType = ugcType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // A new SimpleDateFormat is built on each call, using the default locale and time zone.
        // format throws NullPointerException for a null date, so addTime and updateTime must both
        // be set before toString is called, including when a subclass toString calls it.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sfAddTime = sf.format(addTime);
        String sfUpTime = sf.format(updateTime);
        return "UgcModel [id=" + id+ ", gid=" + gid + ", pageId=" + pageId + ", uid=" + uid
                + ", ugcType=" + ugcType + ", status=" + status  + ", addTime=" + sfAddTime + ", updateTime=" + sfUpTime
                +"]";
     
    }
}
