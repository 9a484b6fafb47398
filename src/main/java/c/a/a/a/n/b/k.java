package c.a.a.a.n.b;

/**
 * A response a v builds its result from.
 */
public interface k {
}
