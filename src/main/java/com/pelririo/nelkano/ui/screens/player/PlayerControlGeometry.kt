/*
 * Turns each player control's relative anchor into a pixel rectangle [left, top, right, bottom]
 * for one canvas, density and orientation. controlRectangles drives the process: controlRectangle
 * sizes and centres every control, ordinary controls are pushed apart pairwise, and system buttons
 * are placed last so they avoid what is already there. System buttons still at a recognised
 * default position get a signed slot from defaultSystemSlot and are stacked into a left or right
 * rail by findRail and systemRail. The rest, and any rail that does not fit, fall back to
 * placeSystemButton's nearest free spot. Each placed rectangle joins a shared obstacle list, so
 * placement order decides which control yields.
 */
package com.pelririo.nelkano.ui.screens.player

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * defaultSystemSlot matches this id to give the messages button rail slot -3.
 */
const val PLAYER_MESSAGES_ID = "sys-messages"

/**
 * Profiles whose landscape system rail is sized and tried against the screen edge first; only the
 * first control's profile is checked against this set.
 */
private val landscapeSystemColumns = setOf("NDS", "N3DS", "PS1", "RPG_MAKER", "PSP", "GAMECUBE")

/**
 * The anchors built here are the reference defaultSystemSlot compares with, so changing them
 * changes which saved messages positions count as default.
 */
fun playerMessagesControl(profile: String): PlayerControl = PlayerControl(
    profile,
    PLAYER_MESSAGES_ID,
    "Mensajes",
    PlayerControlKind.SYSTEM_ACTION,
    "null",
    "MESSAGES",
    "",
    44f,
    44f,
    ControlPosition(0.915f, 0.35f, 1.0f, true),
    ControlPosition(0.955f, 0.35f, 1.0f, true)
)

