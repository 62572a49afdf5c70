/*
 * Calls the app's two fetch tasks against the test server and against broken endpoints, and checks
 * what each returns: the catalogue grouped into categories, a product's time list, and null or an
 * empty list when the read fails. RetrieveProductsTask is run through execute and waited on with
 * get. RetrieveTimesTask's doInBackground is called directly on the test thread. The two tasks do
 * not fail the same way on a body that is not JSON.
 */
package edu.valdezo.ssec.realearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Constants;
import edu.valdezo.ssec.librealearth.Product;
import edu.valdezo.ssec.librealearth.RetrieveProductsTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** How the app reads the server's catalogue and times, and what it makes of a failed read. */
public class ServerDataTest extends AppTestBase {

    @Test
    public void productsAreGroupedIntoCategoriesInFirstSeenOrder() throws Exception {
        List<String> groups = new ArrayList<>();
        // get blocks until the task finishes, so the catalogue is complete before the loop reads
        // it.
        for (Category c : new RetrieveProductsTask().execute(Constants.REALEARTH_SERVER + "/api/products?exclude=times").get()) {
            StringBuilder sb = new StringBuilder(c.getName() + ":");
            for (Product p : c.getProducts()) {
                sb.append(' ').append(p.getProductId());
            }
            groups.add(sb.toString());
        }
        // A product in several categories appears in each, so sst is under both Global and Ocean.
        // Categories keep the order in which the server first names them.
        assertEquals(Arrays.asList("Global: globalir globalvis sst", "Ocean: sst", "Weather: nexrad",
                "Land: snowcover ndvi"), groups);
    }

    @Test
    public void timesComeNewestFirstAtMost24() {
        // doInBackground is called directly, so the fetch runs on the test thread with no executor
        // involved.
        List<String> times = new RetrieveTimesTask(null).doInBackground(Constants.REALEARTH_SERVER + "/api/products?products=globalir");
        // The server's half-hourly times are cut to 24, newest first: 14:30 down to 03:00 is 23
        // steps of 30 minutes.
        assertEquals(24, times.size());
        assertEquals("20261215.143000", times.get(0));
        assertEquals("20261215.030000", times.get(23));
    }

    @Test
    public void anUnreachableServerGivesNoLists() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port number with no listener, so
        // a connection to it should be refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String base = "http://localhost:" + port;
        // Both tasks answer a failed connection with null, not an empty list.
        assertNull(new RetrieveProductsTask().execute(base + "/api/products?exclude=times").get());
        assertNull(new RetrieveTimesTask(null).doInBackground(base + "/api/products?products=globalir"));
    }

    @Test
    public void aBodyThatIsNotJsonGivesNoData() throws Exception {
        String page = Constants.REALEARTH_SERVER + "/api/info?products=globalir&body=yes";
        assertNull(new RetrieveProductsTask().execute(page).get());
        // Here the tasks differ: the catalogue is null, while the time list is empty rather than
        // null.
        assertEquals(Collections.emptyList(), new RetrieveTimesTask(null).doInBackground(page));
    }

    @Test
    public void aBodyCutShortGivesNoCatalogue() throws Exception {
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    // Reads header lines up to the blank line that ends them; a request body, if
                    // any, is left unread.
                    while (!request.readLine().isEmpty()) {
                        // up to the end of the request's headers
                    }
                    OutputStream out = client.getOutputStream();
                    // Content-Length promises 1000 bytes, but only an unfinished JSON array is
                    // sent, and leaving the try closes the socket, so the stream ends early.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n[{\"id\": \"globalir\"".getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // The truncated read must give null, not a partial catalogue holding globalir.
            assertNull(new RetrieveProductsTask().execute("http://localhost:" + cut.getLocalPort() + "/api/products").get());
        }
    }
}
