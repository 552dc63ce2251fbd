package com.selsano.keenowvpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selsano.keenowvpnsdk.interfaces.LoginListener;
import com.selsano.keenowvpnsdk.interfaces.ResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.ApiServer;

/** The SDK's account calls against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private ApiServer api;
    private KeenowVPNSDK sdk;

    @Before
    public void start() throws Exception {
        api = new ApiServer(0, Paths.get("stubs/api"), Files.createTempDirectory("api"));
        // Clearing the singleton makes getInstance build a new SDK object for this test.
        KeenowVPNSDK.instance = null;
        sdk = KeenowVPNSDK.getInstance();
        sdk.setAPIDomain(api.url());
        sdk.initializeSDK(RuntimeEnvironment.getApplication(), "");
    }

    @After
    public void stop() {
        api.stop();
    }

    /**
     * Completes with the AccountDetails on success, or with the listener's requestFailed flag on
     * failure. So false means the API answered with a rejection, and true means the request itself
     * failed. If neither callback runs within 10 s, get throws a TimeoutException.
     */
    private Object login(String email, String password) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        sdk.login(email, password, "keenow", new LoginListener() {
            @Override
            public void onLoginSuccess(AccountDetails accountDetails) {
                result.complete(accountDetails);
            }

            @Override
            public void onLoginFailed(boolean requestFailed) {
                result.complete(requestFailed);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Completes with true from onSuccess or false from onFailed, and throws a TimeoutException if
     * neither runs within 10 s.
     */
    private boolean createAccount(String email, String password) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        sdk.createAccount(email, password, "Ada", "Lovelace", new ResultListener() {
            @Override
            public void onSuccess() {
                result.complete(true);
            }

            @Override
            public void onFailed() {
                result.complete(false);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void createdAccountLogsInAndOut() throws Exception {
        assertTrue(createAccount("new@example.com", "new-secret"));
        // A second account with the same email must be refused.
        assertFalse(createAccount("new@example.com", "other"));
        JsonArray accounts = JsonParser.parseString(Files.readString(api.state().resolve("accounts.json"))).getAsJsonArray();
        JsonObject created = accounts.get(accounts.size() - 1).getAsJsonObject();
        assertEquals(new JsonPrimitive("new@example.com"), created.get("email"));
        assertEquals(new JsonPrimitive("Ada"), created.get("firstname"));
        assertEquals(new JsonPrimitive("Lovelace"), created.get("lastname"));

        // This login takes no listener, so the loop polls isLoggedIn up to 100 times at 50 ms,
        // about 5 s in all.
        sdk.login("new@example.com", "new-secret");
        for (int i = 0; i < 100 && !sdk.isLoggedIn(); i++) {
            Thread.sleep(50);
        }
        assertTrue(sdk.isLoggedIn());
        assertEquals("new@example.com", sdk.getAccountDetails().getEmail());
        assertTrue(sdk.getAccountDetails().isFree());

        sdk.logout();
        assertFalse(sdk.isLoggedIn());
        // The account's VPN credentials go with it: no connect with them, no log posted for it.
        sdk.connect("127.0.0.1", "udp", "1499", null);
        // The pause gives the connect call time to start a service if it were going to.
        Thread.sleep(1000);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(started -> "OPENVPN_SERVICE_CONNECT".equals(started.getAction())));
        sdk.postLogs("after logout", null);
        assertTrue(api.logs().isEmpty());
    }

    @Test
    public void loginFailsWithoutAnActiveProductOrOnAnHttpError() throws Exception {
        assertEquals(false, login("lapsed@example.com", "lapsed-secret"));
        // A wrong password gets the same false as a lapsed account: the request went through and
        // the API rejected it.
        assertEquals(false, login("paid@example.com", "wrong"));

        // With "missing" appended to the domain, the request fails at the HTTP level, so the
        // listener reports requestFailed as true and no login takes place.
        sdk.setAPIDomain(api.url() + "missing");
        assertEquals(true, login("paid@example.com", "paid-secret"));
        assertFalse(sdk.isLoggedIn());
    }
}
