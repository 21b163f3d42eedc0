package codec.runtime;

/** A {@link GeneratedBuilder} for {@link SimpleProtoMessage}. */
public final class SimpleProtoMessageBuilder extends GeneratedBuilder implements MessageLite {

  public SimpleProtoMessageBuilder(Marker marker) {
    super(SimpleProtoMessage.getDefaultInstance());
  }
}
