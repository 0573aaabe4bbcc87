/*
 * Builds a view model by scanning its initializers for one whose class equals the requested class
 * exactly, then running that initializer's lambda with the extras. An initializer registered for a
 * superclass does not match a subclass request. If no class matches, it throws
 * IllegalArgumentException naming the requested class.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(private vararg val initializers: Initializer<*>): ViewModelProvider.Factory {

    public override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The last initializer registered for the class wins
        var viewModel: T? = null
        for (initializer in initializers) {
            if (initializer.clazz == modelClass) {
                viewModel = initializer.initializer.invoke(extras) as? T
            }
        }
        return viewModel ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
