/*
 * A server-to-client packet carrying a list of alias name strings, with a codec that writes the
 * list as a count followed by UTF-8 strings.
 */
package net.caldalia.bashcraft.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The user-command name list (server→client), pushed to the client on join. It
 * carries only the alias names.
 */
public record AliasNamesPayload(List<String> names) implements CustomPacketPayload {

    public static final Type<AliasNamesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bashcraft", "aliases"));

    /**
     * The codec rejects a list of more than 256 names, so a larger alias set cannot be sent in one
     * payload.
     */
    public static final StreamCodec<ByteBuf, AliasNamesPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(256)), AliasNamesPayload::names,
            AliasNamesPayload::new);

    @Override
    public Type<AliasNamesPayload> type() {
        return TYPE;
    }
}
