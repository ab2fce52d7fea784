/*
 * Sort document built by asc and desc, each taking several keys.
 */
package tech.ixnolio.eql;

public interface OrderBy extends QL {
	OrderBy asc(String... keys);

	OrderBy desc(String... keys);
}
