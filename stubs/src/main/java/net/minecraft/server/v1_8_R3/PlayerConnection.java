/* Stand-in (stubs/) for a Minecraft server class (v1_8_R3) that the plug-ins reach by reflection to send chat. */
package net.minecraft.server.v1_8_R3;

public class PlayerConnection {
    private final String name;

    public PlayerConnection(String name) {
        this.name = name;
    }

    /** What the player's client would show: here, printed. */
    public void sendPacket(Packet packet) {
        System.out.println("[chat to " + name + "] " + packet);
    }
}
