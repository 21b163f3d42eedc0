package codec.runtime;

/**
 * A {@link GeneratedBuilder} for {@link ProtoMessageDData}.
 */
public final class ProtoMessageD extends GeneratedBuilder implements MessageLite {

  public ProtoMessageD(Marker marker) {
    super(ProtoMessageDData.getDefaultInstance());
  }
}
