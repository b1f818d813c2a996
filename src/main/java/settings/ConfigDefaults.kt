package settings

class DefaultsBuilder {
    @JvmField
    var values: MutableMap<String?, String?> = HashMap()
}

/** An immutable copy of the builder's defaults. */
class ConfigDefaults(builder: DefaultsBuilder) {
    /**
     * toMap copies, so later builder changes do not reach these defaults; null keys and values are
     * kept.
     */
    @JvmField
    val values = builder.values.toMap()
}
