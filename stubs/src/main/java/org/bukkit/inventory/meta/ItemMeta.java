/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.inventory.meta;

import java.util.List;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;

    public void setDisplayName(String name) {
        displayName = name;
    }

    public List<String> getLore() {
        return lore;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public void setLore(List<String> lore) {
        this.lore = lore;
    }

    @Override
    public ItemMeta clone() {
        try {
            // Shallow: the copy shares its lore list, which Bukkit's clone copies.
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "name=\"" + displayName + "\" lore=" + lore;
    }
}
