package enumnames

/** The Dart-side names of the platform channel's enum values (1-based). */
object EnumNames {
    /**
     * value 1 gives "DeviceOrientation.portraitUp". 0 or 5 throws IndexOutOfBoundsException.
     */
    @JvmStatic
    fun orientationName(value: Int): String =
        "DeviceOrientation." + listOf("portraitUp", "portraitDown", "landscapeLeft", "landscapeRight")[value - 1]

    /**
     * value 4 gives "SystemUiMode.edgeToEdge". Values outside 1..4 throw.
     */
    @JvmStatic
    fun uiModeName(value: Int): String =
        "SystemUiMode." + listOf("leanBack", "immersive", "immersiveSticky", "edgeToEdge")[value - 1]

    /** Light is 1 and dark is 2; 0 stays for "absent". */
    @JvmStatic
    fun parseBrightness(name: String): Int = when (name) {
        "Brightness.light" -> 1
        "Brightness.dark" -> 2
        else -> throw NoSuchFieldException("No such Brightness: $name")
    }

    @JvmStatic
    fun append(first: String, second: String): String = first + second
}
