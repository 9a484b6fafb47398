package c.a.a.a.n.e;

/**
 * Listener handed to a request for its outcome.
 */
public interface e_2 {
}
