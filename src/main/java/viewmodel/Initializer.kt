/*
 * Pairs a view model class with the lambda that builds it from CreationExtras.
 */
package viewmodel

import androidx.lifecycle.ViewModel

class Initializer<T : ViewModel>(
        val clazz: Class<T>,
        val initializer: (CreationExtras) -> T)
