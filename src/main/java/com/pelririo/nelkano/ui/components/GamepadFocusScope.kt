/*
 * Turns controller actions into focus moves across the targets registered in one navigation space.
 * Targets register and unregister by token, and the observable selected token marks where each
 * move starts. For a direction, action tries several strategies in turn, stopping at the first
 * that picks a target: the target's own adjust, its scroll group, its section group, its row
 * group, the next aligned row, then the nearest target by position. The FocusManager's own search
 * is a fallback in between. Every pick goes through focus, which records the token before
 * requesting focus.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import com.pelririo.nelkano.application.GamepadUiAction
import kotlin.math.abs

/** Owns one controller navigation space; targets register by token and the
 * selected token decides where the next action starts. */
internal class GamepadFocusScope {
    val token = Any()
    /**
     * Keeps registration order, so re-adding a token replaces its entry without moving it; ties in
     * the minBy searches below go to the earlier registered target.
     */
    private val targets = linkedMapOf<Any, GamepadFocusTarget>()
    /**
     * May hold a token that is no longer registered or whose target is disabled; action then
     * behaves as if nothing were selected.
     */
    var selected by mutableStateOf<Any?>(null)

    fun add(target: GamepadFocusTarget) { targets[target.token] = target }
    fun remove(target: GamepadFocusTarget) {
        targets.remove(target.token)
        // Clearing the selection makes the next directional action restart from first() instead of
        // a removed target.
        if (selected === target.token) selected = null
    }

    fun action(
        action: GamepadUiAction,
        focusManager: FocusManager,
        onBack: () -> Unit,
        onSection: (Int) -> Unit,
    ) {
        if (action == GamepadUiAction.BACK) {
            onBack()
            return
        }
        if (action == GamepadUiAction.PREVIOUS_SECTION ||
            action == GamepadUiAction.NEXT_SECTION
        ) {
            onSection(if (action == GamepadUiAction.PREVIOUS_SECTION) -1 else 1)
            return
        }
        // Null when nothing is selected, the selection was removed, or its target is disabled.
        val current = targets[selected]?.takeIf { it.enabled }
        if (action == GamepadUiAction.ACCEPT || action == GamepadUiAction.SECONDARY) {
            // Without a current target, accept and secondary act on the top-left target; with no
            // visible target they do nothing.
            val target = current ?: first() ?: return
            focus(target)
            // focus runs first, so the selection is already updated when the callback runs.
            if (action == GamepadUiAction.ACCEPT) target.activate?.invoke()
            else target.secondary?.invoke()
            return
        }
        // The first directional press with no current target only lands on the top-left target and
        // does not move from it.
        if (current == null) {
            first()?.let(::focus)
            return
        }
        // A target can consume a direction itself; a true result ends the move.
        if (current.adjust(action)) return

        val horizontal = action == GamepadUiAction.LEFT || action == GamepadUiAction.RIGHT
        val forward = action == GamepadUiAction.RIGHT || action == GamepadUiAction.DOWN
        // Only the four directions reach here in practice; any other value maps to Right.
        val tabFallback = when (action) {
            GamepadUiAction.UP -> FocusDirection.Up
            GamepadUiAction.DOWN -> FocusDirection.Down
            GamepadUiAction.LEFT -> FocusDirection.Left
            else -> FocusDirection.Right
        }

        val scrollGroup = current.scrollGroup
        // Vertical moves in a scroll group go to the group's next row. For lazy groups with no
        // visible next item, the FocusManager is asked so the list can bring in items not yet laid
        // out; non-lazy groups fall through.
        if (!horizontal && scrollGroup != null) {
            val next = nextInScrollGroup(current, scrollGroup, forward)
            if (next != null) {
                focus(next)
                return
            }
            if (
                scrollGroup.lazy &&
                focusManager.moveFocus(tabFallback)
            ) return
        }

        val currentRows = current.horizontalRows
        val currentSection = current.section
        if (currentSection != null &&
            // Horizontal moves inside a horizontally scrolling row stay with
            // that row instead of jumping between sections.
            (!horizontal || currentRows == null || !currentRows.scrollsHorizontally)
        ) {
            val next = nextInSections(current, action)
            if (next != null) {
                focus(next)
                return
            }
            // When the section search finds nothing, the move stops here unless the section allows
            // leaving the page; then it continues with geometric search.
            if (!currentSection.allowPageExit) return
        }

        // Geometric search needs on-screen bounds; a target without them cannot move.
        val currentBounds = current.bounds ?: return
        // Includes the current target itself, so each filter below excludes it explicitly or
        // through nearest.
        val candidates = visible()
        if (currentRows != null) {
            val local = candidates.filter {
                it.horizontalRows === currentRows && it !== current
            }
            // Passing rows makes nearest reject targets that do not overlap the current one
            // vertically, so sideways moves stay in the same line.
            val localPrimary = if (horizontal) {
                nearest(
                    current,
                    horizontal = true,
                    currentBounds = currentBounds,
                    forward = forward,
                    rows = currentRows,
                    candidates = local,
                )
            } else {
                // Picks the nearest row below or above within the row group, then the member whose
                // center x is closest.
                local
                    .filter { isNextRowFrom(it.bounds!!, currentBounds, forward) }
                    .rowTarget(currentBounds, forward) { it.bounds!! }
            }
            if (localPrimary != null) {
                focus(localPrimary)
                return
            }
            // A sideways move never leaves a row group. A scrolling row may still let the
            // FocusManager scroll further.
            if (horizontal) {
                if (currentRows.scrollsHorizontally) {
                    focusManager.moveFocus(tabFallback)
                }
                return
            }
            // Non-scrolling row groups try the FocusManager before the wider search; scrolling
            // ones defer it to the check before the last resort.
            if (!currentRows.scrollsHorizontally &&
                focusManager.moveFocus(tabFallback)
            ) return
        }

        // Example: left from a navigation target may reach another navigation target. Up or down
        // from it, or left from a plain target, only considers plain targets.
        val targetCandidates = candidates.filter {
            // Navigation targets are reached only by horizontal moves that
            // start on another navigation target; all other moves skip them.
            if (horizontal && current.navigation) it.navigation else !it.navigation
        }
        val alignedRows = if (horizontal) {
            null
        } else {
            // A 1 px tolerance applies: with the current bottom at 150, a candidate whose top is
            // 149.5 still counts as the next row down.
            targetCandidates
                .filter { isNextRowFrom(it.bounds!!, currentBounds, forward) }
                .rowTarget(currentBounds, forward) { it.bounds!! }
        }

        val primary = alignedRows ?: nearest(
            current = current,
            horizontal = horizontal,
            currentBounds = currentBounds,
            forward = forward,
            rows = currentRows,
            candidates = targetCandidates,
        )
        if (primary != null) {
            focus(primary)
            return
        }

        // Skip focus search where it was already tried above.
        val shouldTryFocusSearch = (horizontal || scrollGroup?.lazy != true) &&
            currentRows?.scrollsHorizontally != false
        // Skipped for vertical moves in lazy scroll groups, which tried it at the scroll-group
        // step, and for non-scrolling row groups, which tried it at the row-group step.
        if (shouldTryFocusSearch && focusManager.moveFocus(tabFallback)) return

        // Last resort: the same nearest search, now over all visible targets, navigation targets
        // included.
        nearest(
            current = current,
            horizontal = horizontal,
            currentBounds = currentBounds,
            forward = forward,
            rows = currentRows,
            candidates = candidates,
        )?.let(::focus)
    }

