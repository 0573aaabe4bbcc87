/*
 * Supplies the calling thread's ThreadLocalRandom as its Random.
 */
package app.random

import random.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : a_2() {

    override fun d(): Random {
        return ThreadLocalRandom.current()
    }
}
