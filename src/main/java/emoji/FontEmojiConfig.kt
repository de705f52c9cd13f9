package emoji

/** The emoji configuration that takes its font from a font provider through loader. */
class FontEmojiConfig(val loader: FontMetadataLoader)