/** Resuelve anclas relativas a píxeles respetando tamaño lógico, escala y pantalla. */
internal fun controlRectangles(
    controls: List<PlayerControl>,
    width: Int,
    height: Int,
    density: Float,
    portrait: Boolean,
    moduleDefaults: Map<String, ControlPosition> = emptyMap(),
    performanceBar: IntArray? = null
): Map<String, IntArray> {
    // A zero or negative canvas yields no rectangles at all, not even unmoved ones.
    if (width <= 0 || height <= 0) return emptyMap()
    // Every later step edits or replaces these arrays; a duplicate id keeps only the last
    // control's rectangle.
    val result = controls.associate { it.id to controlRectangle(it, width, height, density, portrait) }.toMutableMap()
    // These are the same IntArray instances stored in result, so the overlap pass below moves the
    // returned rectangles in place.
    val occupied = controls
        .filterNot { it.kind == PlayerControlKind.SYSTEM_ACTION }
        .map { result.getValue(it.id) }
        .toMutableList()
    // Minimum spacing between controls; at density 2 it is 8 px.
    val gap = (4 * density).roundToInt().coerceAtLeast(1)
    // An FPS control of system kind is neither an obstacle nor placed here, so it keeps its
    // anchored rectangle.
    val systemControls = controls.filter { it.kind == PlayerControlKind.SYSTEM_ACTION && it.action != PlayerControlAction.FPS }
    // Controles de sistema en su posición por defecto: los de ranura negativa van al riel
    // izquierdo y los de ranura positiva al derecho.
    val systemSlots = systemControls.mapNotNull { control ->
        defaultSystemSlot(control, portrait, moduleDefaults[control.id])?.let { control.id to it }
    }.toMap()
    // Sorting descending puts -1 at the top of the left rail, then -2, -3 and so on; equal slots
    // keep control order.
    val leftSystem = systemSlots.filterValues { it < 0 }.entries.sortedByDescending { it.value }.map { it.key }
    // The right rail runs 1, 2, 3, 4 from the top.
    val rightSystem = systemSlots.filterValues { it > 0 }.entries.sortedBy { it.value }.map { it.key }
    // El riel usa 44 dp como tamaño base; en horizontal se reduce el botón si la columna
    // no cabe en la altura disponible.
    val rootInset = ((if (portrait) 2 else 4) * density).roundToInt()
    // Column starts 9 dp down in portrait and 2 dp in landscape.
    val railTop = ((if (portrait) 9 else 2) * density).roundToInt()
    // Portrait only ever uses 44 dp; landscape may shrink to 40, 36 or 32 dp.
    var railSizeSteps = if (portrait) listOf(44) else listOf(44, 40, 36, 32)
    // Is false when the list is empty, because a null profile is never in the set.
    val rootHugsHorizontalEdge = !portrait && controls.firstOrNull()?.profile in landscapeSystemColumns
    // Only the full 44 dp size keeps the normal gap; smaller rails tighten to 2 dp.
    fun railGap(size: Int): Int = if (size == 44) gap else (2 * density).roundToInt().coerceAtLeast(1)
    // Size is chosen for the taller of the two columns so both sides share one button size.
    val availableForTwoColumns = max(leftSystem.size, rightSystem.size)
    // Example at density 2, landscape, four buttons, height 300: 44 gives 4*96-8+4=380, 40 gives
    // 336, 36 gives 304, and 32 gives 272, the first that fits. If none fits, 32 is used anyway.
    val railSize = railSizeSteps.firstOrNull { size ->
        val step = (size * density).roundToInt() + railGap(size)
        (step * availableForTwoColumns - railGap(size) + railTop) <= height
    } ?: railSizeSteps.last()
    // Drops larger sizes so findRail never tries a size already shown not to fit.
    if (rootHugsHorizontalEdge) {
        // En perfiles con columna lateral no se prueban tamaños mayores que el que cabe.
        railSizeSteps = railSizeSteps.filter { it <= railSize }
    }
    // Pixel width one rail column takes from its edge; it is passed on for each side that has rail
    // buttons.
    val stackedRightWidth = if (rootHugsHorizontalEdge) {
        rootInset + (railSize * density).roundToInt() + railGap(railSize)
    } else {
        0
    }

    // Separa los controles superpuestos, con un máximo de 64 pasadas.
    for (pass in 0 until 64) {
        // Tracks whether this pass moved anything; a pass with no moves ends the loop.
        var moved = false
        for (firstIndex in occupied.indices) for (secondIndex in firstIndex + 1 until occupied.size) {
            val first = occupied[firstIndex]
            val second = occupied[secondIndex]
            // Pairs already at least gap apart on either axis are left alone.
            if (first[2] + gap <= second[0] || second[2] + gap <= first[0] ||
                first[3] + gap <= second[1] || second[3] + gap <= first[1]
            ) continue
            // Axis 0 is horizontal, 1 vertical; direction -1 sends first toward lower coordinates
            // and second toward higher ones, and +1 the reverse.
            var bestLength = Int.MAX_VALUE
            var bestAxis = -1
            var bestDirection = 0
            listOf(0, 1).forEach { axis ->
                listOf(-1, 1).forEach { direction ->
                    val maximum = if (axis == 0) width else height
                    val origin = axis
                    // Total shift needed to leave gap between the two, e.g. first right 100, gap
                    // 8, second left 90 gives 18.
                    val overlap = if (direction < 0) first[origin + 2] + gap - second[origin] else second[origin + 2] + gap - first[origin]
                    // Room left before first plus after second (or the mirror) along that axis.
                    val available = if (direction < 0) first[origin] + maximum - second[origin + 2] else maximum - first[origin + 2] + second[origin]
                    // Options that would need more room than the screen leaves are skipped.
                    if (overlap <= 0 || overlap > available) return@forEach
                    // Keeps the cheapest separation; ties keep the earlier axis and direction.
                    if (overlap < bestLength) {
                        bestLength = overlap
                        bestAxis = axis
                        bestDirection = direction
                    }
                }
            }
            // Solo mueve overlays. Si la pantalla es demasiado pequeña, conservar el ancla de la fuente
            // es más estable que amontonar controles con una heurística global y opaca.
            if (bestAxis >= 0) {
                val maximum = if (bestAxis == 0) width else height
                // Room each rectangle has toward the edge it is pushed to.
                val firstSpare = if (bestDirection < 0) first[bestAxis] else maximum - first[bestAxis + 2]
                val secondSpare = if (bestDirection < 0) maximum - second[bestAxis + 2] else second[bestAxis]
                // First takes half, rounded up, if it has room.
                val firstShift = minOf(firstSpare, (bestLength + 1) / 2)
                // Second takes the rest up to its own room; whatever second cannot take goes back
                // to first.
                val secondShift = minOf(secondSpare, bestLength - firstShift)
                // Example: length 10, first spare 100, second spare 3 gives firstShift 5,
                // secondShift 3, spentFirst 7, so the 10 px are still covered.
                val spentFirst = firstShift + (bestLength - firstShift - secondShift)
                val firstMove = bestDirection * spentFirst
                val secondMove = bestDirection * secondShift
                // Both edges move together so width and height stay the same.
                first[bestAxis] += firstMove
                first[bestAxis + 2] += firstMove
                second[bestAxis] -= secondMove
                second[bestAxis + 2] -= secondMove
                moved = true
            }
        }
        // Up to 64 passes can run, because one move can create a new overlap with a third control.
        if (!moved) break
    }
    // Reserva el ancho del riel lateral para la distribución de cuatro botones.
    applyFourButtonLayout(controls, result, width, height, density, portrait, if (leftSystem.isEmpty()) 0f else stackedRightWidth / density, if (rightSystem.isEmpty()) 0f else stackedRightWidth / density)
    // Runs after separation and before system buttons, so those buttons avoid its result.
    stackRpgMakerShoulders(controls, result, density, portrait)
    // The performance bar, when given, blocks system buttons but is never moved itself.
    val occupiedWithSystem = (listOfNotNull(performanceBar) + occupied).toMutableList()
    // Los controles de sistema sin ranura por defecto buscan el hueco libre más cercano.
    systemControls.filterNot { it.id in leftSystem || it.id in rightSystem }.forEach { control ->
        place(result, occupiedWithSystem, control.id, placeSystemButton(result.getValue(control.id), occupiedWithSystem, width, height, gap))
    }
    // The left rail is placed first, so the right rail also avoids its buttons.
    listOf(leftSystem to false, rightSystem to true).forEach { (ids, onRight) ->
        if (ids.isNotEmpty()) {
            // Con columna lateral se prueba primero el riel junto al borde y después
            // desplazado hacia el centro.
            val splitAcrossWidth = if (rootHugsHorizontalEdge) {
                // The edge column is tried first at every size step, then shifted columns.
                findRail(railSizeSteps, density, ids, onRight, occupiedWithSystem, width, height, rootInset, railTop, gap, false)
                    ?: findRail(railSizeSteps, density, ids, onRight, occupiedWithSystem, width, height, rootInset, railTop, gap, true)
            } else {
                // En horizontal el riel puede desplazarse hacia el centro para evitar obstáculos.
                findRail(railSizeSteps, density, ids, onRight, occupiedWithSystem, width, height, rootInset, railTop, gap, !portrait)
            }.orEmpty()
            // When no rail fit, each button is placed alone, starting from its own column slot.
            ids.forEachIndexed { index, id ->
                val value = result.getValue(id)
                // Side length comes from the control's own rectangle, so a scaled button keeps its
                // scale here.
                val size = value[2] - value[0]
                val left = if (onRight) width - rootInset - size else rootInset
                // Example: railTop 4, size 88, gap 8 puts the third button (index 2) at top 196.
                val top = railTop + index * (size + gap)
                val desired = intArrayOf(left, top, left + size, top + size)
                // A button with no free spot is dropped from the result.
                val resolved = splitAcrossWidth[id] ?: placeSystemButton(desired, occupiedWithSystem, width, height, gap)
                place(result, occupiedWithSystem, id, resolved)
            }
        }
    }
    // Controls with no room are missing from the map; all others have a rectangle.
    return result
}

