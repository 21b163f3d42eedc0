package codec.runtime;

/**
 * A {@link GeneratedBuilder} for {@link ProtoMessageAData}.
 */
public final class ProtoMessageA extends GeneratedBuilder implements MessageLite {

  public ProtoMessageA(Marker marker) {
    super(ProtoMessageAData.getDefaultInstance());
  }
}
