package codec.runtime;

public final class ProtoBuilderC extends MessageBuilder implements MessageOrBuilder {
    public ProtoBuilderC(BuilderMarker marker) {
        super(ProtoMessageC.getDefaultInstance());
    }
}
