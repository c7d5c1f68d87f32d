/*
 * Implements SecuraApi: each method builds a lambda setting GET and the full URL, then hands it
 * with String type data to a shared helper that sends the request and converts the body. The three
 * methods differ only in path.
 */
package ktor

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

internal class _SecuraApiImpl(private val _ktorfit: Ktorfit) : SecuraApi {
   /**
    * Built once per instance and shared by all three methods.
    */
   private val _helper = KtorfitConverterHelper(_ktorfit)

   override suspend fun getUpdateNotes(): String {
      val _callExtensionMethod: HttpRequestBuilder.() -> Unit = {
         method = HttpMethod.parse("GET")
         url {
            // Base URL and path are joined with no separator, so a base ending in api/ gives
            // api/public/update-notes; a missing trailing slash runs segments together.
            takeFrom(_ktorfit.baseUrl + "public/update-notes")
         }
      }

      // The !! turns a null result from the helper into a NullPointerException.
      return _helper.suspendRequest<String>(
         TypeData.createTypeData(
            typeInfo = typeInfo<String>()
         ),
         _callExtensionMethod,
      )!!
   }

   override suspend fun getLatestLauncherVersion(): String {
      val _callExtensionMethod: HttpRequestBuilder.() -> Unit = {
         method = HttpMethod.parse("GET")
         url {
            takeFrom(_ktorfit.baseUrl + "public/launcher-versions/latest")
         }
      }

      return _helper.suspendRequest<String>(
         TypeData.createTypeData(
            typeInfo = typeInfo<String>()
         ),
         _callExtensionMethod,
      )!!
   }

   override suspend fun getOnlinePlayerCount(): String {
      val _callExtensionMethod: HttpRequestBuilder.() -> Unit = {
         method = HttpMethod.parse("GET")
         url {
            takeFrom(_ktorfit.baseUrl + "public/online-players")
         }
      }

      return _helper.suspendRequest<String>(
         TypeData.createTypeData(
            typeInfo = typeInfo<String>()
         ),
         _callExtensionMethod,
      )!!
   }
}

fun Ktorfit.createSecuraApi(): SecuraApi = _SecuraApiImpl(this)
