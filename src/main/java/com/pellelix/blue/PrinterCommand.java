package com.pellelix.blue;

/**
 * Picks the command language for built output; the connected printer must understand it.
 */
public enum PrinterCommand {
    ESC, //ESC命令方式
    TSC, //TSC命令方式
    CPCL //兼容CPCL命令方式
}
