/*
 * Declares an abstract source of random ints. Its companion Default is itself a RandomSource that
 * forwards both calls to the platform default random from PlatformSupport.
 */
package random

import java.io.Serializable
import platform.PlatformSupport

public abstract class RandomSource internal constructor() {

    abstract fun nextInt(): Int
    abstract fun nextIntBelow(until: Int): Int

    companion object Default : RandomSource(), Serializable {
        private val defaultSource = PlatformSupport.implementation.defaultRandom()
        override fun nextInt(): Int = defaultSource.nextInt()
        override fun nextIntBelow(until: Int): Int = defaultSource.nextIntBelow(until)
    }
}
