package c.a.a.a.n.e;

/**
 * HTTP method of a request.
 */
public enum c_2 {
    PUT
}
