package net.caldalia.bashcraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The server's announcement that Bashcraft is present (server→client).
 *
 * <p>Sent on join to a client that registered the channel. Carries a {@code protocol}
 * number and a {@code transparentMode} flag telling the client whether the server
 * has transparent mode enabled and actually applied.
 */
public record HelloPayload(int protocol, boolean transparentMode) implements CustomPacketPayload {

    /** The protocol version this build speaks. */
    public static final int PROTOCOL = 1;

    /**
     * The channel bashcraft:hello is also what canSend tests for on join.
     */
    public static final Type<HelloPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bashcraft", "hello"));

    /**
     * The protocol is a VarInt followed by one boolean; changing the field order or types breaks
     * decoding against clients built on the old layout.
     */
    public static final StreamCodec<ByteBuf, HelloPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HelloPayload::protocol,
            ByteBufCodecs.BOOL, HelloPayload::transparentMode,
            HelloPayload::new);

    @Override
    public Type<HelloPayload> type() {
        return TYPE;
    }
}
