/*
 * Renders a challenge in which the user picks items in order, either as a column of text buttons
 * or as a grid of coin tiles three to a row. The panel keeps no selection of its own. It receives
 * the ordered ids, works out each item's position from them, and reports taps through onToggle,
 * resets through onReset and new-challenge requests through onRefresh with the wanted
 * presentation. A lifecycle observer asks for a new challenge once the screen resumes after
 * expiry. The private helpers map rim and symbol strings to colours and a glyph, falling back to a
 * default for unknown keys.
 */
package com.cybetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The selected list holds item ids in tap order. While busy is true, every choice and every action
 * button is disabled. A presentation of exactly "text" gives the list layout, and any other value
 * gives the coin grid.
 */
@Composable
fun AuthCaptchaPanel(
    challenge: CaptchaChallenge,
    selected: List<String>,
    busy: Boolean,
    resetLabel: String,
    refreshLabel: String,
    textLabel: String,
    visualLabel: String,
    selectedLabel: String,
    onToggle: (String) -> Unit,
    onReset: () -> Unit,
    onRefresh: (String) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The flag is keyed on the token, so a new challenge starts unhandled. Under one token it
    // allows at most one expiry refresh, even if the screen resumes many times before a new token
    // arrives.
    var expiryHandled by remember(challenge.token) { mutableStateOf(false) }
    // Keying on owner and token re-registers the observer whenever either changes, so the lambda
    // always reads the current challenge. onDispose removes the old observer, so it is not left on
    // the lifecycle.
    DisposableEffect(lifecycleOwner, challenge.token) {
        // On resume, refresh once if the challenge has expired (expiresAt is in epoch seconds).
        val observer = LifecycleEventObserver { _, event ->
            if (
                event == Lifecycle.Event.ON_RESUME &&
                !expiryHandled &&
                challenge.expiresAt <= System.currentTimeMillis() / 1000
            ) {
                // The flag is set before calling onRefresh, so a resume that arrives before the
                // new token cannot fire a second refresh.
                expiryHandled = true
                // An expiry refresh keeps the current presentation.
                onRefresh(challenge.presentation)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            challenge.instruction,
            color = Color(0xFFD5E4F2),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        if (challenge.presentation == "text") {
            challenge.items.forEach { item ->
                CaptchaChoice(
                    item = item,
                    order = selected.indexOf(item.id),
                    selectedLabel = selectedLabel,
                    textMode = true,
                    enabled = !busy,
                    onToggle = onToggle,
                )
            }
        } else {
            // Seven items give rows of 3, 3 and 1.
            challenge.items.chunked(3).forEach { coinRow ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    coinRow.forEach { item ->
                        CaptchaChoice(
                            item = item,
                            order = selected.indexOf(item.id),
                            selectedLabel = selectedLabel,
                            textMode = false,
                            enabled = !busy,
                            onToggle = onToggle,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Padding short rows with weighted spacers keeps each tile one third wide. For
                    // example, a final row of one coin gets two spacers instead of stretching that
                    // coin across the row.
                    repeat(3 - coinRow.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CaptchaAction(resetLabel, !busy, onReset)
            CaptchaAction(refreshLabel, !busy) { onRefresh(challenge.presentation) }
            // This button names the other mode and requests it. From "text" it asks for "coins",
            // and from any other presentation it asks for "text".
            CaptchaAction(
                if (challenge.presentation == "text") visualLabel else textLabel,
                !busy,
            ) {
                onRefresh(if (challenge.presentation == "text") "coins" else "text")
            }
        }
    }
}

/**
 * An order of -1 means the item is not selected. A tap only reports the item id, and the caller
 * decides whether that selects or deselects it.
 */
@Composable
private fun CaptchaChoice(
    item: CaptchaItem,
    order: Int,
    selectedLabel: String,
    textMode: Boolean,
    enabled: Boolean,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val selected = order >= 0
    // With label "A", selectedLabel "picked" and order 1, the description is "A, picked 2". An
    // unselected item's description is just its label.
    val description = buildString {
        append(item.label)
        if (selected) append(", $selectedLabel ${order + 1}")
    }
    if (textMode) {
        Button(
            onClick = { onToggle(item.id) },
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .border(
                    2.dp,
                    if (selected) Color(0xFF22C55E) else Color(0xFF3D5670),
                    RoundedCornerShape(12.dp),
                )
                .semantics { contentDescription = description },
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (selected) Color(0xFF143046) else Color(0xFF122033),
                contentColor = Color(0xFFE8F1F8),
            ),
        ) {
            Text(item.label, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The early return keeps text mode out of the coin layout below.
        return
    }
    Column(
        modifier = modifier
            .clickable(enabled = enabled) { onToggle(item.id) }
            .semantics { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Two 76 dp circles sit in an 82 by 86 box, one at the bottom and one at the top. The
        // lower circle shows 10 dp beneath the face as the coin's edge, so the face must be drawn
        // after it to stay on top.
        Box(
            modifier = Modifier.size(82.dp, 86.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(coinEdge(item.rim)),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(Brush.radialGradient(coinMetal(item.rim)))
                    .border(
                        3.dp,
                        if (selected) Color(0xFF22C55E) else Color.White.copy(alpha = .55f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(symbolGlyph(item.symbol), color = metalInk(item.rim), fontSize = 15.sp)
                    Text(
                        item.value.toString(),
                        color = metalInk(item.rim),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            // The badge shows the one-based pick order in the top-end corner of the tile.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(18.dp)
                        .background(Color(0xFF22C55E), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        (order + 1).toString(),
                        color = Color(0xFF05210F),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // The rim label is drawn under the coin as plain text, outside the clickable face but
        // inside the clickable column.
        Text(item.rimLabel, color = Color(0xFFC5D4E4), fontSize = 11.sp)
    }
}

/**
 * Returns three stops for the face's radial gradient, from centre to rim. Any rim other than
 * "red", "blue" or "green", including an empty one, uses the else palette.
 */
private fun coinMetal(rim: String): List<Color> = when (rim) {
    "red" -> listOf(Color(0xFFFFD8CC), Color(0xFFF08A72), Color(0xFF7A241C))
    "blue" -> listOf(Color(0xFFE8F6FF), Color(0xFF7EC8F2), Color(0xFF15486E))
    "green" -> listOf(Color(0xFFE7FFE8), Color(0xFF7DDEA0), Color(0xFF145C38))
    else -> listOf(Color(0xFFFFF1C2), Color(0xFFF0C85A), Color(0xFF7A5412))
}

/**
 * This is the solid colour of the lower circle that forms the coin's visible edge. It uses the
 * same rim keys and the same fallback as coinMetal.
 */
private fun coinEdge(rim: String): Color = when (rim) {
    "red" -> Color(0xFF6A1C16)
    "blue" -> Color(0xFF0E3D62)
    "green" -> Color(0xFF0D4A2C)
    else -> Color(0xFF6A4510)
}

/**
 * This is the text colour for the glyph and value on the coin face. It is chosen per rim, with the
 * same fallback as the other helpers.
 */
private fun metalInk(rim: String): Color = when (rim) {
    "red" -> Color(0xFF4A120C)
    "blue" -> Color(0xFF083049)
    "green" -> Color(0xFF08321C)
    else -> Color(0xFF3A2608)
}

/**
 * A compact button shared by the reset, refresh and switch actions. The click handler is passed
 * through unchanged.
 */
@Composable
private fun CaptchaAction(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 34.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF18293B),
            contentColor = Color(0xFFD5E4F2),
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(label, fontSize = 12.sp)
    }
}

/**
 * Any symbol not listed here gets the default glyph.
 */
private fun symbolGlyph(symbol: String): String = when (symbol) {
    "square" -> "■"
    "star" -> "★"
    "triangle" -> "▲"
    "diamond" -> "◆"
    else -> "●"
}
