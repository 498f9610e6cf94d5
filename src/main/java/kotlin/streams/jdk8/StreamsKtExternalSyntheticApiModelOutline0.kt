package kotlin.streams.jdk8

import java.time.Duration
import java.util.StringJoiner

// Outlined calls to platform APIs that may be missing on older runtimes.
object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getFromCache(cache: ClassValue<*>, type: Class<*>): Any? {
        // Computes the value once per class; later calls return the cached value.
        return cache.get(type)
    }

    @JvmStatic
    fun durationOfMillis(millis: Long): Duration {
        return Duration.ofMillis(millis)
    }

    @JvmStatic
    fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
        // An empty joiner yields prefix plus suffix.
        return StringJoiner(delimiter, prefix, suffix)
    }
}
