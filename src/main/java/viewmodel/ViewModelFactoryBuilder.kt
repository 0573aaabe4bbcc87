/*
 * Collects initializers in call order and wraps them in a ViewModelFactory. The array is copied at
 * build, so later additions do not reach a factory that is already built.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {

    private val factories = mutableListOf<Initializer<*>>()

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (CreationExtras) -> T) {
        factories.add(Initializer(clazz = clazz.java, initializer = initializer))
    }

    fun build(): ViewModelProvider.Factory =
            ViewModelFactory(*factories.toTypedArray())
}
