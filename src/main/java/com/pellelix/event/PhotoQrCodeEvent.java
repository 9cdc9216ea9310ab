package com.pellelix.event;

/**
 * 图片二维码
 */
public class PhotoQrCodeEvent {

}