/**
 * A null value removes the control; otherwise its rectangle becomes an obstacle for every later
 * placement.
 */
private fun place(
    result: MutableMap<String, IntArray>,
    occupied: MutableList<IntArray>,
    id: String,
    value: IntArray?
) {
    if (value == null) result.remove(id) else {
        result[id] = value
        occupied += value
    }
}

/**
 * Returns the rail at the largest listed size that fits, or null when none does.
 */
private fun findRail(
    sizeSteps: List<Int>,
    density: Float,
    ids: List<String>,
    onRight: Boolean,
    occupied: List<IntArray>,
    width: Int,
    height: Int,
    rootInset: Int,
    railTop: Int,
    gap: Int,
    preferOuterColumn: Boolean
): Map<String, IntArray>? = sizeSteps.firstNotNullOfOrNull { size ->
    systemRail(ids, onRight, occupied, width, height, (size * density).roundToInt().coerceAtLeast(1), rootInset, (if (size == 44) gap else (2 * density).roundToInt().coerceAtLeast(1)), railTop, preferOuterColumn)
        .takeIf { it.isNotEmpty() }
}

/** Convierte un mismo punto/escala del editor a cada lienzo para posicionar igual en cualquier pantalla. */
internal fun controlRectangle(
    control: PlayerControl,
    width: Int,
    height: Int,
    density: Float,
    portrait: Boolean
): IntArray {
    // Anchor x and y are the control's centre as fractions of the canvas.
    val anchor = if (portrait) control.portrait else control.landscape
    // FPS and system buttons ignore their stored size and use fixed dp sizes.
    val (baseWidth, baseHeight) = when {
        control.action == PlayerControlAction.FPS -> 144f to 28f
        control.kind == PlayerControlKind.SYSTEM_ACTION -> 44f to 44f
        else -> control.width to control.height
    }
    // Scale and density apply to both sides; the result is at least 1 px.
    val elementWidth = (baseWidth * anchor.scale * density).roundToInt().coerceAtLeast(1)
    val elementHeight = (baseHeight * anchor.scale * density).roundToInt().coerceAtLeast(1)
    // Example: width 1000, x 0.5, element 88 gives left 456; clamping keeps it on screen, or at 0
    // if wider than the screen.
    val left = ((width * anchor.x) - elementWidth * 0.5f).roundToInt().coerceIn(0, (width - elementWidth).coerceAtLeast(0))
    val top = ((height * anchor.y) - elementHeight * 0.5f).roundToInt().coerceIn(0, (height - elementHeight).coerceAtLeast(0))
    // Rectangles are [left, top, right, bottom] in pixels, right and bottom exclusive.
    return intArrayOf(left, top, left + elementWidth, top + elementHeight)
}

