/*
 * Empty FileProvider subclass; all its behaviour comes unchanged from FileProvider.
 */
package com.quatavio.modules.wechat;

import androidx.core.content.FileProvider;

public class MineFileProvider extends FileProvider {

}
