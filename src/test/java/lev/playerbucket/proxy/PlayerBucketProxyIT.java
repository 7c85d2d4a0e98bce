/*
 * Integration tests that feed typed lines to StandInProxy, which loads plugin jars from the target
 * folder, and compare the chat lines it records, each prefixed with the receiving sender's name.
 */
package lev.playerbucket.proxy;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.StandInProxy;

public final class PlayerBucketProxyIT {
    private static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        StandInProxy proxy = new StandInProxy(new File("target"), out::add);
        for (String line : lines) {
            proxy.handle(line);
        }
        return out;
    }

    @Test
    public void statusAnswersUnderEachNameAndFollowsLogins() {
        List<String> out = run("playerbucketproxy", "login Steve 767", "login alex 770", "pbproxy",
            "disconnect Steve", "login alex 771", "pbp");
        // Fifteen lines, with the counts at offsets 2, 7 and 12, mean each of the three status
        // commands answers in five lines and logins and disconnects print nothing.
        assertEquals(15, out.size());
        assertEquals("[CONSOLE] Connected players tracked: 0", out.get(2));
        assertEquals("[CONSOLE] Connected players tracked: 2", out.get(7));
        assertEquals("[CONSOLE] Connected players tracked: 1", out.get(12));
    }

    @Test
    public void playersAreListedByNameIgnoringCase() {
        // Plain string order would put Steve before alex, so alex, bob, Steve proves the sort
        // ignores case.
        assertEquals(asList("[CONSOLE] No connected players are currently tracked.",
            "[CONSOLE] Tracked PlayerBucket clients:", "[CONSOLE] - alex | 770", "[CONSOLE] - bob | 767",
            "[CONSOLE] - Steve | 767"),
            run("pbp players", "login Steve 767", "login alex 770", "login bob 767", "pbp players"));
    }

    @Test
    public void onlyPlayersWithThePermissionGetAnAnswer() {
        // Only carol's login grants playerbucket.proxy.status, so bob gets the no-permission
        // message.
        List<String> out = run("login bob 767", "login carol 770 playerbucket.proxy.status", "bob: /pbp",
            "carol: /pbp players");
        assertEquals(asList("[bob] You may not run this command.", "[carol] Tracked PlayerBucket clients:",
            "[carol] - bob | 767", "[carol] - carol | 770"), out);
    }
}
