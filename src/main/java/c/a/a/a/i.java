package c.a.a.a;

/**
 * The component a settings request (c.a.a.a.n.g.a_2) is made for.
 */
public interface i {
}
