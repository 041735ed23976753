/* Stand-in (stubs/) for a Minecraft server class (v1_8_R3) that the plug-ins reach by reflection to send chat. */
package net.minecraft.server.v1_8_R3;

/** A chat component that keeps the JSON it was made from. */
public interface IChatBaseComponent {
    String getJson();

    class ChatSerializer {
        public static IChatBaseComponent a(String json) {
            return () -> json;
        }
    }
}
