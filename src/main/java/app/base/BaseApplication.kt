/*
 * An Application subclass with no behaviour of its own, open for subclasses.
 */
package app.base

import android.app.Application

open class BaseApplication : Application()
