/*
 * Hint document passed to the metaInfo, query and loadOne calls; it adds no methods to QL.
 */
package tech.ixnolio.eql;

public interface Hint extends QL {
}
