// Stand-in for the vendor's cloud-storage service (placeholder until the cloud-storage part is
// written): answers 404 to every path.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class StorageService {
    private final CloudState state;

    public StorageService(CloudState state) {
        this.state = state;
    }

    public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