    /**
     * Null bounds and rects of 1 px or less are excluded, so callers may use bounds!! on the
     * result.
     */
    private fun visible(): List<GamepadFocusTarget> = targets.values.filter {
        it.enabled && it.bounds?.let { bounds ->
            bounds.right - bounds.left > 1f && bounds.bottom - bounds.top > 1f
        } == true
    }

    /** The first controller stop is the top-left visible target, preferring
     * targets that are not navigation targets. */
    private fun first(): GamepadFocusTarget? {
        val main = visible().filterNot { it.navigation }
        val source = main.ifEmpty { visible() }
        // Takes the topmost target's band and returns the leftmost target overlapping it. Example:
        // A spans y 10..50 at x 200 and B spans y 20..60 at x 0; A is topmost, B overlaps its
        // band, so B is chosen.
        return source.minByOrNull { it.bounds!!.top }?.bounds?.let { top ->
            source
                .filter { it.bounds!!.bottom > top.top && it.bounds!!.top < top.bottom }
                .minByOrNull { it.bounds!!.left }
        }
    }

    /**
     * The selection is set before requestFocus, so it already names the new target when the focus
     * request is made.
     */
    private fun focus(target: GamepadFocusTarget) {
        selected = target.token
        target.requestFocus()
    }

    private data class SectionTarget(
        val target: GamepadFocusTarget,
        val section: GamepadSection,
        val bounds: Rect,
    )

