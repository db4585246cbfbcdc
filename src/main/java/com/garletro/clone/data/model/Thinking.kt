package com.garletro.clone.data.model

/** 思考模式：type 为 enabled / disabled。 */
data class Thinking(
    val type: String
)
