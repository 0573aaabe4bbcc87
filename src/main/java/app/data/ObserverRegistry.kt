/*
 * Keeps a list of observers and ignores duplicates. notifyObservers loops over a copy, so an
 * observer can remove itself inside onChanged without a ConcurrentModificationException.
 */
package app.data

object ObserverRegistry {
    private val observers = ArrayList<Observer>()

    fun interface Observer {
        fun onChanged()
    }

    fun addObserver(observer: Observer) {
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    fun notifyObservers() {
        for (observer in ArrayList(observers)) {
            observer.onChanged()
        }
    }
}
