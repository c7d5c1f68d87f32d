/*
 * Builds a new SecuraApi implementation bound to the given Ktorfit on each create call.
 */
package ktor

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider

public class _SecuraApiProvider: ClassProvider<SecuraApi> {
   override fun create(_ktorfit: Ktorfit): SecuraApi {
      return _SecuraApiImpl(_ktorfit)
   }
}
