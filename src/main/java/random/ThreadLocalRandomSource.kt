/*
 * Every random() call returns whatever storage.get() gives.
 */
package random

import java.util.Random

class ThreadLocalRandomSource : PlatformRandomSource() {

    private val storage = RandomStorage()

    override fun random(): Random = storage.get()

}
