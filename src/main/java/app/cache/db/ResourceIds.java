/*
 * Exposes one string resource id as a package-visible constant.
 */
package app.cache.db;

/**
 * Ids of the resources that the library reads.
 */
final class ResourceIds {

    static final int checkString = R.string.check_string;
}
