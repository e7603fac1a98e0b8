package com.bravavo.apps.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, capture-free button and label contents used by the client screens.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsClientScreensKt {
    /**
     * Each key passed to composableLambdaInstance equals the number in its property name. False
     * means the lambda is untracked, which fits because no body reads outside values.
     */
    internal val `lambda$573626700`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(573626700, false, @Composable { _: RowScope ->
        Text(text = "重试连接")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The casts are unchecked. The declared function type must match the lambda's real arity,
     * including the Composer and Int parameters.
     */
    internal val `lambda$-1234764360`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1234764360, false, @Composable { _: RowScope ->
        Text(text = "官网下载")
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1351287963`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1351287963, false, @Composable { _: RowScope ->
        Text(text = "退出其他设备")
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1528945486`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1528945486, false, @Composable { _: RowScope ->
        Text(text = "注销账号")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This one has no RowScope receiver, so it fits plain composable slots such as a field label,
     * not button row content.
     */
    internal val `lambda$-1219589905`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1219589905, false, @Composable {
        Text(text = "当前密码")
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$-2061777226`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2061777226, false, @Composable { _: RowScope ->
        Text(text = "取消")
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1829768365`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1829768365, false, @Composable { _: RowScope ->
        Text(text = "上一页")
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2097705738`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2097705738, false, @Composable { _: RowScope ->
        Text(text = "下一页")
    }) as Function3<RowScope, Composer, Int, Unit>
}
