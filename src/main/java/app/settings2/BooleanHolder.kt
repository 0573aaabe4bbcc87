/*
 * Option that holds one boolean fixed when it is constructed.
 */
package app.settings2

import app.options.Option

class BooleanHolder(private val enabled: Boolean) : Option
