package codec.runtime;

/** A {@link GeneratedBuilder} for {@link ProtoMessage}. */
public final class ProtoMessageBuilder extends GeneratedBuilder implements MessageLite {

  public ProtoMessageBuilder(Marker marker) {
    super(ProtoMessage.getDefaultInstance());
  }
}
