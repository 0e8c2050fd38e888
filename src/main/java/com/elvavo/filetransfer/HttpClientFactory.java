/*
 * Builds an HTTP/1.1 client whose scheme registry holds the standard http and https schemes plus
 * one scheme per stored file server allocation, using a connection manager meant for use from
 * several threads.
 */
package com.elvavo.filetransfer;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {
    public static HttpClient createClient(HttpParams httpParams) {

        // These settings are written into the caller's params object, which is also handed to the
        // connection manager and the client.
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(httpParams, true);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        List<MUMSInstanceAllocation> MFSAllocations = 
                ElvavoDatabase.Allocations.getAllocations(MUMSInstanceAllocation.Type.FS);
        
        // The defaults are registered before the allocations. An allocation with the same protocol
        // name and another port replaces the default, because the registry keeps one scheme per
        // name.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
        // add MFS protocol+port set
        for (MUMSInstanceAllocation ia : MFSAllocations) {
            String protocol = ia.getProtocol();

            if (protocol == null) {
                ElvavoLog.error("A MFS allocation with null protocol!!!");

            } else {
                int port = 0;

                try {
                    // A port that does not parse falls back to 80, whatever the protocol.
                    port = Integer.valueOf(ia.getPort());

                } catch (Exception e) {
                    port = 80;
                    ElvavoLog.error("Error on parse allocation port : " + ia.getPort(), e);
                }

                // http on 80 and https on 443 are skipped because the defaults already cover them.
                // https on 8443 re-registers https with port 8443 over SSL, and any other protocol
                // name gets a plain socket factory.
                if ("https".equalsIgnoreCase(protocol)) {
                    if (port != 443)
                        schemeRegistry.register(new Scheme(protocol, SSLSocketFactory.getSocketFactory(), port));

                } else if ("http".equalsIgnoreCase(protocol)) {
                    if (port != 80)
                        schemeRegistry.register(new Scheme(protocol, PlainSocketFactory.getSocketFactory(), port));

                } else {
                    schemeRegistry.register(new Scheme(protocol, PlainSocketFactory.getSocketFactory(), port));
                }
            }
        }

        ClientConnectionManager connMgr = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        DefaultHttpClient httpclient = new DefaultHttpClient(connMgr, httpParams);

        return httpclient;
    }
}
