/*
 * Names AdQueryConfig, a slot's accepted banner sizes and promoted-content flag, AdSizeConfig
 * here.
 */
package adconfig

typealias AdSizeConfig = adquery.AdQueryConfig
