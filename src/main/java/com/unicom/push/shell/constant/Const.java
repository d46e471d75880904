/*
 * Shared constants: the JSON keys for UnipushInfo fields, time spans in milliseconds, and the
 * startupMode key with its three string values.
 */
package com.unicom.push.shell.constant;

/**
 * 常量
 */
public class Const {

    /**
     * UnipushInfo JSON字段key
     */
    public static final String UNIPUSHINFO_PUSHID = "pushId";

    /**
     * The values are the literal field names, so each must match the message JSON exactly.
     */
    public static final String UNIPUSHINFO_PUSHURL = "pushUrl";

    public static final String UNIPUSHINFO_PUSHTYPE = "pushType";

    public static final String UNIPUSHINFO_RESTYPE = "resType";

    public static final String UNIPUSHINFO_DISPLAYTYPE = "displayType";

    public static final String UNIPUSHINFO_SHOWTYPE = "showType";

    public static final String UNIPUSHINFO_DOWNLOADURL = "downloadUrl";

    public static final String UNIPUSHINFO_DOWNLOADCONTROL = "downloadControl";

    public static final String UNIPUSHINFO_PACKAGENAME = "packageName";

    public static final String UNIPUSHINFO_NAME = "name";

    public static final String UNIPUSHINFO_TITLE = "title";

    public static final String UNIPUSHINFO_ICONURL = "iconUrl";

    public static final String UNIPUSHINFO_DESC = "desc";

    public static final String UNIPUSHINFO_EXT = "ext";

    public static final String UNIPUSHINFO_VERSIONCODE = "versionCode";

    public static final String UNIPUSHINFO_VERSIONNAME = "versionName";

    public static final String UNIPUSHINFO_RESSIZE = "resSize";

    public static final String UNIPUSHINFO_LINKID = "linkId";

    /**
     * 时间的定义
     */
    public static final long ONE_SECOND = 1 * 1000L;

    /**
     * 60 × 1000 gives 60,000 ms, and ONE_HOUR below is 3,600,000 ms.
     */
    public static final long ONE_MINUTE = 1 * 60 * 1000L;

    public static final long ONE_HOUR = 1 * 60 * 60 * 1000L;

    /**
     * Evaluated left to right, the int product 1*24*60*60 is 86,400, far below int overflow. It is
     * then widened by 1000L, giving 86,400,000 ms.
     */
    public static final long ONE_DAY = 1 * 24 * 60 * 60 * 1000L;

    /**
     * startUpMode key值
     */
    public static final String STARTUP_MODE = "startupMode";

    /**
     * startUpMode key值对应的类型，依据自己
     */
    public static final String BASED_ON_SELF = "1";

    /**
     * startUpMode key值对应的类型，依据其他
     */
    public static final String BASED_ON_OTHER = "2";

    /**
     * startUpMode key值对应的类型，依据系统
     */
    public static final String BASED_ON_SYSTEM = "3";
}
