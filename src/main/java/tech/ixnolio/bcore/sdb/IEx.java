package tech.ixnolio.bcore.sdb;

/**
 * Callback run by Sdb.sdb(...) on a borrowed connection or collection.
 */
@FunctionalInterface
public interface IEx<R, T> {
    R exec(T t) throws Exception;
}
