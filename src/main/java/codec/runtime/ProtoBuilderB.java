package codec.runtime;

public final class ProtoBuilderB extends MessageBuilder implements MessageOrBuilder {
    public ProtoBuilderB(BuilderMarker marker) {
        super(ProtoMessageB.getDefaultInstance());
    }
}
