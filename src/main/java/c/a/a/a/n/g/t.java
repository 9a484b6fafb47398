package c.a.a.a.n.g;

/**
 * The settings a v builds from a response and its JSON body.
 */
public class t {
}
