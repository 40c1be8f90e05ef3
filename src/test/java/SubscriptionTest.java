/*
 * Runs the MRC server script as its own Java process on a free port, boots the game with the
 * subscription check on, and captures System.out to read the game's log. The game must request the
 * configured URL with the device id added as subNo, and leave when the answer is expired. With the
 * server then stopped, a direct check returns false and logs a connection failure.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;

/** EnableMRC: the game asks the subscription server at start and leaves unless it says valid. */
public class SubscriptionTest {

    @Test
    public void theStandInRefusesAndNoServerFailsAndEachTimeTheGameLeaves() throws Exception {
        // Binding port 0 and closing the socket gives a free port number for the server.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MrcServer.java", String.valueOf(port))
            .redirectErrorStream(true).start();
        BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            assertTrue(serverOut.readLine().startsWith("listening"));
            Emulator.boot("EnableMRC: ON", "MRC-URL: http://127.0.0.1:" + port + "/mrc?app=RaceOfDeath", "CarrierDeviceId: 12345");
            Emulator.waitFor("the game to leave", () -> !Emulator.running(), 10000);
            assertTrue(serverOut.readLine().contains("/mrc?app=RaceOfDeath&subNo=12345"));
            assertTrue(log.toString().contains("expired"));

            server.destroy();
            server.waitFor();
            log.reset();
            assertFalse(GameEngine.instance.checkSubscription());
            assertTrue(log.toString().contains("connection failed"));
        } finally {
            System.setOut(out);
            server.destroy();
        }
    }
}
