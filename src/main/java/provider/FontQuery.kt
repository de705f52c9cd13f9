package provider

/** A font request to a provider, which must be signed with one of the certificate sets. */
class FontQuery(
    val authority: String,
    val packageName: String,
    val query: String,
    val certificates: List<List<ByteArray>>
)
