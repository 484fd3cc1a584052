/*
 * Names the brand-safety keys AdRequestParams; buildTargeting sends their urls as bs_urls.
 */
package adtargeting

typealias AdRequestParams = adutil.BrandSafetyKeys
