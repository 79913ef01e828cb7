// The library's example: an SSL 3.0 server and client over loopback. The README gives the commands
// that build the library, make the key with keytool, and run this file with the single-file launcher:
//   java -cp target/classes example/Echo.java target/server.p12 changeit
import com.ibm.sslight.SSLCert;
import com.ibm.sslight.SSLContext;
import com.ibm.sslight.SSLServerSocket;
import com.ibm.sslight.SSLSocket;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Vector;

public class Echo {
    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = args[1].toCharArray();
        try (InputStream in = new FileInputStream(args[0])) {
            store.load(in, password);
        }
        String alias = store.aliases().nextElement();
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) store.getKey(alias, password);
        SSLCert cert = new SSLCert(store.getCertificate(alias).getEncoded());

        // The server's chain and private key go into key ring 2: n, d, e, p, q, dP, dQ, qInv.
        SSLContext serverContext = new SSLContext();
        Vector<Object> keys = new Vector<>();
        keys.add(new Object[] {new SSLCert[] {cert}, new BigInteger[] {k.getModulus(), k.getPrivateExponent(),
            k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
            k.getCrtCoefficient()}});
        serverContext.setKeyRing(2, keys);

        // The client trusts that certificate through its site ring.
        SSLContext clientContext = new SSLContext();
        Vector<Object> sites = new Vector<>();
        sites.add(cert);
        clientContext.setKeyRing(SSLContext.SITE, sites);

        SSLServerSocket server = new SSLServerSocket(0, serverContext);
        Thread echo = new Thread(() -> {
            try (Socket s = server.accept(null)) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write((line + "\n").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        echo.start();

        SSLSocket client = new SSLSocket("127.0.0.1", server.getLocalPort(), clientContext, SSLSocket.CLIENT, null);
        OutputStream out = client.getOutputStream();
        out.write("hello over SSL 3.0\n".getBytes());
        String reply = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
        System.out.println("echoed: " + reply + " (" + client.getCipherSuite() + ")");
        client.close();
        echo.join();
        server.close();
    }
}
