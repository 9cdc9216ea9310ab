// Stand-in name: PictureSelector's OnResultCallbackListener, as ChooseImageUtils names it (listener.SelectionResultCallback).
package listener

typealias SelectionResultCallback<T> = com.luck.picture.lib.interfaces.OnResultCallbackListener<T>
