// Stand-in for Minecraft's Identifier: a namespaced id such as bashcraft:vars.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** Reads namespace:path; without a colon the namespace is minecraft. */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        // Unlike Minecraft, no character check, so no exception.
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
