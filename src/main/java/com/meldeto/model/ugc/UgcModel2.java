/*
 * Repeats UgcModel's fields, type-code parsing and DynamicItem conversion, returning UgcModel
 * instances from its static parser. Code 15 reaches the parser's default branch and, in
 * toDynamicItem, the share label. Because jsonToUgcModel yields UgcModel objects, their conversion
 * runs UgcModel's toDynamicItem; this class's version runs only on instances of its own
 * subclasses.
 */
package com.meldeto.model.ugc;

import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.ui.Home.DynamicComment;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.util.GsonWithTime;
import com.meldeto.util.UtilFuncs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Same layout and conversion as UgcModel, but type code 15 has no special handling.
 */
public abstract class UgcModel2 {

    /**
     * Copied to the item as its dynamic id.
     */
    private long gid;

    /**
     * Converted to creation seconds; null means the current time is used instead.
     */
    private Date addTime;

    private Date updateTime;

    /**
     * Poster's id, compared as a string with the current user's id.
     */
    private long uid;

    private long pageId;

    /**
     * Chooses the type label during conversion.
     */
    private int ugcType;

    private long id;

    private int status;

    private int commentLength;

    /**
     * Sent to the item as its target id.
     */
    private long recUid;

    /**
     * Read at index 0, and at index 1 only when the list size is exactly two.
     */
    private List<Comment> firstAndLastComments;

    /**
     * Stores a JSON object string with latitude and longitude keys; empty skips parsing.
     */
    private String latitude = "";

    private String landmark = "";

    public String source = "";

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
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

    public List<Comment> getFirstAndLastComments() {
        return firstAndLastComments;
    }

    public void setFirstAndLastComments(List<Comment> firstAndLastComments) {
        this.firstAndLastComments = firstAndLastComments;
    }

    public int getCommentLength() {
        return commentLength;
    }

    public void setCommentLength(int commentLength) {
        this.commentLength = commentLength;
    }

    public long getRecUid() {
        return recUid;
    }

    public void setRecUid(long recUid) {
        this.recUid = recUid;
    }

    /**
     * Returns null if Gson throws, since the exception is only printed and model stays null.
     */
    public static UgcModel jsonToUgcModel(int ugcType, String jsonStr) {

        UgcModel model = null;
        Gson gson = new GsonWithTime().gson;

        Type t;

        try {
            switch (ugcType) {
                case 0:
                    t = new TypeToken<DateModel>() {
                    }.getType();
                    model = gson.fromJson(jsonStr, t);
                    break;

                case 1:
                    t = new TypeToken<PicModel>() {
                    }.getType();
                    model = gson.fromJson(jsonStr, t);
                    break;

                case 2:
                    t = new TypeToken<NewsModel>() {
                    }.getType();
                    model = gson.fromJson(jsonStr, t);
                    break;

                case 3:
                case 8:
                    t = new TypeToken<LoveLetterModel>() {
                    }.getType();
                    model = gson.fromJson(jsonStr, t);
                    break;

                case 6:
                    t = new TypeToken<AlbumModel>() {
                    }.getType();
                    model = gson.fromJson(jsonStr, t);
                    break;

                // Only 5 and 13 map to MoodModel here; 15 goes to the default branch.
                case 5:
                case 13:
                    t = new TypeToken<MoodModel>() {
                    }.getType();
                    model = gson.fromJson(jsonStr, t);
                    break;

                case 11: //签到
                    t = new TypeToken<LocationModel>() {
                    }.getType();
                    model = gson.fromJson(jsonStr, t);
                    break;

                default:
                    t = new TypeToken<UgcModel>() {
                    }.getType();
                    model = (UgcModel) gson.fromJson(jsonStr, t);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;
    }

    /**
     * Ignores a null item; an exception later is printed and stops the copy partway.
     */
    public void toDynamicItem(DynamicItem dynamicItem) {

        if (dynamicItem == null) return;
        try {
            dynamicItem.setPhotoId(this.getId());
            dynamicItem.setCommentNum(this.getCommentLength());
            dynamicItem.mSource = this.source;
            dynamicItem.setDynamicId(this.getGid());
            dynamicItem.setPostId(String.valueOf(this.getUid()));
            dynamicItem.setmToId(String.valueOf(this.getRecUid()));
            // Divides milliseconds by 1000, e.g. 2,500 ms gives 2 seconds.
            if (this.getAddTime() != null)
                dynamicItem.setmCreateTime(this.getAddTime().getTime() / 1000);
            else
                dynamicItem.setmCreateTime(new Date().getTime() / 1000);

            int state = 0;
            String postId = "";

            // Falls back from LocalData to SystemInfos for the current user's id; if both are
            // missing the empty postId never matches, giving 16.
            if (LocalData.getInstance() != null) {
                postId = LocalData.getInstance().getMyId();
            } else if (SystemInfos.getInstance().getUserMe() != null) {
                postId = String.valueOf(SystemInfos.getInstance().getUserMe().getUid());
            }
            // 4: posted by me, 16: posted by the partner
            if (dynamicItem.getPostId().equals(postId)) {
                state += 4;
            } else {
                state += 16;
            }

            dynamicItem.setState(state);

            // A positive count with a null or empty list makes get(0) throw, skipping coordinates
            // and the type label.
            if (this.getCommentLength() > 0) {
                Comment firstComment = this.getFirstAndLastComments().get(0);
                if (firstComment != null) {
                    DynamicComment dFirstComment = new DynamicComment();
                    firstComment.toDynamicComment(dFirstComment);
                    dynamicItem.setFirstComment(dFirstComment);
                }
                if (this.getFirstAndLastComments().size() == 2) {
                    Comment lastComment = this.getFirstAndLastComments().get(1);
                    if (lastComment != null) {
                        DynamicComment dLastComment = new DynamicComment();
                        lastComment.toDynamicComment(dLastComment);
                        dynamicItem.setLastComment(dLastComment);
                    }
                }
            }
            // A missing key leaves that coordinate unset; parse errors are caught locally so the
            // label below is still applied.
            if (!UtilFuncs.isStrNullOrEmpty(this.latitude)) {
                try {
                    JSONObject jo = new JSONObject(this.latitude);
                    if (jo != null) {
                        if (jo.has("latitude")) {
                            dynamicItem.setLatitude(jo.getDouble("latitude"));
                        }

                        if (jo.has("longitude")) {
                            dynamicItem.setLongitude(jo.getDouble("longitude"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reads the ugcType field; with no case 15 here, such items take the default share
            // label.
            switch (ugcType) {
                case 0://约会
                    dynamicItem.setDynamicType("type_date");
                    break;

                case 1://图片
                    dynamicItem.setDynamicType("type_photo");
                    break;

                case 2://分享
                    dynamicItem.setDynamicType("type_share");
                    break;

                case 3://情书
                case 8:
                    dynamicItem.setDynamicType("type_letter");
                    break;

                case 5://心情
                    dynamicItem.setDynamicType("type_text");
                    break;

                case 13: //欢迎
                    dynamicItem.setDynamicType("type_welcome");
                    break;

                case 11: //签到
                    dynamicItem.setDynamicType("type_location");
                    break;
                default:
                    dynamicItem.setDynamicType("type_share");
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
