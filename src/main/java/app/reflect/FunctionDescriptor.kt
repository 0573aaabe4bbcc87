package app.reflect

import app.core.Invokable

/**
 * Descriptor of a function together with its modifiers.
 */
interface FunctionDescriptor<R> : CallableDescriptor<R>, Invokable<R> {

    val isExternal: Boolean

    val isInfix: Boolean

    val isInline: Boolean

    /**
     * Returns true if the function has the `operator` modifier applied.
     */
    val isOperator: Boolean

    /**
     * Redeclared with override so the suspend flag sits beside the other function modifiers.
     */
    override val isSuspend: Boolean

}
