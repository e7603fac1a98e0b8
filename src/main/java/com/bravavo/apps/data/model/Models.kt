package com.bravavo.apps.data.model

import kotlinx.serialization.Serializable

/**
 * The envelope of every API answer: code 200 on success, the server's message, and the data.
 */
@Serializable
data class ApiResponse<T>(
    val code: Int = 200,
    val message: String = "",
    val data: T? = null,
)

/**
 * A code other than 200 throws the server's message; 200 with null data also throws.
 */
fun <T> ApiResponse<T>.required(): T {
    if (code != 200) throw IllegalStateException(message)
    return data ?: throw IllegalArgumentException("服务器未返回数据")
}

@JvmName("requiredData")
fun <T> required(response: ApiResponse<T>): T = response.required()
