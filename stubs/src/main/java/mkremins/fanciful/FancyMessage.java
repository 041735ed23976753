/* Stand-in (stubs/) for fanciful's FancyMessage: only the calls that AdMaps makes, giving Minecraft chat JSON. */
package mkremins.fanciful;

import org.bukkit.ChatColor;

public class FancyMessage {
    private final String text;
    private String color;
    private String link;
    private String tooltip;

    public FancyMessage(String text) {
        this.text = text;
    }

    public FancyMessage color(ChatColor chatColor) {
        color = chatColor.name().toLowerCase();
        return this;
    }

    public FancyMessage link(String url) {
        link = url;
        return this;
    }

    public FancyMessage tooltip(String hover) {
        tooltip = hover;
        return this;
    }

    public String toJSONString() {
        StringBuilder json = new StringBuilder("{\"text\":").append(quote(text));
        if (color != null) {
            json.append(",\"color\":").append(quote(color));
        }
        if (link != null) {
            json.append(",\"clickEvent\":{\"action\":\"open_url\",\"value\":").append(quote(link)).append('}');
        }
        if (tooltip != null) {
            json.append(",\"hoverEvent\":{\"action\":\"show_text\",\"value\":").append(quote(tooltip)).append('}');
        }
        return json.append('}').toString();
    }

    /**
     * Only backslashes and quotes are escaped here; fanciful's Gson JsonWriter also escapes
     * control characters such as line breaks.
     */
    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
