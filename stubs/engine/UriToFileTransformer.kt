// Stand-in name: PictureSelector's UriToFileTransformEngine, as ChooseImageUtils names it (engine.UriToFileTransformer).
package engine

typealias UriToFileTransformer = com.luck.picture.lib.engine.UriToFileTransformEngine
