// Stand-in name: PictureSelector's LocalMedia, as ChooseImageUtils names it (entity.MediaItem).
package entity

typealias MediaItem = com.luck.picture.lib.entity.LocalMedia
