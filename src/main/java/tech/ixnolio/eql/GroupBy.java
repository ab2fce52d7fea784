package tech.ixnolio.eql;

/**
 * One "$group" stage; name is the output field, key the input field.
 */
public interface GroupBy extends QL {
	GroupBy distinct(String key);

	GroupBy distinct(String name, String key);

	GroupBy first(String name, String key);

	GroupBy last(String name, String key);

	GroupBy max(String name, String key);

	GroupBy min(String name, String key);

	GroupBy avg(String name, String key);

	GroupBy push(String name, String key);

	GroupBy sum(String name, String key);

	GroupBy count(String name, String key);
}
