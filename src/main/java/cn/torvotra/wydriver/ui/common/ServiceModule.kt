/*
 * Declares a contract for modules that can report their name.
 */
package cn.torvotra.wydriver.ui.common

interface ServiceModule
{
    fun name(): String
}
