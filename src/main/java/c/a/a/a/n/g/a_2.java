package c.a.a.a.n.g;

/**
 * A settings request: the component it is for, the URL, the body, the listener and the HTTP
 * method (y sends with PUT).
 */
public class a_2 {

    protected final c.a.a.a.i client;
    protected final String url;
    protected final String body;
    protected final c.a.a.a.n.e.e_2 clientListener;
    protected final c.a.a.a.n.e.c_2 method;

    public a_2(c.a.a.a.i client, String url, String body, c.a.a.a.n.e.e_2 clientListener, c.a.a.a.n.e.c_2 method) {
        this.client = client;
        this.url = url;
        this.body = body;
        this.clientListener = clientListener;
        this.method = method;
    }
}