/**
 * Returns null when the control is not at a recognised default, so it is placed as a free button
 * instead.
 */
private fun defaultSystemSlot(control: PlayerControl, portrait: Boolean, moduleDefault: ControlPosition?): Int? {
    val anchor = if (portrait) control.portrait else control.landscape
    if (control.id == PLAYER_MESSAGES_ID) {
        val messageDefault = playerMessagesControl(control.profile)
        val messageAnchor = if (portrait) messageDefault.portrait else messageDefault.landscape
        // Only an exact match to the messages default anchor earns the slot.
        return (-3).takeIf { matches(anchor, messageAnchor) }
    }
    // A module counts as default if it matches its given module default or the known built-in
    // position.
    if (control.id.startsWith("module:")) {
        val defaults = listOfNotNull(
            moduleDefault,
            // Posiciones conocidas de los módulos integrados.
            when (control.id) {
                "module:nelkano.multiplayer:multiplayer" -> ControlPosition(if (portrait) 0.915f else 0.955f, 0.27f, 1.0f, true)
                "module:nelkano.notes:system-notes" -> ControlPosition(if (portrait) 0.945f else 0.965f, 0.34f, 1.0f, true)
                else -> null
            }
        )
        // Multiplayer goes to the right rail at 4; every other module shares left slot -4.
        return (if (control.id == "module:nelkano.multiplayer:multiplayer") 4 else -4)
            .takeIf { defaults.any { candidate -> matches(anchor, candidate) } }
    }
    // Left slots are ordered -1 PAUSE, -2 STRETCH, -3 messages, -4 modules, -5 CAPTURE, -6
    // KEYBOARD or SCREEN_MODE; right slots are 1 FULLSCREEN, 2 SAVE, 3 LOAD, 4 multiplayer.
    if (!usesDefaultControlPosition(control, portrait)) return null
    // Negativos van al riel izquierdo y positivos al derecho; el valor absoluto fija el orden.
    return when (control.action) {
        PlayerControlAction.STRETCH -> -2
        PlayerControlAction.PAUSE -> -1
        PlayerControlAction.FULLSCREEN -> 1
        PlayerControlAction.SAVE -> 2
        PlayerControlAction.LOAD -> 3
        PlayerControlAction.CAPTURE -> -5
        // Both actions share -6 and keep their control order when sorted.
        PlayerControlAction.KEYBOARD, PlayerControlAction.SCREEN_MODE -> -6
        else -> null
    }
}

/**
 * Position needs to match within 1e-6 and scale exactly; the fourth anchor field is not compared.
 */
private fun matches(anchor: ControlPosition, expected: ControlPosition): Boolean =
    abs(anchor.x - expected.x) < 0.000001f && abs(anchor.y - expected.y) < 0.000001f && anchor.scale == expected.scale

