/*
 * Hands out sequential ids per dynamic type, stored in LocalData under "group_id_" plus the type.
 */
package com.meldeto.util;

import com.meldeto.data.LocalData;

/**
 * 按动态类型生成递增的组ID
 */
public class GroupIdManager {

    private LocalData mLocalData;
    private String mDynameicType;
    private String GROPU_ID = "group_id_";
    private int groupid;
    public GroupIdManager(LocalData mLocalData, String mDynameicType) {
        super();
        this.mLocalData = mLocalData;
        this.mDynameicType = mDynameicType;
    }

    /**
     * Returns the stored value, 0 when absent, and stores it plus one, so successive calls return
     * 0, 1, 2 and so on.
     */
    public int getGroupId() {
        groupid = mLocalData.getInt(GROPU_ID + mDynameicType, 0);
        mLocalData.putInt(GROPU_ID + mDynameicType, groupid + 1);

        return groupid;
    }

}
