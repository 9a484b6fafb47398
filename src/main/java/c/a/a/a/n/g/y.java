/*
 * Subclass of a_2 that passes client, url, body and listener straight to the parent constructor
 * and fixes its last argument to c_2.PUT.
 */
package c.a.a.a.n.g;

public class y extends a_2 {

    public y(c.a.a.a.i client,
                     String url,
                     String body,
                     c.a.a.a.n.e.e_2 clientListener) {
        super(client, url, body, clientListener, c.a.a.a.n.e.c_2.PUT);
    }
}
