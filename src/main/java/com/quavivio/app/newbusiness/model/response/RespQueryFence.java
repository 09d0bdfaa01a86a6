/*
 * The outer class only holds FenceBean; it has no fields and does not extend RespBase, so it
 * carries no code or msg. Each FenceBean is a getter-only record of one fence: its owner, shape
 * type with its parameters as one string, alarm type, remark, on/off flag, creation time as text
 * and a phone number.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/**
 * The fence query answer of the newer API; each fence comes as a FenceBean.
 */
public class RespQueryFence implements Serializable {

    public static class FenceBean implements Serializable {
        private String id;
        private String userId;
        private int shapeType;
        private String shapeParam;
        private int alarmType;
        private String remark;
        private int validateFlag;
        private String createTime;
        private String phoneNum;

        public String getId() {
            return id;
        }

        public String getUserId() {
            return userId;
        }

        /** 1 circle, 2 polygon. */
        public int getShapeType() {
            return shapeType;
        }

        public String getShapeParam() {
            return shapeParam;
        }

        public int getAlarmType() {
            return alarmType;
        }

        public String getRemark() {
            return remark;
        }

        /** 1 on, 0 off. */
        public int getValidateFlag() {
            return validateFlag;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getPhoneNum() {
            return phoneNum;
        }
    }
}
