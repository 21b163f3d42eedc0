/*
 * Builder starting from ProtoMessageC's default instance; the marker argument is ignored.
 */
package codec.runtime;

public final class ProtoBuilderC extends GeneratedBuilder implements MessageLite {
    public ProtoBuilderC(Marker marker) {
        super(ProtoMessageC.getDefaultInstance());
    }
}
