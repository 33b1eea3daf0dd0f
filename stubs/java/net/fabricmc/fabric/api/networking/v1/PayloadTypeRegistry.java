// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload type.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<? super ByteBuf, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec) {
        // Registering a type again replaces its codec here; Fabric API throws instead.
        codecs.put(type.id(), codec);
    }

    /** The registered codec of a payload type; a payload of an unregistered type cannot be sent. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<ByteBuf, T> codec(Identifier id) {
        StreamCodec<? super ByteBuf, ? extends CustomPacketPayload> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered");
        }
        return (StreamCodec<ByteBuf, T>) codec;
    }
}
