/*
 * Holds the fields shared by every kind of user post and converts them in two steps: the static
 * jsonToUgcModel picks a concrete subclass from a numeric type code and has Gson fill it from
 * JSON, then toDynamicItem copies the filled model onto a DynamicItem for the home feed. Codes map
 * as 0 DateModel, 1 PicModel, 2 NewsModel, 3 and 8 LoveLetterModel, 6 AlbumModel, 5, 13 and 15
 * MoodModel, 11 LocationModel, anything else PlainUgcModel. toDynamicItem reads the ugcType field,
 * not the code given to the parser, so its case 15 cast holds only when that field matches the
 * class chosen.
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

public abstract class UgcModel {

    /**
     * Copied to the item as its dynamic id.
     */
    private long gid;

    /**
     * Becomes the item's creation time in seconds; a null value is replaced by the current time
     * during conversion.
     */
    private Date addTime;

    private Date updateTime;

    /**
     * Poster's id; its decimal string is compared with the current user's id to set the item's
     * state.
     */
    private long uid;

    private long pageId;

    /**
     * Selects the dynamic type label in toDynamicItem.
     */
    private int ugcType;

    /**
     * Copied to the item as its photo id.
     */
    private long id;

    private int status;

    /**
     * Copied as the comment count and, when above zero, enables copying of the comments below.
     */
    private int commentLength;

    private long recUid;

    /**
     * Only index 0 (first) and, when the list has exactly two entries, index 1 (last) are read.
     */
    private List<Comment> firstAndLastComments;

    /**
     * Holds JSON text with "latitude" and "longitude" keys rather than a single number; an empty
     * string skips coordinate parsing.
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
     * Returns null when parsing fails, because the exception is printed and model keeps its
     * initial null; Gson also yields null for null or empty input.
     */
    public static UgcModel jsonToUgcModel(int ugcType, String jsonStr) {

        UgcModel model = null;
        Gson gson = new GsonWithTime().gson;

        Type t;

        try {
            switch (ugcType) {
                case 0:
                    // A TypeToken of the concrete class is needed so Gson builds that subclass;
                    // the abstract base cannot be instantiated.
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

                case 5:
                case 13:
                case 15:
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
                    t = new TypeToken<PlainUgcModel>() {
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
     * Empty concrete subclass so unlisted type codes still get an instantiable target that carries
     * only the shared fields.
     */
    private static class PlainUgcModel extends UgcModel {
    }

    /**
     * Does nothing for a null item. Any exception after that check is printed and ends the copy,
     * so the item keeps only the fields set before the failure.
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
            // Milliseconds are divided down to whole seconds, e.g. 1,700,000,000,123 ms gives
            // 1,700,000,000.
            if (this.getAddTime() != null)
                dynamicItem.setmCreateTime(this.getAddTime().getTime() / 1000);
            else
                dynamicItem.setmCreateTime(new Date().getTime() / 1000);

            // Ends with exactly one flag added, so the value is always 4 or 16.
            int state = 0;
            String postId = "";

            // The current user's id comes from LocalData when its instance exists, otherwise from
            // SystemInfos; with neither, postId stays empty, and since a long's string is never
            // empty the item gets 16.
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

            // If commentLength is positive but the list is null or empty, get(0) throws and the
            // outer catch ends the method before coordinates and type are set.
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
            // For example {"latitude":31.2,"longitude":121.5} sets both values; a missing key
            // leaves that coordinate untouched, and unparsable text is caught here so the type
            // label is still set.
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

            // Switches on the ugcType field, so a model whose field differs from the parse code
            // gets the label for its field value.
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

                case 15:
                    // Code 15 is parsed as MoodModel, which makes this cast hold; mobileExtType
                    // "2" gives the welcome label and any other value the state label.
                    MoodModel stateModel = (MoodModel) this;
                    if (stateModel.mobileExtType.equals("2")) {
                        dynamicItem.setDynamicType("type_welcome");
                    } else {
                        dynamicItem.setDynamicType("type_state");
                    }

                    break;

                case 11: //签到
                    dynamicItem.setDynamicType("type_location");
                    break;
                // Unlisted codes, including 6, fall back to the share label.
                default:
                    dynamicItem.setDynamicType("type_share");
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
