/*
 * Names the events that pass between the React Native side and the native side. String constants
 * are event names. Int constants are the values some events carry, and each int belongs to the
 * event declared just above it. Both sides must use the same strings, or an event is sent but
 * never matched.
 */
package com.pellelix.consts;

/**
 * RN 与 Android 通信的事件
 */
public interface RNEvent {

    /**
     * 关闭RN网络错误视图
     */
    String APP_NET_CONNECT = "APP_NET_CONNECT";
    /**
     * 播放视频 播放状态：PLAYING：播放中 PAUSE:暂停 STOP:停止
     */
    String VIDEO_PLAY_STATE = "VIDEO_PLAY_STATE";
    /**
     * Values carried with VIDEO_PLAY_STATE: for example, 2 means the video is paused.
     */
    int PLAYING = 1;
    int PAUSE = 2;
    int STOP = 3;

    /**
     * 按下物理按键返回
     */
    String OIL_BACK = "OIL_BACK";

    String PAY_RESULT = "PAY_RESULT";

    String QR_CODE_RESULT = "QR_CODE_RESULT";

    /**
     * 地图缩放层级
     */
    String MAP_ZOOM_LEVEL = "MAP_ZOOM_LEVEL";

    /**
     * 地图上点击点的经纬度
     */
    String MAP_TAP_POSITION = "MAP_TAP_POSITION";

    /**
     * 页面开关控制
     */
    String PAGE_CONTROL = "PAGE_CONTROL";
    /**
     * The only value defined for PAGE_CONTROL: asks for the page to be closed.
     */
    int PAGE_CONTROL_EXIT = 1;

    /**
     * RN初始化完成
     */
    String APP_INIT_COMPLETE = "APP_INIT_COMPLETE";

    /**
     * 轨迹车辆动画播放进度
     */
    String MAP_TRACK_CAR_PROGRESS = "MAP_TRACK_CAR_PROGRESS";

    /**
     * 改变服务
     */
    String CHANGE_HOST = "CHANGE_HOST";

    /**
     * 位置
     */
    String LOCATION_RESULT = "LOCATION_RESULT";

    /**
     * 录像文件结果
     */
    String RECORD_FILE_RESULT = "RECORD_FILE_RESULT";

    /**
     * 水印相机
     */
    String USER_WATER_CAMERA = "USER_WATER_CAMERA";

    /**
     * 监控标记点击
     */
    String MAP_MONITOR_MARKER_CLCIK = "MAP_MONITOR_MARKER_CLCIK";

    /**
     * 轨迹标记点击
     */
    String EVENT_TRACK_MARKER_CLICK = "EVENT_TRACK_MARKER_CLICK";
}
