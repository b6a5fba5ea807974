/*
 * Draws a bottom sheet whose caller-supplied content fills a box, with a header laid over its top
 * and an optional action row pinned to its bottom. The content is composed first, so both overlays
 * draw above it in the Box's stacking order. Behind the header sits a nearly opaque strip of the
 * sheet colour inside a blurred box, softening where scrolled content meets the header. The action
 * area's height and offset both depend on the bottom inset read from a composition local.
 */
package com.renrira.grass.core.design

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp

val grassScrollableSheetTopSpacer = 62.dp
val grassScrollableSheetBottomSpacer = 88.dp

private val GrassScrollableSheetActionBottomPadding = 16.dp
private val GrassScrollableSheetTopBlurHeight = 80.dp
private val GrassScrollableSheetTopBlurSurfaceHeight = 72.dp
/**
 * Shifts the 72dp surface up inside the 80dp blur box: centred it spans 4dp to 76dp, and after the
 * offset it spans -20dp to 52dp, leaving the lower 28dp without the surface.
 */
private val GrassScrollableSheetTopBlurSurfaceOffset = (-24).dp

@Composable
fun GrassScrollableBottomSheet(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    dismissible: Boolean = false,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit
) {
    val bottomInset = LocalGrassBottomSheetManagedBottomInset.current
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        content()

        Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .height(GrassScrollableSheetTopBlurHeight)
                    .fillMaxWidth()
                    .let { base ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            base.blur(32.dp)
                        } else {
                            base
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .height(GrassScrollableSheetTopBlurSurfaceHeight)
                        .offset(y = GrassScrollableSheetTopBlurSurfaceOffset)
                        .fillMaxWidth()
                        .background(GrassColors.bottomSheetColor.copy(alpha = 0.98f))
                )
            }

            GrassBottomSheetHeader(
                title = title,
                onClose = onClose
            )
        }

        if (actions != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(86.dp + 40.dp + bottomInset)
                    .offset(y = bottomInset)
                    .padding(
                        start = 22.dp,
                        top = 0.dp,
                        end = 22.dp,
                        bottom = GrassScrollableSheetActionBottomPadding
                    ),
                contentAlignment = Alignment.BottomCenter
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    contentAlignment = Alignment.Center
                ) {
                    actions()
                }
            }
        }
    }
}
