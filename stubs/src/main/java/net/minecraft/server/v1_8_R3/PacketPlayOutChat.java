/* Stand-in (stubs/) for a Minecraft server class (v1_8_R3) that the plug-ins reach by reflection to send chat. */
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutChat implements Packet {
    private final IChatBaseComponent message;

    public PacketPlayOutChat(IChatBaseComponent message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message.getJson();
    }
}
