package codec.runtime;

public final class ListBuilder extends MessageBuilder implements MessageOrBuilder {
   public ListBuilder() {
      super(ListMessage.getDefaultInstance());
   }

   public ListBuilder(BuilderMarker marker) {
      this();
   }

   public final ListBuilder setTimestamp(long value) {
      this.ensureMutable();
      ListMessage.setTimestamp((ListMessage)this.message, value);
      return this;
   }

   public final ListBuilder setPayload(Payload value) {
      this.ensureMutable();
      ListMessage.setPayload((ListMessage)this.message, value);
      return this;
   }

   public final ListBuilder addAllItems(Iterable value) {
      this.ensureMutable();
      ListMessage.addAllItems((ListMessage)this.message, value);
      return this;
   }

   public final ListBuilder addAllEntries(Iterable value) {
      this.ensureMutable();
      ListMessage.addAllEntries((ListMessage)this.message, value);
      return this;
   }

   public final ListBuilder addAllKeys(Iterable values) {
      this.ensureMutable();
      ListMessage.addAllKeys((ListMessage)this.message, values);
      return this;
   }

   public final ListBuilder addAllValues(Iterable values) {
      this.ensureMutable();
      ListMessage.addAllValues((ListMessage)this.message, values);
      return this;
   }
}
