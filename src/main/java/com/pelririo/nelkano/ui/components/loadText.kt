package com.pelririo.nelkano.ui.components

/** Text loader. Reads the text at the path and splits it into pages; failures are kept in the result. */
internal suspend fun loadText(
    path: String,
    reader: LegalTextReader
): LegalTextLoad = LegalTextLoad(
    path = path,
    result = runCatching {
        // A read or paging failure is kept as a failed result with its path.
        legalTextPages(reader.read(path))
    }
)
