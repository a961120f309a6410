/*
 * Renders one catalog module as a full-width, bordered row with a thumbnail, name, optional tester
 * tag, summary, install or update status, an unavailable-download note and a trailing chevron. The
 * lazy list calls the instance with a row index, which picks the module from items. Installed
 * state comes from matching statuses by id. A click and gamepad activation both run the same
 * remembered callback, which hands the module to onOpen.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelririo.nelkano.application.CatalogModule
import com.pelririo.nelkano.application.ModuleCatalogState
import com.pelririo.nelkano.sdk.ModuleStatus
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_chevron
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

// Row content for a single catalog entry, shown inside the catalog's lazy list.
class CatalogItemContent(
    private val items: List<CatalogModule>,
    private val statuses: List<ModuleStatus>,
    private val onOpen: (CatalogModule) -> Unit,
    private val openModuleLabel: String,
    private val state: ModuleCatalogState,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // index must lie in 0 until items.size, or the lookup throws IndexOutOfBoundsException.
    val item = items[index]
    // Installed status of this module, if it is installed at all
    val status = statuses.firstOrNull {
       // Matches the descriptor id's value against the catalog id, and the first match wins if ids
       // repeat. No match leaves status null, which hides the status line below.
       it.descriptor.id.value == item.id
    }
    // Keyed on onOpen and item, so the lambda is rebuilt only when either changes. gamepadFocus
    // and clickable then share one stable instance.
    val openModule = remember(onOpen, item) {
       { onOpen(item) }
    }
    Row(modifier = Modifier
        .fillMaxWidth()
        .clip(SkinShape(8.dp))
        .background(NelkanoColors.surface)
        .border(1.dp, NelkanoColors.border, SkinShape(8.dp))
        .gamepadFocus(openModule)
        .clickable(role = Role.Button, onClick = openModule)
        .semantics(mergeDescendants = true) {
       // Because descendants are merged, the row reads as a single accessibility node. For
       // example, the label "Open" and the name "Maps" give "Open Maps".
       contentDescription = "$openModuleLabel ${item.name}"
    }
        .padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
       CatalogThumbnail(item, state.thumbnails, modifier = Modifier.size(48.dp))
       Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
          LocalizedText(text = item.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
          // The tag shows only for an exact, case-sensitive match on "tester".
          if (item.access == "tester") {
             LocalizedText(text = "Tester", color = NelkanoColors.primary,
                fontSize = 12.sp)
          }
          LocalizedText(text = item.summary, color = NelkanoColors.muted,
             fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
          if (status != null) {
             val text: String
             // catalogHasUpdate decides both the label and its color, and it is called once for
             // each with the same arguments. An update shows in the primary color, and a plain
             // install shows muted.
             if (item.catalogHasUpdate(status)) {
                text = "Actualizaci\u00f3n disponible"
             } else {
                text = "Instalado"
             }
             val color: Color
             if (item.catalogHasUpdate(status)) {
                color = NelkanoColors.primary
             } else {
                color = NelkanoColors.muted
             }
             LocalizedText(text = text, color = color,
                 fontSize = 12.sp)
          }
          // This check does not depend on status, so an installed module can show both its status
          // line and this note.
          if (!(item.available)) {
             LocalizedText(text = "Descarga no disponible",
                 color = NelkanoColors.muted, fontSize = 12.sp)
          }
       }
       // The null label leaves the chevron with no description of its own.
       InterfaceIcon(resource = Res.drawable.ui_chevron, label = null, modifier = Modifier.size(20.dp),
          tint = NelkanoColors.muted)
    }
  }
}
