package codec.runtime;

/**
 * A {@link GeneratedBuilder} for {@link ProtoMessageBData}.
 */
public final class ProtoMessageB extends GeneratedBuilder implements MessageLite {

  public ProtoMessageB(Marker marker) {
    super(ProtoMessageBData.getDefaultInstance());
  }
}
