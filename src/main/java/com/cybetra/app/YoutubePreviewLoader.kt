package com.cybetra.app

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Any exception from the decode becomes null.
 */
fun loadYoutubePreviewBitmap(url: String): ImageBitmap? =
    runCatching { youtubePreviewBitmap(url) }.getOrNull()
