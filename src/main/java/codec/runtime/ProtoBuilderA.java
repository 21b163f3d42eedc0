/*
 * Builder starting from ProtoMessageAData's default instance; the marker argument is ignored.
 */
package codec.runtime;

public final class ProtoBuilderA extends GeneratedBuilder implements MessageLite {
    public ProtoBuilderA(Marker marker) {
        super(ProtoMessageAData.getDefaultInstance());
    }
}
