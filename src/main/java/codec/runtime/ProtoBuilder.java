/*
 * Builds ProtoBuilderData messages from the default instance. Each setter calls ensureMutable
 * before writing to the instance and returns this for chaining.
 */
package codec.runtime;

/** A builder for {@link ProtoBuilderData} messages. */
public final class ProtoBuilder extends GeneratedBuilder implements MessageLite {

  public ProtoBuilder() {
    super(ProtoBuilderData.getDefaultInstance());
  }

  /**
   * The marker argument is ignored, so both constructors start from the same default.
   */
  public ProtoBuilder(Marker marker) {
    super(ProtoBuilderData.getDefaultInstance());
  }

  public final ProtoBuilder setLabel(String label) {
    ensureMutable();
    ProtoBuilderData.setLabel((ProtoBuilderData) instance, label);
    return this;
  }

  public final ProtoBuilder setDescription(String label) {
    ensureMutable();
    ProtoBuilderData.setDescription((ProtoBuilderData) instance, label);
    return this;
  }

}
