package emoji

import android.content.Context

import provider.FontQuery

/** Loads the emoji font that query names, with its metadata, from the provider. */
class FontMetadataLoader(val context: Context, val query: FontQuery)
