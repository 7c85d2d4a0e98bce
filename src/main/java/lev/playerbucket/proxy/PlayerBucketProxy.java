/*
 * Tracks the protocol version of each player connected through the proxy and reports it through a
 * status command. The version is stored in a UUID-keyed map at login and removed at disconnect.
 * The command reads the same map, so its counts and listings reflect only players between those
 * two events. The concurrent map lets the event handlers and the command share it without extra
 * locking.
 */
package lev.playerbucket.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class PlayerBucketProxy extends Plugin implements Listener {
    private static final String SUPPORTED_RANGE = "1.20 through 1.26.2";
    private static final String STATUS_PERMISSION = "playerbucket.proxy.status";

    /**
     * Maps player UUID to the protocol number from the pending connection at login; its size is
     * the tracked-player count shown by the status command.
     */
    private final Map<UUID, Integer> knownProtocolVersions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        ProxyServer proxy = getProxy();
        proxy.getPluginManager().registerListener(this, this);
        proxy.getPluginManager().registerCommand(this, new StatusCommand());

        getLogger().info("PlayerBucket proxy companion loaded for Minecraft " + SUPPORTED_RANGE + ". "
            + "Install PlayerBucket on backend servers for bucket gameplay.");
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // A repeated login with the same UUID overwrites the earlier entry rather than adding a
        // second one.
        knownProtocolVersions.put(player.getUniqueId(), player.getPendingConnection().getVersion());
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        knownProtocolVersions.remove(event.getPlayer().getUniqueId());
    }

    private final class StatusCommand extends Command {
        private StatusCommand() {
            // Registered with the status permission and the aliases pbproxy and pbp.
            super("playerbucketproxy", STATUS_PERMISSION, "pbproxy", "pbp");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // A sender without the permission gets only the red refusal and sees no status lines.
            if (!sender.hasPermission(STATUS_PERMISSION)) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return;
            }

            // Only the first argument is inspected, case-insensitively; none or anything else
            // falls through to the summary.
            if (args.length > 0 && args[0].equalsIgnoreCase("players")) {
                sendPlayers(sender);
                return;
            }

            sender.sendMessage(ChatColor.AQUA + "PlayerBucket" + ChatColor.GRAY + " proxy companion");
            sender.sendMessage(ChatColor.GRAY + "Supported Minecraft clients: "
                + ChatColor.GREEN + SUPPORTED_RANGE);
            sender.sendMessage(ChatColor.GRAY + "Connected players tracked: "
                + ChatColor.YELLOW + knownProtocolVersions.size());
            sender.sendMessage(ChatColor.GRAY + "Backend note: "
                + ChatColor.WHITE + "the bucket catch/release mechanic must run on each backend server.");
            sender.sendMessage(ChatColor.DARK_GRAY + "Use /pbp players to list connected protocol versions.");
        }

        private void sendPlayers(CommandSender sender) {
            // Emptiness is judged on the map, not on the proxy's player list.
            if (knownProtocolVersions.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "No connected players are currently tracked.");
                return;
            }

            sender.sendMessage(ChatColor.AQUA + "Tracked PlayerBucket clients:");
            // Iterates live players rather than map keys, sorted case-insensitively, so "alice"
            // prints before "Zed".
            List<ProxiedPlayer> players = new ArrayList<>(getProxy().getPlayers());
            players.sort((left, right) -> left.getName().compareToIgnoreCase(right.getName()));
            for (ProxiedPlayer player : players) {
                // A player missing from the map falls back to their live pending-connection
                // version.
                int protocol = knownProtocolVersions.getOrDefault(player.getUniqueId(),
                    player.getPendingConnection().getVersion());
                sender.sendMessage(ChatColor.DARK_GRAY + "- " + ChatColor.YELLOW + player.getName()
                    + ChatColor.DARK_GRAY + " | " + ChatColor.WHITE + protocol);
            }
        }
    }
}
