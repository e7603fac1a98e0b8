/*
 * Shows a timed splash screen and then calls onSplashEnd. It picks one photo path at random,
 * decodes that photo off the main thread, and draws it in the top 80% of the screen, with a logo
 * and caption strip below. Once the bitmap exists, a single coroutine fades the photo, caption and
 * logo in while a slow zoom and pan runs in parallel. It then holds, fades the whole screen out,
 * and invokes the callback. All motion comes from three Animatable values that graphicsLayer
 * blocks read.
 */
package com.bravavo.apps.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import apps.composeapp.generated.resources.Res
import apps.composeapp.generated.resources.brand_logo

import com.bravavo.apps.ui.shared.SystemBars

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.painterResource

@Composable
fun SplashScreen(onSplashEnd: () -> Unit) {
    SystemBars(darkText = false, lightStatusBar = true)

    // The path is remembered, so a recomposition keeps the same photo instead of choosing a new
    // one.
    val photoPath = remember { splashPhotos.random() }
    // Strips the directory and the last extension, so "x/y/name.jpg" becomes "name". A part with
    // no '/' or '.' is left whole.
    val photoName = remember {
        photoPath.substringAfterLast('/').substringBeforeLast('.')
    }
    // The state is null until decoding on Dispatchers.Default finishes. Until then the photo box
    // shows only its solid background.
    val photo by produceState<ImageBitmap?>(null, photoPath) {
        value = withContext(Dispatchers.Default) {
            Res.readBytes(photoPath).decodeToImageBitmap()
        }
    }
    val reveal = remember { Animatable(0f) }
    val travel = remember { Animatable(0f) }
    val exit = remember { Animatable(1f) }
    // The effect below is keyed only on photo, so a new onSplashEnd lambda from recomposition does
    // not restart the sequence. The latest lambda is still the one called at the end.
    val currentEnd by rememberUpdatedState(onSplashEnd)

    // Runs with a null photo first and returns at once. It restarts when the decoded bitmap
    // arrives.
    LaunchedEffect(photo) {
        if (photo == null) return@LaunchedEffect
        // Let the decoded photo render for a couple of frames before animating.
        withFrameNanos {}
        withFrameNanos {}
        // The zoom and pan run concurrently in a child coroutine. The sequence after the two
        // frames is 950 + 1550 + 420 = 2920 ms, so this 3200 ms travel is still moving when the
        // callback fires.
        launch {
            travel.animateTo(1f, tween(3200, easing = LinearEasing))
        }
        reveal.animateTo(1f, tween(950, easing = FastOutSlowInEasing))
        delay(1550)
        exit.animateTo(0f, tween(420, easing = FastOutSlowInEasing))
        // Called only after the fade-out completes. If the effect is cancelled earlier, the
        // callback is never reached.
        currentEnd()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .graphicsLayer { alpha = exit.value }
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.80f)
                .clipToBounds()
                .background(Color(0xFF101820))
        ) {
            photo?.let { image ->
                Image(
                    bitmap = image,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            alpha = reveal.value
                            val smoothTravel = travel.value
                            // Travel from 0 to 1 shrinks the scale from 1.07 to 1.02. Because the
                            // scale stays above 1, the cropped image still covers the box while
                            // translationX moves it from -4 dp to +4 dp.
                            scaleX = 1.07f - smoothTravel * 0.05f
                            scaleY = scaleX
                            translationX = (smoothTravel - 0.5f) * 8.dp.toPx()
                        }
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(72.dp)
                    .graphicsLayer { alpha = reveal.value }
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.42f))
                        )
                    )
            )
            // Wrapping is off, so only explicit line breaks can produce a second line. A long name
            // is cut with an ellipsis.
            Text(
                text = photoName,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .fillMaxWidth(0.85f)
                    .padding(horizontal = 18.dp, vertical = 14.dp)
                    .graphicsLayer { alpha = reveal.value },
                color = Color.White.copy(alpha = 0.94f),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                textAlign = TextAlign.End
            )
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.20f)
                .background(Color.White)
        ) {
            // The logo takes 56% of the strip height, clamped to 40–104 dp. A 150 dp strip gives
            // 84 dp, while a 300 dp strip gives 168 dp, which is clamped to 104 dp.
            val logoHeight = (maxHeight * 0.56f).coerceIn(40.dp, 104.dp)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp)
                    .graphicsLayer { alpha = reveal.value },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This spacer and the one after the logo split the free height equally, centring
                // the logo above the caption.
                Spacer(Modifier.weight(1f))
                // The width follows from the height times the fixed ratio, so a 104 dp logo is
                // about 184.8 dp wide.
                Image(
                    painter = painterResource(Res.drawable.brand_logo),
                    contentDescription = "XINGHE Studio",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .height(logoHeight)
                        .aspectRatio(1.7768332f)
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "星河工作室曙光计算引擎\n提供云与AI服务",
                    color = Color(0xFF8A8F98),
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    letterSpacing = 1.5.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp)
                )
            }
        }
    }
}
