/*
 * Forwards to ApiConfig, so it always follows the current base URL.
 */
package cn.torvotra.wydriver.net

import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.ApiService

object HttpManager {
    val apiService: ApiService get() = ApiConfig.apiService
}