/** Coloca los ids en una columna que no choque con los obstáculos; vacío si no cabe. */
private fun systemRail(
    ids: List<String>,
    onRight: Boolean,
    occupied: List<IntArray>,
    width: Int,
    height: Int,
    size: Int,
    inset: Int,
    gap: Int,
    preferredTop: Int,
    preferOuterColumn: Boolean = false
): Map<String, IntArray> {
    // Buttons within one candidate are not tested against each other; the step spacing keeps them
    // apart.
    if (ids.isEmpty()) return emptyMap()
    val step = size + gap
    // Highest top at which the whole column, minus the trailing gap, still fits.
    val topLimit = height - (ids.size * step - gap)
    if (topLimit < 0) return emptyMap()
    val startTop = preferredTop.coerceIn(0, topLimit)
    // Extra columns sit just past an obstacle's inner edge, e.g. on the right with width 1000 and
    // obstacle left 800, inset 200 plus gap; they must stay on this side's half.
    val columnInsets = if (preferOuterColumn) {
        occupied.map { obstacle -> (if (onRight) width - obstacle[0] else obstacle[2]) + gap }
            .filter { it >= inset && it <= width / 2 - size }
            .sorted()
    } else {
        emptyList()
    }
    // Top choices are the preferred top, 0, and just below each obstacle.
    val tops = (listOf(startTop, 0) + occupied.map { it[3] + gap }).distinct().filter { it in 0..topLimit }
    // Columns are tried edge first, then the nearest shifted column, and tops in list order; the
    // first clear layout wins.
    val horizontalInsets = (listOf(inset, 0) + columnInsets).distinct()
    for (columnInset in horizontalInsets) for (top in tops) {
        val left = if (onRight) width - columnInset - size else columnInset
        val candidate = ids.mapIndexed { index, id ->
            val y = top + index * step
            id to intArrayOf(left, y, left + size, y + size)
        }
        if (candidate.all { (_, rect) ->
                rect.fits(width, height) && occupied.none { it.intersects(rect, gap) }
            }
        ) return candidate.toMap()
    }
    // Empty means no clear layout, which tells findRail to try the next size.
    return emptyMap()
}

/**
 * True when the rectangle lies fully inside the canvas.
 */
private fun IntArray.fits(width: Int, height: Int): Boolean = this[0] >= 0 && this[1] >= 0 && this[2] <= width && this[3] <= height
/**
 * True when the rectangles come closer than gap on both axes; exactly gap apart counts as clear.
 */
private fun IntArray.intersects(other: IntArray, gap: Int): Boolean =
    this[0] < other[2] + gap && other[0] < this[2] + gap && this[1] < other[3] + gap && other[1] < this[3] + gap

/** Mantiene el ancla si cabe; si no, busca el lugar libre más cercano. */
internal fun placeSystemButton(
    desired: IntArray,
    obstacles: List<IntArray>,
    width: Int,
    height: Int,
    gap: Int
): IntArray? {
    // Size is kept; only the position may change.
    val buttonWidth = desired[2] - desired[0]
    val buttonHeight = desired[3] - desired[1]
    fun free(value: IntArray): Boolean = value.fits(width, height) && obstacles.none { previous ->
        value[0] < previous[2] + gap && previous[0] < value[2] + gap &&
            value[1] < previous[3] + gap && previous[1] < value[3] + gap
    }
    // The requested position wins whenever it is clear.
    if (free(desired)) return desired
    // A button larger than the canvas can never fit anywhere.
    if (buttonWidth > width || buttonHeight > height) return null
    val maxLeft = width - buttonWidth
    // Candidate lefts: the desired one, both edges with and without gap, and flush beside each
    // obstacle.
    val leftCandidates = (listOf(desired[0], gap, maxLeft - gap, 0, maxLeft) +
        obstacles.flatMap { listOf(it[0] - buttonWidth - gap, it[2] + gap) }).distinct().filter { it in 0..maxLeft }
    val maxTop = height - buttonHeight
    // Same candidate set vertically.
    val topCandidates = (listOf(desired[1], gap, maxTop - gap, 0, maxTop) +
        obstacles.flatMap { listOf(it[1] - buttonHeight - gap, it[3] + gap) }).distinct().filter { it in 0..maxTop }
    // Tries every left and top pair and keeps the clear one with the smallest Manhattan distance;
    // ties go to the earlier candidate, and null means none is clear.
    return leftCandidates.flatMap { left ->
        topCandidates.map { top -> intArrayOf(left, top, left + buttonWidth, top + buttonHeight) }
    }.filter(::free).minByOrNull { abs(it[0] - desired[0]) + abs(it[1] - desired[1]) }
}
