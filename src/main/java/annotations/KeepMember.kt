package annotations

/**
 * 标记在代码压缩与混淆时需保留的成员（名称与签名不变）。
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class KeepMember
