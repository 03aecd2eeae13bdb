package com.zenlerel.appmanager;

/**
 * Values shared across the app: the file URI prefix, the app-info actions, the sort orders and the
 * permissions Android rates dangerous.
 */
public class Constants {

    public static final String FILE_PREFIX = "file://";

    // The action a row button sends the user to the app-info page for
    public enum AppInfoType {
        APP_INFO_TYPE_CLEAR,
        APP_INFO_TYPE_SD_CARD,
        APP_INFO_TYPE_PHONE,
        APP_INFO_TYPE_ENABLE,
        APP_INFO_TYPE_DISABLE
    }

    public enum SortType {
        SORT_TYPE_BY_NAME,
        SORT_TYPE_BY_SIZE
    }

    // Android's permissions of the dangerous protection level
    public static final String[] DANGEROUS_PERMISSIONS = {
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
            "android.permission.CAMERA",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.GET_ACCOUNTS",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "com.android.voicemail.permission.ADD_VOICEMAIL",
            "android.permission.USE_SIP",
            "android.permission.PROCESS_OUTGOING_CALLS",
            "android.permission.BODY_SENSORS",
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_WAP_PUSH",
            "android.permission.RECEIVE_MMS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
}
