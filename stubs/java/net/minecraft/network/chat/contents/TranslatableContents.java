// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments, rendered in English.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String text() {
        String format = Language.get(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            // Only plain %s is handled; Minecraft also reads positional %1$s and the %% escape.
            if (format.startsWith("%s", i)) {
                out.append(next < args.length ? render(args[next++]) : "%s");
                i++;
            } else {
                out.append(format.charAt(i));
            }
        }
        return out.toString();
    }

    private static String render(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
