package com.bravavo.apps.data.model

/**
 * A code other than 200 throws the server's message; 200 with null data also throws.
 */
fun <T> ApiResponse<T>.required(): T {
    if (code != 200) throw IllegalStateException(message)
    return data ?: throw IllegalArgumentException("服务器未返回数据")
}
