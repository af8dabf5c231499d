/*
 * Carries a server error code and its message as an unchecked exception.
 */
package cn.torvotra.wydriver.net

class ApiException(val code: Int, msg: String) : RuntimeException(msg)
