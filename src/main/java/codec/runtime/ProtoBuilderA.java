package codec.runtime;

public final class ProtoBuilderA extends MessageBuilder implements MessageOrBuilder {
    public ProtoBuilderA(BuilderMarker marker) {
        super(ProtoMessageA.getDefaultInstance());
    }
}
