package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Stand-in for the VPN provider's OpenVPN servers, which can't be had here: Debian's openvpn in server
 * mode, UDP on 127.0.0.1 at the given port, on a tun device the kernel names and removes with the
 * process, given no address and no route. Its CA and server certificate are made with openssl at each
 * start in a temporary folder (removed at stop); the CA is also written to the API stand-in's state
 * folder, from where ApiServer adds it to the client template. Each client's username/password is
 * checked by stubs/vpn/verify-user.sh against the API stand-in's live accounts (state/accounts.json).
 */
public class VpnServer {
    private final Path dir;
    private final Process process;

    public VpnServer(int port, Path state) throws IOException, InterruptedException {
        dir = Files.createTempDirectory("vpn");
        String ec = "-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 2 ";
        openssl("req -x509 " + ec + "-keyout ca.key -out ca.crt -subj /CN=standin-ca");
        openssl("req " + ec + "-keyout server.key -out server.csr -subj /CN=standin-server");
        openssl("x509 -req -days 2 -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out server.crt");
        Files.copy(dir.resolve("ca.crt"), state.resolve("ca.crt"), StandardCopyOption.REPLACE_EXISTING);
        String verify = "/bin/sh " + Paths.get("stubs/vpn/verify-user.sh").toAbsolutePath() + " "
                + state.resolve("accounts.json").toAbsolutePath();
        Path log = dir.resolve("server.log");
        process = new ProcessBuilder("/usr/sbin/openvpn", "--cd", dir.toString(), "--mode", "server", "--tls-server",
                "--proto", "udp", "--local", "127.0.0.1", "--port", String.valueOf(port), "--dev", "tun", "--disable-dco",
                "--ca", "ca.crt", "--cert", "server.crt", "--key", "server.key", "--dh", "none",
                "--verify-client-cert", "none", "--username-as-common-name", "--script-security", "2",
                "--auth-user-pass-verify", verify, "via-file", "--keepalive", "1", "10", "--comp-lzo", "--verb", "3")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        long end = System.currentTimeMillis() + 20000;
        while (!new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("Initialization Sequence Completed")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                stop();
                throw new IOException("VPN server stand-in did not start");
            }
            Thread.sleep(50);
        }
    }

    private void openssl(String args) throws IOException, InterruptedException {
        Process openssl = new ProcessBuilder(("openssl " + args).split(" ")).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("openssl.log").toFile()).start();
        if (!openssl.waitFor(20, TimeUnit.SECONDS) || openssl.exitValue() != 0) {
            throw new IOException("openssl " + args + " failed");
        }
    }

    public void stop() throws IOException, InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        }
    }
}
