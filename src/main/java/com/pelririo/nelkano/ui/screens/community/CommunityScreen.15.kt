package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.theme.NelkanoColors
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.delay

@Composable
private fun CommunityPostAge(createdAt: Long) {
    // Holds elapsed milliseconds, not a timestamp. Keyed on createdAt, so a new post restarts the
    // loop; the delay after each update keeps it refreshing once per minute boundary.
    val now by produceState(initialValue = Clock.System.now().toEpochMilliseconds() - createdAt, createdAt) {
        while (true) {
            value = Clock.System.now().toEpochMilliseconds() - createdAt
            // Wait until the age reaches the next full minute.
            delay(60_000L - (value.coerceAtLeast(0L) % 60_000L))
        }
    }
    LocalizedText(
        text = communityPostAgeLabel(now),
        color = NelkanoColors.muted,
        fontSize = 11.sp,
        lineHeight = 14.sp,
    )
}

/**
 * Floors to whole units. For example, 7_260_000 ms is 121 minutes, giving 2 hours and "Hace 2
 * horas". Negative ages, as from a future createdAt, read as "Ahora mismo".
 */
fun communityPostAgeLabel(ageMillis: Long): String {
    val age = (ageMillis / 60_000L)
    val hours = age / 60
    val days = hours / 24
    return when {
        age < 1 -> "Ahora mismo"
        age == 1L -> "Hace 1 minuto"
        hours == 0L -> "Hace $age minutos"
        hours == 1L -> "Hace 1 hora"
        days == 0L -> "Hace $hours horas"
        days == 1L -> "Hace 1 día"
        else -> "Hace $days días"
    }
}

private fun GameDescriptor.communityGame() = CommunityGame(
    id = "$systemId:${id.value}",
    title = title,
)

@Composable
private fun communityGameTitle(community: Community, game: CommunityGame?): String? =
    produceState(initialValue = game?.title, community, game) {
        // Shows the passed title at once, then replaces it with the loaded one. Load errors are
        // ignored and a null result clears it.
        value = game?.title
        if (game != null) {
            report({ value = community.loadGame(game)?.title }) { }
        }
    }.value

/**
 * Rethrows CancellationException so coroutine cancellation still propagates; every other Exception
 * goes to onError, with a fixed Spanish fallback when the message is null.
 */
internal suspend fun report(operation: suspend () -> Unit, onError: (String) -> Unit) {
    try {
        operation()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e.message ?: "Comprueba la conexión y vuelve a intentarlo.")
    }
}
