/*
 * Gives the collection, post and section ad-asset readers of adtemplates names in this package.
 */
package adfields

typealias CollectionAdFields = adtemplates.CollectionAdFields
typealias PostAdFields = adtemplates.PostAdFields
typealias SectionAdFields = adtemplates.SectionAdFields
