package com.garletro.clone.data.model

/** POST files 的响应：上传后的文件对象 */
data class FileObject(
    val id: String? = null,
    val filename: String? = null,
    val purpose: String? = null,
    val bytes: Long? = null
)
