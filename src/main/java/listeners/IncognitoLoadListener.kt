/*
 * IncognitoManager calls exactly one of these per check: onCache or onServer.
 */
package listeners

interface IncognitoLoadListener {
    fun onCache()
    fun onServer()
}
