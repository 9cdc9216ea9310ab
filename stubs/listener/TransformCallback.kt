// Stand-in name: PictureSelector's OnKeyValueResultCallbackListener, as ChooseImageUtils names it (listener.TransformCallback).
package listener

typealias TransformCallback = com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