    private fun nextInSections(
        current: GamepadFocusTarget,
        action: GamepadUiAction,
    ): GamepadFocusTarget? {
        val section = current.section ?: return null
        val currentBounds = current.layoutBounds ?: return null
        /**
         * Uses layoutBounds rather than bounds and keeps only enabled targets of the same group,
         * other than the current one and larger than 1 px.
         */
        val sections = targets.values.mapNotNull { target ->
            val targetSection = target.section ?: return@mapNotNull null
            val bounds = target.layoutBounds ?: return@mapNotNull null
            if (
                target === current || !target.enabled ||
                targetSection.group != section.group ||
                bounds.width <= 1f || bounds.height <= 1f
            ) null else SectionTarget(target, targetSection.section, bounds)
        }
        val sameSection = sections.filter { it.section == section.section }

        if (action == GamepadUiAction.LEFT || action == GamepadUiAction.RIGHT) {
            val forward = action == GamepadUiAction.RIGHT
            // Sideways moves stay in the current section: the target must overlap the current one
            // vertically and lie more than 1 px ahead. Returning null here never crosses into
            // another section sideways.
            val rowLocal = sameSection.filter { candidate ->
                val dx = candidate.bounds.center.x - currentBounds.center.x
                candidate.bounds.bottom > currentBounds.top &&
                    candidate.bounds.top < currentBounds.bottom &&
                    if (forward) dx > 1f else dx < -1f
            }
            return rowLocal.minByOrNull {
                abs(it.bounds.center.x - currentBounds.center.x)
            }?.target
        }
        val down = action == GamepadUiAction.DOWN

        // Move to the next row of the current section before moving on to
        // the nearest section in the same direction.
        val rowsInCurrentSection = sameSection.filter {
            isNextRowFrom(it.bounds, currentBounds, down)
        }
        if (rowsInCurrentSection.isNotEmpty()) {
            return rowsInCurrentSection.rowTarget(currentBounds, down) { it.bounds }?.target
        }

        val forward = down
        /**
         * Picks the closest section index in the move direction. Example: from section 2 with
         * sections 0, 1 and 4 present, down picks 4 and up picks 1.
         */
        val next = sections.map { it.section }
            .filter { if (forward) it > section.section else it < section.section }
            .let { if (forward) it.minOrNull() else it.maxOrNull() } ?: return null
        return sections
            .filter { it.section == next }
            .rowTarget(currentBounds, forward) { it.bounds }?.target
    }

    /**
     * The 1 px slack lets rows that touch or barely overlap count as the next row.
     */
    private fun isNextRowFrom(
        rect: Rect,
        origin: Rect,
        down: Boolean,
    ) = if (down) rect.top >= origin.bottom - 1f else rect.bottom <= origin.top + 1f

    private fun <T> List<T>.rowTarget(
        origin: Rect,
        down: Boolean,
        bounds: (T) -> Rect,
    ): T? {
        // Down takes the candidate with the smallest top and up the one with the largest bottom.
        // All candidates overlapping that one vertically form the row, and the one closest to the
        // origin's center x wins.
        val row = (if (down) minByOrNull { bounds(it).top } else maxByOrNull { bounds(it).bottom })
            ?: return null
        val rowBounds = bounds(row)
        return filter { bounds(it).top < rowBounds.bottom && bounds(it).bottom > rowBounds.top }
            .minByOrNull { abs(bounds(it).center.x - origin.center.x) }
    }

    private fun nextInScrollGroup(
        current: GamepadFocusTarget,
        group: GamepadScrollGroup,
        down: Boolean,
    ): GamepadFocusTarget? {
        val currentBounds = current.layoutBounds ?: return null
        // Lazy groups consider only already-visible items; the caller falls
        // back to ordinary focus search after the last visible item.
        val source = if (group.lazy) visible() else targets.values.asSequence().asIterable()
        val row = source.filter {
            val bounds = it.layoutBounds
            it !== current && it.enabled && it.scrollGroup === group &&
                bounds != null && bounds.width > 1f && bounds.height > 1f &&
                isNextRowFrom(bounds, currentBounds, down)
        }
        return row.rowTarget(currentBounds, down) { it.layoutBounds!! }
    }

    private fun nearest(
        current: GamepadFocusTarget,
        horizontal: Boolean,
        currentBounds: Rect,
        forward: Boolean,
        rows: GamepadRows?,
        candidates: List<GamepadFocusTarget>,
    ): GamepadFocusTarget? = candidates
        .asSequence()
        .filter { it !== current }
        .mapNotNull { target ->
            val bounds = target.bounds!!
            val primary = if (horizontal) {
                bounds.center.x - currentBounds.center.x
            } else {
                bounds.center.y - currentBounds.center.y
            }
            // Candidates must lie more than 1 px ahead of the current center along the move axis.
            if (if (forward) primary <= 1f else primary >= -1f) return@mapNotNull null
            val secondary = abs(
                if (horizontal) bounds.center.y - currentBounds.center.y
                else bounds.center.x - currentBounds.center.x,
            )
            // Targets overlapping the current one across the movement axis
            // win over the rest; inside a row group, horizontal moves accept
            // only such aligned targets.
            val aligned = if (horizontal) {
                bounds.bottom > currentBounds.top && bounds.top < currentBounds.bottom
            } else {
                bounds.right > currentBounds.left && bounds.left < currentBounds.right
            }
            if (rows != null && horizontal && !aligned) return@mapNotNull null
            DirectionalTarget(
                target = target,
                aligned = aligned,
                distance = abs(primary) + secondary * if (aligned) 0.25f else 0.35f,
            )
        }
        .minWithOrNull(
            compareByDescending<DirectionalTarget> { it.aligned }
                .thenBy { it.distance },
        )?.target

    private data class DirectionalTarget(
        val target: GamepadFocusTarget,
        val aligned: Boolean,
        val distance: Float,
    )
}
