// Stands in for the BungeeCord proxy, which no package registry serves: it loads plugin jars through
// the API's own PluginManager, as the proxy does, and takes players and commands as typed lines.
package standin;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;

public final class StandInProxy {
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Consumer<String> out;
    private final PluginManager pluginManager;
    private final CommandSender console;

    public StandInProxy(File pluginFolder, Consumer<String> out) {
        this.out = out;
        console = sender(CommandSender.class, "CONSOLE", permission -> true);
        ProxyServer proxy = mock(ProxyServer.class);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("StandInProxy"));
        when(proxy.getPlayers()).then(call -> players.values());
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        // Every translation key gives this one fixed message in this stub, whereas BungeeCord
        // looks each key up in its own message bundle.
        when(proxy.getTranslation(anyString())).thenReturn(ChatColor.RED + "You may not run this command.");
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(proxy);
        }
        pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        pluginManager.detectPlugins(pluginFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public void handle(String line) {
        String[] words = line.trim().split(" +");
        if (words[0].equals("login")) {
            ProxiedPlayer player = sender(ProxiedPlayer.class, words[1],
                permission -> words.length > 3 && words[3].equals(permission));
            when(player.getUniqueId()).thenReturn(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)));
            PendingConnection connection = mock(PendingConnection.class);
            when(connection.getVersion()).thenReturn(Integer.valueOf(words[2]));
            when(player.getPendingConnection()).thenReturn(connection);
            players.put(words[1], player);
            pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        } else if (words[0].equals("disconnect")) {
            pluginManager.callEvent(new PlayerDisconnectEvent(players.remove(words[1])));
        } else if (words[0].endsWith(":")) {
            pluginManager.dispatchCommand(players.get(words[0].replace(":", "")),
                line.substring(line.indexOf('/') + 1));
        } else {
            pluginManager.dispatchCommand(console, line.trim());
        }
    }

    private <T extends CommandSender> T sender(Class<T> type, String name, Predicate<String> permits) {
        T sender = mock(type);
        when(sender.getName()).thenReturn(name);
        when(sender.hasPermission(anyString())).then(call -> permits.test(call.getArgument(0)));
        doAnswer(call -> {
            out.accept("[" + name + "] " + ChatColor.stripColor(call.getArgument(0)));
            return null;
        }).when(sender).sendMessage(anyString());
        return sender;
    }

    public static void main(String[] args) {
        StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "target"), System.out::println);
        Scanner in = new Scanner(System.in, "UTF-8");
        while (in.hasNextLine()) {
            proxy.handle(in.nextLine());
        }
    }
}
