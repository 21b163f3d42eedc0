package codec.runtime;

/** A {@link GeneratedBuilder} for {@link IntProtoMessage}. */
public final class IntProtoMessageBuilder extends GeneratedBuilder implements MessageLite {

  public IntProtoMessageBuilder(Marker marker) {
    super(IntProtoMessage.getDefaultInstance());
  }
}
