/* Stand-in (stubs/) for a Minecraft server class (v1_8_R3) that the plug-ins reach by reflection to send chat. */
package net.minecraft.server.v1_8_R3;

public interface Packet {
}
