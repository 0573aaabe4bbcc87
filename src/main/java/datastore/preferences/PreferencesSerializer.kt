/*
 * Parses a PreferenceMap protobuf from an input stream and reports malformed data as a DataStore
 * CorruptionException.
 */
package datastore.preferences

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.InputStream

/**
 * Reads a [PreferenceMap] from a stream.
 */
public class PreferencesSerializer {

    public companion object {

        @Throws(CorruptionException::class)
        public fun readFrom(input: InputStream): PreferenceMap {
            val preferencesProto = try {
                PreferenceMap.parseFrom(input)
            } catch (exception: InvalidProtocolBufferException) {
                // The parse error is kept as the cause, so callers that handle CorruptionException
                // can replace the corrupt file.
                throw CorruptionException(
                    "Unable to parse preferences proto.",
                    exception
                )
            }
            return preferencesProto
        }
    }
}
