package co.uk.dralavan.compliance.utils;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpUtils {
    private HttpUtils() {}

    /**
     *
     * @param address
     * @return
     * @throws IOException any IO errors
     */
    public static CloseableHttpResponse runGetRequest(String address) throws IOException {
        // Each call builds a new default client, which the try block closes when the method
        // returns. The body is read into memory first, so the caller can still read it.
        try(CloseableHttpClient httpClient = HttpClients.createDefault()){
            HttpGet httpGet = new HttpGet(address);
            CloseableHttpResponse response = httpClient.execute(httpGet);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }
}
