/*
 * Maps resource paths into one fixed composeResources folder held in MD, then reads their bytes or
 * resolves their URI through the Compose resources library.
 */
package apps.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  private const val MD: String = "composeResources/apps.composeapp.generated.resources/"

  /**
   * Suspends while reading; callers pass a path relative to MD, so "x.png" is read from MD
   * followed by "x.png".
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("${MD}${path}")

  public object array

  public object drawable

  public object font

  public object plurals

  public object string

  @InternalResourceApi
  public fun getUri(path: String): String = getResourceUri("$MD$path")
}
